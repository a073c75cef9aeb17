package com.synolix.boxiptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

/**
 * The category filters the app's API sends, and a small key-value table (the player's watched
 * flag of an episode, "accountId-episodeId" = "yes").
 */
public class CategoryFilterStore {

    private final Context context;

    public CategoryFilterStore(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return StoreHelper.get(context).getWritableDatabase();
    }

    /**
     * Replaces the filters with the array of {"category": name}.
     */
    public void saveFilters(JSONArray filters) {
        // Each array element gives one row, its "category" key going to the category column; no
        // fixed values are added.
        StoreHelper.replaceRows(db(), "category_filters", null, null, new String[]{"category"},
                new String[]{"category"}, new ContentValues(), filters);
    }

    /**
     * Empties the filters. The key-value table, whose keys carry the account id, stays.
     */
    public void clear() {
        db().delete("category_filters", null, null);
    }

    /**
     * "yes" when the name is among the filters (ignoring case, as ParentalControlActivity compares
     * them), else "no". The filters are one list for every section.
     */
    public String isCategoryEnabled(String name, String section) {
        // COLLATE NOCASE in SQLite folds only ASCII letters, so other letters must match exactly.
        // section plays no part in the query.
        Cursor cursor = db().rawQuery("SELECT 1 FROM category_filters WHERE category = ? COLLATE NOCASE LIMIT 1",
                new String[]{name});
        try {
            return cursor.moveToFirst() ? "yes" : "no";
        } finally {
            cursor.close();
        }
    }

    /**
     * "" when the key has no value; never null.
     */
    public String getValue(String key) {
        Cursor cursor = db().rawQuery("SELECT v FROM key_values WHERE k = ?", new String[]{key});
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    public void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        // CONFLICT_REPLACE replaces a row that conflicts on k instead of failing, so saving a key
        // again updates its value.
        db().insertWithOnConflict("key_values", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
