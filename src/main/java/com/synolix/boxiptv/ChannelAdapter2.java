/*
 * Adapter that turns a list of string maps into rows of one text view each, filled from each map's
 * name value and inflated fresh for every position.
 */
package com.synolix.boxiptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per channel with its "name": the player's side list and multi-screen's picker. A missing
 * list (the panel did not answer) is an empty one.
 */
public class ChannelAdapter2 extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<HashMap<String, String>> items;

    public ChannelAdapter2(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        // Substituting an empty list keeps getCount and getView from failing on null.
        this.items = items != null ? items : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's map itself, not a copy.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart; only the position does.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_cat_ch_item, parent, false);
        TextView txtName = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
        txtName.setText(items.get(position).get("name"));
        return itemView;
    }
}
