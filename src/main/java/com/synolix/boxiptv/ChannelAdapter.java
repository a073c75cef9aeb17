/*
 * Supplies the tiles of the live channel grid and wires the grid's tap and long-press actions.
 * getView inflates a tile for each row map, sizes its icon and caption from a fraction of the
 * screen width, and loads the icon through Picasso. It shows the favourite marker when the JSON
 * text of Config.favoriteList holds the row's stream_id. Each getView call also installs the two
 * listeners on the static ChannelListActivity.channelListView, so the listeners work on this
 * adapter's items list. A long press toggles the favourite in CategoryStore and starts
 * ChannelFavoritesTask, which rebuilds Config.favoriteList in the background and then redraws the
 * grid so the markers update.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.ScreenMetrics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Grid adapter for live channels. Each row is a HashMap read by the ChannelListActivity TAG_ keys,
 * and the favourite marker is derived from the shared Config.favoriteList.
 */
public class ChannelAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Row map of the last tile drawn or tapped. getView and both listeners overwrite it, so it
     * only holds meaning right after it is assigned.
     */
    HashMap<String, String> currentItem = new HashMap<>();
    /**
     * items is the caller's list and drives the count, the tiles and the clicks. rows is filled by
     * ChannelFavoritesTask and then wrapped into Config.favoriteList.
     */
    ArrayList<HashMap<String, String>> items, rows;
    ArrayList<ChannelItem> favorites = new ArrayList<>();
    /**
     * Assigned in getView and used by the long-press listener and ChannelFavoritesTask, so a tile
     * must have been drawn before either of them runs.
     */
    CategoryStore favoritesDb;
    /**
     * Category key passed to getChannelFavorites. Nothing in this class changes it from "default".
     */
    private String category = "default";
    /**
     * Assigned on each tap and read only for the streamFormat extension.
     */
    SharedPreferences prefs;

    @Override
    public Object getItem(int position) {

        // Returns whatever getItemAt gives, which is null for every position. The listeners below
        // read rows straight from items instead.
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. The listeners rely on the position argument, not on this id.
        return 0;
    }

    public String getItemAt(int index) {

        return null;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show once the grid redraws. A null
     * list makes getCount throw NullPointerException.
     */
    public ChannelAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Builds a fresh tile on every call and ignores the recycled view argument. Besides filling
     * the tile, it re-registers both grid listeners each time it runs.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {

        favoritesDb = new CategoryStore(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.activity_channel_item, viewGroup, false);
        currentItem = items.get(i);
        CardView cardView = (CardView) view.findViewById(R.id.cardview);
        TextView title = (TextView) view.findViewById(R.id.txt_channel_name_list);
        ImageView img_ch = (ImageView) view.findViewById(R.id.img_ch);
        ImageView img_fav = (ImageView) view.findViewById(R.id.img_fav);

        //Screen metrices
        ScreenMetrics screenMetrics = new ScreenMetrics((Activity) context);
        // The ScreenMetrics above casts the context to Activity, so this adapter must be created
        // with an Activity context or that cast throws ClassCastException.
        int height = (int) screenMetrics.getHeight();
        int width = (int) screenMetrics.getWidth();
        float density = screenMetrics.getDensity();
        //Calculate for width
        width = (int) (width * 0.75);
        double columnWidth = width;
        // Tile width is three quarters of the screen width divided into 6.1 columns, then scaled
        // by density. Example: width 1920 gives 1440, and 1440 / 6.1 = 236.07, which truncates to
        // 236. At density 1.5 that becomes 354, so the icon is 354 by 354.
        columnWidth = ((columnWidth / 6.1));
        int w = (int) columnWidth;
        w = (int) (w * density); //Adjust with Density
        int h = w;
        //Set live icon dimension
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) img_ch.getLayoutParams();
        iconLayoutParams.width = w;
        iconLayoutParams.height = h;
        // The bottom margin equals the caption height set below (40 * density, which is 60 at
        // density 1.5).
        iconLayoutParams.setMargins(0, 0, 0, (int) (40 * density)); //Set margin on icon to provide space for txt_channel_name
        img_ch.setLayoutParams(iconLayoutParams);
        //Set channel name txt dimension
        FrameLayout.LayoutParams channelTxtLayoutParams = (FrameLayout.LayoutParams) title.getLayoutParams();
        channelTxtLayoutParams.width = w;
        channelTxtLayoutParams.height = (int) (40 * density); // Set 40px (multiply by density) for textview
        title.setLayoutParams(channelTxtLayoutParams);

        // Upper-cased with the default locale's rules. A row without this key throws
        // NullPointerException.
        title.setText(currentItem.get(ChannelListActivity.TAG_NAME).toUpperCase());

        // An empty icon string shows the bundled logo dimmed to 30% opacity. A row without the key
        // throws NullPointerException here.
        if (currentItem.get(ChannelListActivity.TAG_STREAM_ICON).equals("")) {
            Picasso.get().load(R.drawable.logo).fit()
                    .centerCrop()
                    .into(img_ch);
            // Each tile is freshly inflated, so this alpha cannot carry over to a tile that has a
            // real icon.
            img_ch.setAlpha(0.3f);
        } else {
            String url = currentItem.get(ChannelListActivity.TAG_STREAM_ICON);
            // The logo shows while the image loads and if the load fails. fit() sizes the image to
            // img_ch's laid-out bounds, which were set just above.
            Picasso.get().load(url).placeholder(R.drawable.logo).error(R.drawable.logo)
                    .fit()
                    .centerCrop()
                    .into(img_ch);
        }

        // Searches the serialized favourites for the exact text "stream_id":"<id>". That text
        // appears because ChannelFavoritesTask stores string values under the key stream_id.
        // Example: stream id 42 matches only on "stream_id":"42".
        if (Config.favoriteList.toString().contains("\"stream_id\":\"" + currentItem.get(ChannelListActivity.TAG_STREAM_ID) + "\"")) {
            img_fav.setVisibility(View.VISIBLE);
        } else {
            img_fav.setVisibility(View.GONE);
        }

        // Set on the shared static grid from every getView call, so the adapter that last drew a
        // tile owns this listener. Returning true consumes the long press, so no ordinary click
        // follows it.
        ChannelListActivity.channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Uses the listener's own pos, not the i of the getView call that registered it.
                currentItem = items.get(pos);
                Log.d("XCIPTV_TAG", "---------------Long Press-- TV ---");
                // Uses the same text test as the marker. A row that is already a favourite is
                // removed and any other row is added, both keyed by stream id and Config.userId.
                if (Config.favoriteList.toString().contains("\"stream_id\":\"" + currentItem.get(ChannelListActivity.TAG_STREAM_ID) + "\"")) {
                    favoritesDb.removeFavorite(currentItem.get(ChannelListActivity.TAG_STREAM_ID), Config.userId);
                } else {
                    favoritesDb.addFavorite(currentItem.get(ChannelListActivity.TAG_STREAM_ID), Config.userId);
                }
                // Reloads the favourites so that Config.favoriteList and the markers reflect the
                // toggle.
                new ChannelAdapter.ChannelFavoritesTask().execute();
                return true;
            }
        });

        //OnSingleClick Go to stream
        ChannelListActivity.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Reads the tapped row by the click position. currentItem then holds this row for
                // the rest of the handler.
                currentItem = items.get(i);
                prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
                // What a tap launches depends on the global Config.section. Any value other
                // than TV, FAV, CATCHUP or RADIO starts nothing.
                if (Config.section.equals("TV")) {
                    Intent intent = new Intent(context, PlayStreamActivity.class);
                    // Only an empty string selects the built URL. A row without the key throws
                    // NullPointerException here.
                    if (currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE).equals("")) {
                        //No direct source link, build the stream url
                        String server = Encrypt.decrypt(Config.serverUrl);
                        // The URL is joined from the decrypted Config.serverUrl, "/live/", the
                        // decrypted Config.userName and the decrypted Config.password, then
                        // "/<stream_id>.<format>".
                        String user = Encrypt.decrypt(Config.userName);
                        String pass = Encrypt.decrypt(Config.password);
                        String stream_id = currentItem.get(ChannelListActivity.TAG_STREAM_ID);
                        String STREAM_BASE_URL = server + "/live/" + user + "/" + pass + "/";
                        String format = prefs.getString("streamFormat", null);
                        // Example: stream id 42 with streamFormat ts makes the URL end in /42.ts.
                        intent.putExtra("streamurl", STREAM_BASE_URL + stream_id + "." + format);
                    } else {
                        //Direct source link so use it to play stream
                        intent.putExtra("streamurl", currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE));
                    }
                    intent.putExtra("name", currentItem.get(ChannelListActivity.TAG_NAME));
                    intent.putExtra("stream_id", currentItem.get(ChannelListActivity.TAG_STREAM_ID));
                    // The position travels as a string. c_array_filtered carries the whole items
                    // list as JSON, so the player gets the tapped index together with the list it
                    // indexes into.
                    intent.putExtra("position", String.valueOf(i));
                    intent.putExtra("c_array_filtered", new JSONArray(items).toString());
                    intent.putExtra("category_list", Config.categoryList.toString());
                    context.startActivity(intent);
                } else if (Config.section.equals("FAV")) {

                    JSONArray js = new JSONArray(items); //Convert ArrayList to Json Array
                    Intent intent = new Intent(context, PlayStreamActivity.class);
                    if (currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE).equals("")) {
                        //No direct source link, build the stream url
                        String server = Encrypt.decrypt(Config.serverUrl);
                        String user = Encrypt.decrypt(Config.userName);
                        String pass = Encrypt.decrypt(Config.password);
                        String stream_id = currentItem.get(ChannelListActivity.TAG_STREAM_ID);
                        String STREAM_BASE_URL = server + "/live/" + user + "/" + pass + "/";
                        String format = prefs.getString("streamFormat", null);
                        intent.putExtra("streamurl", STREAM_BASE_URL + stream_id + "." + format);
                    } else {
                        //Direct source link so use it to play stream
                        intent.putExtra("streamurl", currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE));
                    }
                    intent.putExtra("name", currentItem.get(ChannelListActivity.TAG_NAME));
                    intent.putExtra("stream_id", currentItem.get(ChannelListActivity.TAG_STREAM_ID));
                    intent.putExtra("position", String.valueOf(i));
                    intent.putExtra("c_array_filtered", js.toString());
                    intent.putExtra("category_list", Config.categoryList.toString());
                    context.startActivity(intent);
                } else if (Config.section.equals("CATCHUP")) {
                    Intent intent = new Intent(context, CatchupActivity.class);
                    intent.putExtra("name", currentItem.get(ChannelListActivity.TAG_NAME));
                    intent.putExtra("stream_id", currentItem.get(ChannelListActivity.TAG_STREAM_ID));
                    intent.putExtra("tv_archive_duration", currentItem.get(ChannelListActivity.TAG_TV_ARCHIVE_DURATION));
                    intent.putExtra("icon", currentItem.get(ChannelListActivity.TAG_STREAM_ICON));
                    context.startActivity(intent);

                } else if (Config.section.equals("RADIO")) {
                    Intent intent = new Intent(context, RadioPlayerActivity.class);
                    if (currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE).equals("")) {
                        //No direct source link, build the stream url
                        String server = Encrypt.decrypt(Config.serverUrl);
                        String user = Encrypt.decrypt(Config.userName);
                        String pass = Encrypt.decrypt(Config.password);
                        String stream_id = currentItem.get(ChannelListActivity.TAG_STREAM_ID);
                        String STREAM_BASE_URL = server + "/live/" + user + "/" + pass + "/";
                        String format = prefs.getString("streamFormat", null);
                        intent.putExtra("stream", STREAM_BASE_URL + stream_id + "." + format);
                    } else {
                        //Direct source link so use it to play stream
                        intent.putExtra("stream", currentItem.get(ChannelListActivity.TAG_DIRECT_SOURCE));
                    }
                    intent.putExtra("radioname", currentItem.get(ChannelListActivity.TAG_NAME));
                    intent.putExtra("stream_icon", currentItem.get(ChannelListActivity.TAG_STREAM_ICON));
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Reloads the channel favourites off the main thread. It stores them in Config.favoriteList as
     * JSON, then redraws the grid on the main thread.
     */
    private class ChannelFavoritesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "---------------Loading GetTVFavoritesList from Adapter ---");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ChannelLockDb channelLockDb = new ChannelLockDb(context);
            rows = new ArrayList<HashMap<String, String>>();
            favorites.clear();

            // The store's result replaces the list. Favourites are read for the category field and
            // the current Config.userId.
            favorites = favoritesDb.getChannelFavorites(category, Config.userId);
            for (int r_e = 0; r_e < favorites.size(); r_e++) {

                String num = favorites.get(r_e).getNum();
                String name = favorites.get(r_e).getName();
                String stream_type = favorites.get(r_e).getStreamType();
                String stream_id = favorites.get(r_e).getStreamId();
                String stream_icon = favorites.get(r_e).getStreamIcon();
                String epg_channel_id = favorites.get(r_e).getEpgChannelId();
                String added = favorites.get(r_e).getAdded();
                String category_id = favorites.get(r_e).getCategoryId();
                String custom_sid = favorites.get(r_e).getCustomSid();
                String tv_archive = favorites.get(r_e).getTvArchive();
                String direct_source = favorites.get(r_e).getDirectSource();
                String tv_archive_duration = favorites.get(r_e).getTvArchiveDuration();

                // The stream_id key written here is the one that the marker and long-press text
                // tests look for in Config.favoriteList.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("num", num);
                map.put("name", name);
                map.put("stream_type", stream_type);
                map.put("stream_id", stream_id);
                map.put("stream_icon", stream_icon);
                map.put("epg_channel_id", epg_channel_id);
                map.put("added", added);
                map.put("category_id", category_id);
                map.put("custom_sid", custom_sid);
                map.put("tv_archive", tv_archive);
                map.put("direct_source", direct_source);
                map.put("tv_archive_duration", tv_archive_duration);
                rows.add(map);

            }
            // Assigned on the background thread. getView and the listeners read it on the main
            // thread. Wrapping the maps makes each one a JSON object whose toString() contains the
            // "stream_id":"<id>" text.
            Config.favoriteList = new JSONArray(rows);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // invalidateViews makes the grid call getView again for the visible tiles, which
            // re-runs the marker test against the new list.
            ChannelListActivity.channelListView.invalidateViews();
        }
    }
}
