/*
 * Category rows for series, whose lock state TvCategoryAdapter looks up in ChannelLockDb under the
 * section "SERIES".
 */
package com.synolix.boxiptv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TvCategoryAdapter for the SERIES section.
 */
public class SeriesCategoryAdapter extends TvCategoryAdapter {

    public SeriesCategoryAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        super(context, items, "SERIES");
    }
}
