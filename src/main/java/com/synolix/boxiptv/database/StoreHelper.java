package com.synolix.boxiptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one SQLite database, shared by every store. Stores keep the context they are given and
 * open the database through get() on first use, since some are built before their context is
 * ready (EPGJobService builds them in field initializers).
 */
class StoreHelper extends SQLiteOpenHelper {

    /**
     * These lists are column names with no types, so SQLite gives the columns no type affinity and
     * keeps what replaceRows stores, which is always text.
     */
    static final String LIVE_COLUMNS = "num, name, stream_type, stream_id, stream_icon, epg_channel_id, added, "
            + "category_id, custom_sid, tv_archive, direct_source, tv_archive_duration";
    static final String VOD_COLUMNS = "num, name, stream_type, stream_id, stream_icon, rating, rating_5based, added, "
            + "category_id, container_extension, custom_sid, direct_source";
    static final String SERIES_COLUMNS = "num, name, series_id, cover, plot, series_cast, director, genre, releaseDate, "
            + "last_modified, rating, rating_5based, backdrop_path, youtube_trailer, episode_run_time, category_id";

    private static StoreHelper instance;
    private final Context appContext;

    private StoreHelper(Context appContext) {
        super(appContext, "boxiptv.db", null, 1);
        this.appContext = appContext;
    }

    /**
     * One helper per application. A new application (as each Robolectric test has) gets a new one.
     */
    static synchronized StoreHelper get(Context context) {
        Context app = context.getApplicationContext();
        // Application contexts are compared by identity; a different application closes the old
        // helper before replacing it, so one database connection is open at a time.
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new StoreHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, username TEXT, "
                + "password TEXT, server TEXT)");
        db.execSQL("CREATE TABLE live_streams (" + LIVE_COLUMNS + ")");
        db.execSQL("CREATE TABLE vod_streams (" + VOD_COLUMNS + ")");
        db.execSQL("CREATE TABLE series (" + SERIES_COLUMNS + ")");
        // kind is "live", "vod" or "series".
        db.execSQL("CREATE TABLE categories (kind TEXT, category_id TEXT, category_name TEXT, parent_id TEXT)");
        // One row per item and user, so a favorite can't be stored twice for the same user.
        db.execSQL("CREATE TABLE favorites (item_id TEXT, user_id TEXT, PRIMARY KEY (item_id, user_id))");
        // One position per key and player; writing it again needs a replace or update, since a
        // plain insert on the same pair fails.
        db.execSQL("CREATE TABLE resume_positions (res_key TEXT, player TEXT, position INTEGER, "
                + "PRIMARY KEY (res_key, player))");
        db.execSQL("CREATE TABLE category_filters (category TEXT)");
        db.execSQL("CREATE TABLE key_values (k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE category_locks (category_id TEXT, type TEXT, user_id TEXT, "
                + "PRIMARY KEY (category_id, type, user_id))");
        db.execSQL("CREATE TABLE multiscreen (profile TEXT, pane TEXT, title TEXT, url TEXT, "
                + "PRIMARY KEY (profile, pane))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the rows of a table (those matching where, or all) with the server's array in one
     * transaction. columns and keys pair each column with the JSON key it is read from; values are
     * kept as the text optString gives.
     */
    static void replaceRows(SQLiteDatabase db, String table, String where, String[] whereArgs,
                            String[] columns, String[] keys, ContentValues fixed, JSONArray array) {
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so a failure part way leaves the
            // old rows instead of an emptied table. With a null where, every row of the table
            // goes.
            db.delete(table, where, whereArgs);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Array entries that are not objects are skipped.
                if (item == null) {
                    continue;
                }
                // Each row starts from a copy of fixed, so those values are on every row; a column
                // named in both gets the JSON value, since it is put afterwards.
                ContentValues values = new ContentValues(fixed);
                for (int c = 0; c < columns.length; c++) {
                    // A missing key gives "" from optString, so the column holds "" rather than
                    // NULL.
                    values.put(columns[c], item.optString(keys[c]));
                }
                // insert reports a failure by returning -1 rather than throwing, so a row that
                // can't be inserted is left out and the rest still commit.
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
