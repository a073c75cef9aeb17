/*
 * Category rows for films, whose lock state TvCategoryAdapter looks up in ChannelLockDb under the
 * section "VOD".
 */
package com.synolix.boxiptv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TvCategoryAdapter for the VOD section.
 */
public class VodCategoryAdapter extends TvCategoryAdapter {

    public VodCategoryAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        super(context, items, "VOD");
    }
}
