/*
 * Fills a list with category rows from string maps, showing each map's "category_name" value in
 * upper case. Each row's colour comes from comparing its position with the shared
 * Config.selectedCategoryPosition. Every getView call inflates a new row and ignores convertView,
 * so a changed selection only shows once the list asks for its rows again.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Category rows. The row whose position equals Config.selectedCategoryPosition is drawn in amber, and all others
 * in white.
 */
public class CategoryAdapter extends BaseAdapter {

    LayoutInflater inflater;
    HashMap<String, String> currentItem = new HashMap<>();
    Context context;
    /**
     * The list is held by reference, not copied, so getCount reflects whatever the caller's list
     * holds at that moment.
     */
    ArrayList<HashMap<String, String>> items;

    public CategoryAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The screen width and density read here are used only to compute a local value that this
        // method never applies to a view.
        ScreenMetrics screenmeasure = new ScreenMetrics((Activity) context);
        int width = (int) screenmeasure.getWidth();
        float scale = screenmeasure.getDensity();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_cat_ch_item, parent, false);

        // If the map has no "category_name" key, the toUpperCase call below throws.
        currentItem = items.get(position);
        TextView txtName = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
        txtName.setText(currentItem.get("category_name").toUpperCase());


        // If the selected position matches no row, for example because it lies past the end of the
        // list, every row stays white.
        if(Config.selectedCategoryPosition == position){
            txtName.setTextColor(Color.parseColor("#FFC300"));
        }
        else{
            txtName.setTextColor(Color.parseColor("#ffffff"));
        }

        int separatorMinWidth = width * 18 / 1280;

        return itemView;
    }

    public String itemAt(int position) {
        return null;
    }
}
