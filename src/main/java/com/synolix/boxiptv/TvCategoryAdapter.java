package com.synolix.boxiptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parental-control category rows: the name, and img_lock shown while the category is locked for
 * the profile in use in the section. VodCategoryAdapter and SeriesCategoryAdapter are this class
 * with their own section. Rows and counts are those of ChannelAdapter2.
 */
public class TvCategoryAdapter extends ChannelAdapter2 {

    ChannelLockDb channelLockDb;
    String section;

    public TvCategoryAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this(context, items, "TV");
    }

    /**
     * Package-private: subclasses pass their own section, and this class uses "TV".
     */
    TvCategoryAdapter(Context context, ArrayList<HashMap<String, String>> items, String section) {
        super(context, items);
        this.section = section;
        channelLockDb = new ChannelLockDb(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each row is inflated anew, so a recycled row's lock state never carries over.
        View itemView = inflater.inflate(R.layout.activity_category_lock_item, parent, false);
        TextView txtName = (TextView) itemView.findViewById(R.id.txt_category_name);
        ImageView imgLock = (ImageView) itemView.findViewById(R.id.img_lock);
        txtName.setText(items.get(position).get("category_name"));
        // Config.userId is the id of the profile in use, the user ParentalControlActivity locks for
        if (channelLockDb.getLockStatus(items.get(position).get("category_id"), section, Config.userId).equals("yes")) {
            // Only the exact "yes" shows the lock; any other value hides it.
            imgLock.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the lock's space, so names line up whether locked or not.
            imgLock.setVisibility(View.INVISIBLE);
        }
        return itemView;
    }
}
