/*
 * Two-pane browser for the current section. onCreate opens the stores and starts CategoryLoadTask.
 * Off the main thread, that task publishes the profile's favourite ids to Config.favoriteList and
 * builds the visible categories. Its onPostExecute binds the category list and opens the first
 * category through openCategory, which records the selection in Config and starts ChannelLoadTask.
 * That task builds one map per row from CategoryStore and binds the grid with the adapter matching
 * Config.section, so Config.section must be set before this screen starts.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;
import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.model.SeriesItem;
import com.synolix.boxiptv.model.StreamItem;
import com.synolix.boxiptv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Browse screen of the section in Config.section: the categories on the left, the selected
 * category's rows in the static grid that the adapters install their listeners on.
 */
public class ChannelListActivity extends Activity {

    // The server's JSON keys the rows are kept under
    public static final String TAG_NAME = "name";
    public static final String TAG_STREAM_ICON = "stream_icon";
    public static final String TAG_STREAM_ID = "stream_id";
    public static final String TAG_DIRECT_SOURCE = "direct_source";
    public static final String TAG_TV_ARCHIVE_DURATION = "tv_archive_duration";
    public static final String TAG_CONTAINER_EXTENSION = "container_extension";
    /**
     * Same key as TAG_NAME, so series rows carry their title under name like every other row.
     */
    public static final String TAG_SERIES_NAME = "name";
    public static final String TAG_COVER = "cover";
    public static final String TAG_SERIES_ID = "series_id";
    public static final String TAG_PLOT = "plot";
    public static final String TAG_CAST = "cast";
    public static final String TAG_GENRE = "genre";
    public static final String TAG_DIRECTOR = "director";
    public static final String TAG_RELEASE_DATE = "releaseDate";
    public static final String TAG_RATING = "rating";
    public static final String TAG_YOUTUBE_TRAILER = "youtube_trailer";

    /**
     * Being static, it holds the grid of whichever instance of this screen ran onCreate last.
     */
    public static GridView channelListView;

    Context context = this;
    ListView categoryListView;
    CategoryStore categoryStore;
    ChannelLockDb channelLockDb;
    /**
     * Each load task replaces these with new lists, and they are read on the main thread in
     * onPostExecute after the background work ends.
     */
    ArrayList<HashMap<String, String>> categoryMaps, channelMaps;
    /**
     * Starts at "0" and becomes the category_id of each row opened.
     */
    private String selectedCategoryId = "0";
    /**
     * Passed to every store query; nothing in this class changes it.
     */
    private String sortOrder = "ASC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        categoryStore = new CategoryStore(context);
        channelLockDb = new ChannelLockDb(context);
        categoryListView = (ListView) findViewById(R.id.listViewCat);
        channelListView = (GridView) findViewById(R.id.gridViewCh);

