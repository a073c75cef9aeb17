package com.synolix.boxiptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synolix.boxiptv.model.Category;
import com.synolix.boxiptv.model.ChannelItem;
import com.synolix.boxiptv.model.SeriesItem;
import com.synolix.boxiptv.model.StreamItem;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The catalogue the updates download (live streams, VOD streams, series and their categories),
 * the favourites of each user and the resume positions of the player.
 * <p>
 * Each save method takes the server's whole array and replaces what the store held of that kind.
 * Favourites are kept by stream or series id and user (the account id) and joined to the live,
 * VOD or series rows when read, so they outlive the catalogue being cleared and downloaded again.
 */
public class CategoryStore {

    /**
     * Sixteen JSON keys, as many as querySeries reads; replaceRows gets them alongside
     * SERIES_COLUMNS, so both lists keep the same length and order.
     */
    private static final String[] SERIES_KEYS = {"num", "name", "series_id", "cover", "plot", "cast", "director",
            "genre", "releaseDate", "last_modified", "rating", "rating_5based", "backdrop_path", "youtube_trailer",
            "episode_run_time", "category_id"};
    /**
     * Category JSON keys and column names are the same, so this one list serves both.
     */
    private static final String[] CATEGORY_KEYS = {"category_id", "category_name", "parent_id"};

    private final Context context;

    public CategoryStore(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return StoreHelper.get(context).getWritableDatabase();
    }

    private static String[] columns(String list) {
        // Splits on ", " exactly, so the column lists must use that separator; "a, b" gives {"a",
        // "b"}.
        return list.split(", ");
    }

    public void saveLiveStreams(JSONArray streams) {
        String[] names = columns(StoreHelper.LIVE_COLUMNS);
        // Live rows use the column names as their JSON keys.
        StoreHelper.replaceRows(db(), "live_streams", null, null, names, names, new ContentValues(), streams);
    }

    public void saveVodStreams(JSONArray streams) {
        String[] names = columns(StoreHelper.VOD_COLUMNS);
        StoreHelper.replaceRows(db(), "vod_streams", null, null, names, names, new ContentValues(), streams);
    }

    public void saveSeries(JSONArray series) {
        // Series take their JSON keys from SERIES_KEYS instead of reusing the column names.
        StoreHelper.replaceRows(db(), "series", null, null, columns(StoreHelper.SERIES_COLUMNS), SERIES_KEYS,
                new ContentValues(), series);
    }

    public void saveLiveCategories(JSONArray categories) {
        saveCategories("live", categories);
    }

    public void saveVodCategories(JSONArray categories) {
        saveCategories("vod", categories);
    }

    public void saveSeriesCategories(JSONArray categories) {
        saveCategories("series", categories);
    }

    private void saveCategories(String kind, JSONArray categories) {
        ContentValues fixed = new ContentValues();
        // fixed adds kind to every row, and the where clause limits the replacement to that kind,
        // so saving live categories leaves the VOD and series ones.
        fixed.put("kind", kind);
        StoreHelper.replaceRows(db(), "categories", "kind = ?", new String[]{kind}, CATEGORY_KEYS, CATEGORY_KEYS,
                fixed, categories);
    }

    public void clearLiveStreams() {
        db().delete("live_streams", null, null);
    }

    public void clearLiveCategories() {
        db().delete("categories", "kind = ?", new String[]{"live"});
    }

    public void clearVod() {
        db().delete("vod_streams", null, null);
    }

    public void clearSeries() {
        db().delete("series", null, null);
    }

    /**
     * The guide is read from the epg.xml the updates save, so this store keeps no guide rows and
     * there is nothing to empty.
     */
    public void clearEpg() {
    }

    /**
     * Empties the catalogue (streams, series, categories). Favourites and resume positions stay.
     */
    public void clearAll() {
        clearLiveStreams();
        clearVod();
        clearSeries();
        // No where clause, so categories of every kind go.
        db().delete("categories", null, null);
    }

