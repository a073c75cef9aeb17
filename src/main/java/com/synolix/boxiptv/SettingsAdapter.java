/*
 * Supplies grid cells from two parallel arrays, the title and icon resource at the same position,
 * and inflates a fresh cell for each request.
 */
package com.synolix.boxiptv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Grid cells with an icon and a title: the settings menu and the home screen.
 */
public class SettingsAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    String[] titles;
    int[] icons;

    public SettingsAdapter(Context context, String[] titles, int[] icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // The count comes from titles alone, so icons must have at least as many entries as
        // titles.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell items apart; only the position does.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call inflates a new cell from
        // activity_settings_item.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.activity_settings_item, parent, false);
        ImageView imgIcon = (ImageView) itemView.findViewById(R.id.img_settings_icon);
        TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_settings_title);
        imgIcon.setImageResource(icons[position]);
        txtTitle.setText(titles[position]);
        return itemView;
    }
}
