/*
 * Supplies the poster tiles of the series grid on the same static list view that ChannelAdapter
 * uses. getView inflates a tile for each series map, sizes the cover at 1.5 times the column
 * width, and loads it through Picasso. It shows the favourite marker when the JSON text of
 * Config.favoriteList holds the series_id. Each getView call replaces the grid's tap and
 * long-press listeners. A tap sets Config.section to SERIES and opens SeriesActivity with the
 * series details. A long press toggles the favourite in CategoryStore and runs
 * SeriesFavoritesTask, which rebuilds Config.favoriteList from the stored series favourites and
 * then redraws the grid.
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

import com.synolix.boxiptv.model.SeriesItem;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.util.Config;
import com.synolix.boxiptv.util.ScreenMetrics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Grid adapter for series. It shares Config.favoriteList and the list view's listeners with
 * ChannelAdapter.
 */
public class SeriesAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Row map of the last tile drawn or tapped. getView and both listeners overwrite it.
     */
    HashMap<String, String> currentItem = new HashMap<>();
    /**
     * items is the caller's list and drives the count, the tiles and the clicks. rows is filled by
     * SeriesFavoritesTask and then wrapped into Config.favoriteList.
     */
    ArrayList<HashMap<String, String>> items, rows;
    ArrayList<SeriesItem> favorites = new ArrayList<>();
    /**
     * Assigned in getView and used by the long-press listener and SeriesFavoritesTask, so a tile
     * must have been drawn before either of them runs.
     */
    CategoryStore favoritesDb;
    /**
     * Category key passed to getSeriesFavorites. It stays "default" in this class.
     */
    private String category = "default";
    SharedPreferences prefs;

    @Override
    public Object getItem(int position) {

        // Always null through getItemAt. The listeners read rows from items by position instead.
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getItemAt(int index) {

        return null;
    }

    /**
     * Keeps the caller's list itself. A null list makes getCount throw NullPointerException.
     */
    public SeriesAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        favoritesDb = new CategoryStore(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh tile is inflated on every call, and the recycled view argument is ignored.
        view = inflater.inflate(R.layout.activity_vod_item, viewGroup, false);
        currentItem = items.get(i);
        TextView title = (TextView) view.findViewById(R.id.txt_channel_name_list);
        ImageView img_vod = (ImageView) view.findViewById(R.id.img_ch);
        ImageView img_fav = (ImageView) view.findViewById(R.id.img_fav);

        // This text is replaced by the TAG_NAME value set further down. Both values are
        // upper-cased, so a row missing either key throws NullPointerException.
        title.setText(currentItem.get(ChannelListActivity.TAG_SERIES_NAME).toUpperCase());
        // Casts the context to Activity, so this adapter needs an Activity context.
        ScreenMetrics screenMetrics = new ScreenMetrics((Activity) context);
        int height = (int) screenMetrics.getHeight();
        int width = (int) screenMetrics.getWidth();
        float density = screenMetrics.getDensity();
        //Calculate for width
        width = (int) (width * 0.75);
        double columnWidth = width;
        columnWidth = ((columnWidth / 6.1));
        int w = (int) columnWidth;
        w = (int) (w * density); //Adjust with Density
        // The height is 1.5 times the unrounded column width, then scaled by density. Example:
        // width 1920 gives 1440, and 1440 / 6.1 = 236.07. That makes w = 236 * 1.5 = 354 and h =
        // (int) 354.10 * 1.5 = 531 at density 1.5.
        int h = (int) (columnWidth * 1.5);
        h = (int) (h * density);
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) img_vod.getLayoutParams();
        iconLayoutParams.width = w;
        iconLayoutParams.height = h;
        // Clears every margin on the cover, so it takes the full width and height computed above.
        iconLayoutParams.setMargins(0,0,0,0);
        img_vod.setLayoutParams(iconLayoutParams);
        FrameLayout.LayoutParams channelTxt = (FrameLayout.LayoutParams) title.getLayoutParams();
        channelTxt.width = w;
        // Only the caption width is changed. Its height stays as the layout defines it.
        title.setLayoutParams(channelTxt);
        title.setText(currentItem.get(ChannelListActivity.TAG_NAME).toUpperCase());
        // An empty cover shows the bundled logo at full opacity. A row without the key throws
        // NullPointerException here.
        if(currentItem.get(ChannelListActivity.TAG_COVER).equals("")){
            Picasso.get().load(R.drawable.logo).fit()
                    .centerCrop()
                    .into(img_vod);
        }else {
            String url = currentItem.get(ChannelListActivity.TAG_COVER);
            Picasso.get().load(url).placeholder(R.drawable.logo).error(R.drawable.logo)
                    .fit()
                    .centerCrop()
                    .into(img_vod);
        }

        // Searches the serialized favourites for the exact text "series_id":"<id>", which
        // SeriesFavoritesTask produces by storing string values under that key.
        if (Config.favoriteList.toString().contains("\"series_id\":\"" + currentItem.get(ChannelListActivity.TAG_SERIES_ID) + "\"")) {
            img_fav.setVisibility(View.VISIBLE);
        }else{
            img_fav.setVisibility(View.GONE);
        }

        // Set on the shared static grid, replacing the listener of whichever adapter last drew a
        // tile. Returning true consumes the long press.
        ChannelListActivity.channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                currentItem = items.get(pos);
                Log.d("XCIPTV_TAG", "---------------Long Press-----");
                // A series that is already a favourite is removed and any other series is added,
                // both keyed by series id and Config.userId.
                if (Config.favoriteList.toString().contains("\"series_id\":\"" + currentItem.get(ChannelListActivity.TAG_SERIES_ID) + "\"")) {
                    favoritesDb.removeFavorite(currentItem.get(ChannelListActivity.TAG_SERIES_ID), Config.userId);
                }else{
                    favoritesDb.addFavorite(currentItem.get(ChannelListActivity.TAG_SERIES_ID), Config.userId);
                }
                new SeriesAdapter.SeriesFavoritesTask().execute();
                return true;
            }
        });

        // Replaced on every getView call. It reads the tapped row from items by the click
        // position.
        ChannelListActivity.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                prefs = context.getSharedPreferences(
                        Config.bundleIdKey, Context.MODE_PRIVATE);
                // ChannelAdapter reads this global to pick its tap action, so it stays SERIES
                // after a series is opened.
                Config.section="SERIES";
                currentItem = items.get(i);
                Intent i_sel = new Intent(context, SeriesActivity.class);
                i_sel.putExtra("name", currentItem.get(ChannelListActivity.TAG_SERIES_NAME));
                i_sel.putExtra("cover", currentItem.get(ChannelListActivity.TAG_COVER));
                // Read by the literal key backdrop_path, the same key SeriesFavoritesTask writes.
                i_sel.putExtra("backdrop_path", currentItem.get("backdrop_path"));
                i_sel.putExtra("series_id", currentItem.get(ChannelListActivity.TAG_SERIES_ID));
                i_sel.putExtra("plot", currentItem.get(ChannelListActivity.TAG_PLOT));
                i_sel.putExtra("cast", currentItem.get(ChannelListActivity.TAG_CAST));
                i_sel.putExtra("genre", currentItem.get(ChannelListActivity.TAG_GENRE));
                i_sel.putExtra("director", currentItem.get(ChannelListActivity.TAG_DIRECTOR));
                i_sel.putExtra("releaseDate", currentItem.get(ChannelListActivity.TAG_RELEASE_DATE));
                i_sel.putExtra("rating", currentItem.get(ChannelListActivity.TAG_RATING));
                i_sel.putExtra("youtube_trailer", currentItem.get(ChannelListActivity.TAG_YOUTUBE_TRAILER));
                // Example: rating 7.5 and genre Drama give "<xc_rating>: 7.5  <xc_genre>: Drama
                // <xc_date>: " followed by the release date. There are two spaces after the rating
                // and one before the date label.
                String program_desc = context.getString(R.string.xc_rating)+": "+currentItem.get(ChannelListActivity.TAG_RATING)+"  "+context.getString(R.string.xc_genre)+": "+currentItem.get(ChannelListActivity.TAG_GENRE)+" "+context.getString(R.string.xc_date)+": "+currentItem.get(ChannelListActivity.TAG_RELEASE_DATE);
                i_sel.putExtra("program_desc", program_desc);
                context.startActivity(i_sel);
            }
        });
        return view;
    }

    /**
     * Reloads the series favourites off the main thread. It stores them in Config.favoriteList as
     * JSON, then redraws the grid on the main thread.
     */
    private class SeriesFavoritesTask extends AsyncTask<Void, Void, Void> {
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
            favorites = favoritesDb.getSeriesFavorites(category, Config.userId);
            for(int r_e=0;r_e<favorites.size();r_e++) {

                String num = favorites.get(r_e).getNum();
                String name = favorites.get(r_e).getName();
                String series_id = favorites.get(r_e).getSeriesId();
                String cover = favorites.get(r_e).getCover();
                String plot = favorites.get(r_e).getPlot();
                String cast = favorites.get(r_e).getCast();
                String director = favorites.get(r_e).getDirector();
                String genre = favorites.get(r_e).getGenre();
                String releaseDate = favorites.get(r_e).getReleaseDate();
                String last_modified = favorites.get(r_e).getLastModified();
                String rating = favorites.get(r_e).getRating();
                String rating_5based = favorites.get(r_e).getRating5Based();
                String backdrop_path = favorites.get(r_e).getBackdropPath();
                String youtube_trailer = favorites.get(r_e).getYoutubeTrailer();
                String episode_run_time = favorites.get(r_e).getEpisodeRunTime();
                String category_id = favorites.get(r_e).getCategoryId();

                // The series_id key written here is the one that the marker and long-press text
                // tests look for in Config.favoriteList.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("num", num);
                map.put("name", name);
                map.put("series_id", series_id);
                map.put("cover", cover);
                map.put("plot", plot);
                map.put("cast", cast);
                map.put("director", director);
                map.put("genre", genre);
                map.put("releaseDate", releaseDate);
                map.put("last_modified", last_modified);
                map.put("rating", rating);
                map.put("rating_5based", rating_5based);
                map.put("backdrop_path", backdrop_path);
                map.put("youtube_trailer", youtube_trailer);
                map.put("episode_run_time", episode_run_time);
                map.put("category_id", category_id);

                rows.add(map);

            }
            // Overwrites the same global that ChannelFavoritesTask writes, so afterwards the list
            // holds only series favourites until the channel task runs again. Assigned on the
            // background thread and read on the main thread.
            Config.favoriteList=new JSONArray(rows);
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Makes the grid call getView again for the visible tiles, so the markers are tested
            // against the new list.
            ChannelListActivity.channelListView.invalidateViews();
        }
    }
}