    public int channelCount() {
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM live_streams", null);
        try {
            // COUNT(*) always returns one row; the 0 only covers a cursor without one.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<Category> getLiveCategories() {
        return getCategories("live");
    }

    public ArrayList<Category> getVodCategories() {
        return getCategories("vod");
    }

    public ArrayList<Category> getSeriesCategories() {
        return getCategories("series");
    }

    /**
     * In the order the server sent them.
     */
    private ArrayList<Category> getCategories(String kind) {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = db().rawQuery("SELECT category_id, category_name, parent_id FROM categories WHERE kind = ? "
                + "ORDER BY rowid", new String[]{kind});
        try {
            while (cursor.moveToNext()) {
                categories.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    /**
     * The live streams of a category ordered by name, sortOrder "ASC" or "DESC". type "all" keeps
     * every stream type; any other value keeps only streams of that stream_type (e.g. "radio_streams").
     */
    public ArrayList<ChannelItem> getStreams(String type, String categoryId, String sortOrder) {
        if (type.equals("all")) {
            // Only the sort direction is built into the SQL, reduced by direction() to ASC or
            // DESC; the ids go in as bound arguments.
            return queryChannels("SELECT " + StoreHelper.LIVE_COLUMNS + " FROM live_streams WHERE category_id = ? "
                    + "ORDER BY name " + direction(sortOrder), new String[]{categoryId});
        }
        return queryChannels("SELECT " + StoreHelper.LIVE_COLUMNS + " FROM live_streams WHERE category_id = ? "
                + "AND stream_type = ? ORDER BY name " + direction(sortOrder), new String[]{categoryId, type});
    }

    private static String direction(String sortOrder) {
        // Anything but exactly "DESC", including null or "desc", sorts ascending.
        return "DESC".equals(sortOrder) ? "DESC" : "ASC";
    }

    public void addFavorite(String id, String user) {
        ContentValues values = new ContentValues();
        // A favourite has no kind: an id present in more than one of the live, VOD and series
        // tables is a favourite in each.
        values.put("item_id", id);
        values.put("user_id", user);
        // CONFLICT_IGNORE leaves a conflicting row as it is instead of failing.
        db().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(String id, String user) {
        // Removes the id for this user only, across every kind at once.
        db().delete("favorites", "item_id = ? AND user_id = ?", new String[]{id, user});
    }

    /**
     * cat names the favourites list; a user has one list, so this drops all of the user's favourites.
     */
    public void deleteFavorites(String cat, String user) {
        db().delete("favorites", "user_id = ?", new String[]{user});
    }

    /**
     * "yes" when the user has a favourite among the live streams, else "no".
     */
    public String hasFavorites(String user) {
        // The join leaves out favourites whose stream is gone from live_streams, and film and
        // series favourites.
        Cursor cursor = db().rawQuery("SELECT 1 FROM favorites f JOIN live_streams l ON l.stream_id = f.item_id "
                + "WHERE f.user_id = ? LIMIT 1", new String[]{user});
        try {
            return cursor.moveToFirst() ? "yes" : "no";
        } finally {
            cursor.close();
        }
    }

    /**
     * The user's favourite live streams by name. cat names the favourites list; a user has one.
     */
    public ArrayList<ChannelItem> getChannelFavorites(String cat, String user) {
        return getFavoriteStreams("ASC", user);
    }

    /**
     * The user's favourite live streams ordered by name, sortOrder "ASC" or "DESC".
     */
    public ArrayList<ChannelItem> getFavoriteStreams(String sortOrder, String user) {
        // The qualified columns keep LIVE_COLUMNS order, which queryChannels reads by index.
        return queryChannels("SELECT " + prefixed("l.", StoreHelper.LIVE_COLUMNS) + " FROM live_streams l "
                + "JOIN favorites f ON f.item_id = l.stream_id WHERE f.user_id = ? ORDER BY l.name "
                + direction(sortOrder), new String[]{user});
    }

    /**
     * The user's favourite films by name. cat names the favourites list; a user has one.
     */
    public ArrayList<StreamItem> getVodFavorites(String cat, String user) {
        return queryVod("SELECT " + prefixed("v.", StoreHelper.VOD_COLUMNS) + " FROM vod_streams v "
                + "JOIN favorites f ON f.item_id = v.stream_id WHERE f.user_id = ? ORDER BY v.name", new String[]{user});
    }

    /**
     * The user's favourite series by name. cat names the favourites list; a user has one.
     */
    public ArrayList<SeriesItem> getSeriesFavorites(String cat, String user) {
        return querySeries("SELECT " + prefixed("s.", StoreHelper.SERIES_COLUMNS) + " FROM series s "
                + "JOIN favorites f ON f.item_id = s.series_id WHERE f.user_id = ? ORDER BY s.name", new String[]{user});
    }

    /**
     * The VOD streams of a category ordered by name, sortOrder "ASC" or "DESC".
     */
    public ArrayList<StreamItem> getVodStreams(String categoryId, String sortOrder) {
        return queryVod("SELECT " + StoreHelper.VOD_COLUMNS + " FROM vod_streams WHERE category_id = ? ORDER BY name "
                + direction(sortOrder), new String[]{categoryId});
    }

    /**
     * The series of a category ordered by name, sortOrder "ASC" or "DESC".
     */
    public ArrayList<SeriesItem> getSeries(String categoryId, String sortOrder) {
        return querySeries("SELECT " + StoreHelper.SERIES_COLUMNS + " FROM series WHERE category_id = ? ORDER BY name "
                + direction(sortOrder), new String[]{categoryId});
    }

    private ArrayList<StreamItem> queryVod(String sql, String[] args) {
        ArrayList<StreamItem> items = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Reads columns 0 to 11 by index, so VOD_COLUMNS must list twelve columns in
                // StreamItem's constructor order.
                items.add(new StreamItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8),
                        c.getString(9), c.getString(10), c.getString(11)));
            }
        } finally {
            c.close();
        }
        return items;
    }

    private ArrayList<SeriesItem> querySeries(String sql, String[] args) {
        ArrayList<SeriesItem> items = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Reads columns 0 to 15 by index, so SERIES_COLUMNS must list sixteen columns in
                // SeriesItem's constructor order.
                items.add(new SeriesItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8),
                        c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13),
                        c.getString(14), c.getString(15)));
            }
        } finally {
            c.close();
        }
        return items;
    }

    private static String prefixed(String prefix, String list) {
        // Qualifies every column of a ", "-separated list: prefixed("l.", "a, b") gives "l.a,
        // l.b".
        return prefix + list.replace(", ", ", " + prefix);
    }

    private ArrayList<ChannelItem> queryChannels(String sql, String[] args) {
        ArrayList<ChannelItem> items = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Reads columns 0 to 11 by index, so LIVE_COLUMNS must list twelve columns in
                // ChannelItem's constructor order.
                items.add(new ChannelItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8),
                        c.getString(9), c.getString(10), c.getString(11)));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Keeps the position (ms, as text) the player stopped at, per key ("accountId-streamId" or
     * "accountId-seriesId") and player ("IJK" or "EXO").
     */
    public void saveResumePosition(String player, String key, String ms) {
        ContentValues values = new ContentValues();
        values.put("res_key", key);
        values.put("player", player);
        values.put("position", ms);
        // CONFLICT_REPLACE replaces a conflicting row, so saving again for the same key and player
        // updates the position.
        db().insertWithOnConflict("resume_positions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 0 when none is kept.
     */
    public int getResumePosition(String key, String player) {
        Cursor cursor = db().rawQuery("SELECT position FROM resume_positions WHERE res_key = ? AND player = ?",
                new String[]{key, player});
        try {
            // getInt converts the stored text; non-numeric text reads as 0, and the value must
            // stay within int, under about 24.8 days in ms (2147483647).
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void deleteResumePosition(String key) {
        // Drops the key's position for both players.
        db().delete("resume_positions", "res_key = ?", new String[]{key});
    }
}