        new CategoryLoadTask().execute();
    }

    // Config.selectedCategoryPosition and Config.selectedCategoryName follow the selected row, as CategoryAdapter and
    // the player read them.
    private void openCategory(int position) {
        Config.selectedCategoryPosition = position;
        // The tapped position indexes categoryMaps because the category adapter is built over that
        // same list.
        Config.selectedCategoryName = categoryMaps.get(position).get("category_name");
        selectedCategoryId = categoryMaps.get(position).get("category_id");
        // Redraws the visible category rows so they pick up the new selected position.
        categoryListView.invalidateViews();
        // Each selection starts its own load; its rows appear when that task's onPostExecute binds
        // a new adapter.
        new ChannelLoadTask().execute();
    }

    /**
     * Loads the profile's favourites into Config.favoriteList, as the adapters' favourites tasks
     * do, then the section's categories, leaving out the locked ones while Config.lockState is
     * "locked".
     */
    private class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<HashMap<String, String>> favorites = new ArrayList<>();
            ArrayList<Category> categories;
            String section;
            // Favourite maps carry only the id key the section uses: stream_id for films and all
            // live sections, series_id for series.
            if (Config.section.equals("VOD")) {
                for (StreamItem item : categoryStore.getVodFavorites("default", Config.userId)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("stream_id", item.getStreamId());
                    favorites.add(map);
                }
                categories = categoryStore.getVodCategories();
                section = "VOD";
            } else if (Config.section.equals("SERIES")) {
                for (SeriesItem item : categoryStore.getSeriesFavorites("default", Config.userId)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("series_id", item.getSeriesId());
                    favorites.add(map);
                }
                categories = categoryStore.getSeriesCategories();
                section = "SERIES";
            } else {
                for (ChannelItem item : categoryStore.getChannelFavorites("default", Config.userId)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("stream_id", item.getStreamId());
                    favorites.add(map);
                }
                categories = categoryStore.getLiveCategories();
                // All live sections share the lock key TV, so a locked live category is hidden in
                // all four of them.
                section = "TV";
            }
            Config.favoriteList = new JSONArray(favorites);

            categoryMaps = new ArrayList<>();
            for (Category category : categories) {
                // The lock table is queried only while locked. Example: with lockState locked and
                // a category whose status is yes, that category is absent from the list and from
                // Config.categoryList, and every later category's position shifts down by one.
                if (Config.lockState.equals("locked") && channelLockDb.getLockStatus(category.getCategoryId(), section, Config.userId).equals("yes")) {
                    continue;
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("category_id", category.getCategoryId());
                map.put("category_name", category.getCategoryName());
                categoryMaps.add(map);
            }
            // The categories shown, as the player reads them
            Config.categoryList = new JSONArray(categoryMaps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            categoryListView.setAdapter(new CategoryAdapter(context, categoryMaps));
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    openCategory(position);
                }
            });
            // With no visible category no channel load starts, and the grid stays empty.
            if (categoryMaps.size() > 0) {
                openCategory(0);
            }
        }
    }

    /**
     * Loads the selected category's rows: FAV its favourite channels, CATCHUP its channels with an
     * archive, RADIO its radio streams, TV all of them.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Each run makes a new list, so an adapter already bound to the grid keeps its own
            // list while this one is filled.
            channelMaps = new ArrayList<>();
            if (Config.section.equals("VOD")) {
                for (StreamItem item : categoryStore.getVodStreams(selectedCategoryId, sortOrder)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TAG_NAME, item.getName());
                    map.put(TAG_STREAM_ID, item.getStreamId());
                    map.put(TAG_STREAM_ICON, item.getStreamIcon());
                    map.put(TAG_DIRECT_SOURCE, item.getDirectSource());
                    map.put(TAG_CONTAINER_EXTENSION, item.getContainerExtension());
                    channelMaps.add(map);
                }
            } else if (Config.section.equals("SERIES")) {
                for (SeriesItem item : categoryStore.getSeries(selectedCategoryId, sortOrder)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TAG_NAME, item.getName());
                    map.put(TAG_SERIES_ID, item.getSeriesId());
                    map.put(TAG_COVER, item.getCover());
                    map.put(TAG_PLOT, item.getPlot());
                    map.put(TAG_CAST, item.getCast());
                    map.put(TAG_GENRE, item.getGenre());
                    map.put(TAG_DIRECTOR, item.getDirector());
                    map.put(TAG_RELEASE_DATE, item.getReleaseDate());
                    map.put(TAG_RATING, item.getRating());
                    map.put(TAG_YOUTUBE_TRAILER, item.getYoutubeTrailer());
                    map.put("backdrop_path", item.getBackdropPath());
                    channelMaps.add(map);
                }
            } else {
                ArrayList<ChannelItem> items;
                if (Config.section.equals("FAV")) {
                    // Favourites are fetched across all categories and narrowed to the selected
                    // one in the loop below.
                    items = categoryStore.getFavoriteStreams(sortOrder, Config.userId);
                } else if (Config.section.equals("RADIO")) {
                    items = categoryStore.getStreams("radio_streams", selectedCategoryId, sortOrder);
                } else {
                    // CATCHUP also takes every stream here; the loop drops those without an
                    // archive.
                    items = categoryStore.getStreams("all", selectedCategoryId, sortOrder);
                }
                for (ChannelItem item : items) {
                    // Example: a favourite whose category_id is 5 appears only while category 5 is
                    // open. Writing "1".equals also drops items whose archive flag is null.
                    if ((Config.section.equals("FAV") && !item.getCategoryId().equals(selectedCategoryId))
                            || (Config.section.equals("CATCHUP") && !"1".equals(item.getTvArchive()))) {
                        continue;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TAG_NAME, item.getName());
                    map.put(TAG_STREAM_ID, item.getStreamId());
                    map.put(TAG_STREAM_ICON, item.getStreamIcon());
                    map.put(TAG_DIRECT_SOURCE, item.getDirectSource());
                    // CatchupActivity parses an extra of this name as its day count.
                    map.put(TAG_TV_ARCHIVE_DURATION, item.getTvArchiveDuration());
                    channelMaps.add(map);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // FAV, CATCHUP, RADIO and TV all fall through to ChannelAdapter.
            if (Config.section.equals("VOD")) {
                channelListView.setAdapter(new VodAdapter(context, channelMaps));
            } else if (Config.section.equals("SERIES")) {
                channelListView.setAdapter(new SeriesAdapter(context, channelMaps));
            } else {
                channelListView.setAdapter(new ChannelAdapter(context, channelMaps));
            }
        }
    }
}
