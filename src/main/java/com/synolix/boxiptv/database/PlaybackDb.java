/*
 * Saves and reads back each profile's multi-screen layout in the shared database's multiscreen
 * table, one row per profile and pane. saveScreen writes one pane. getSavedScreens gathers a
 * profile's rows into four title/URL pairs, hasSavedScreens checks whether any row exists, and
 * deleteForProfile removes them all. Each call reaches the database through StoreHelper.get, so a
 * store can be built before its context is usable.
 */
package com.synolix.boxiptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synolix.boxiptv.model.MultiScreenChannels;

import java.util.Arrays;
import java.util.List;

/**
 * The multi-screen panes ("p1".."p4") saved per profile name: each pane's title and stream URL.
 */
public class PlaybackDb {

    /**
     * Pane names in slot order. A pane's index here is its slot in the arrays getSavedScreens
     * fills, so "p3" lands in slot 2.
     */
    private static final List<String> PANES = Arrays.asList("p1", "p2", "p3", "p4");

    private final Context context;

    public PlaybackDb(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return StoreHelper.get(context).getWritableDatabase();
    }

    public void saveScreen(String pane, String profile, String title, String url) {
        ContentValues values = new ContentValues();
        values.put("profile", profile);
        values.put("pane", pane);
        values.put("title", title);
        values.put("url", url);
        // The table's primary key is (profile, pane), so REPLACE overwrites that pane's earlier
        // title and URL instead of adding a second row.
        db().insertWithOnConflict("multiscreen", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The profile's panes; a pane with nothing saved has a null title and URL.
     */
    public MultiScreenChannels getSavedScreens(String profile) {
        String[] titles = new String[4];
        String[] urls = new String[4];
        Cursor cursor = db().rawQuery("SELECT pane, title, url FROM multiscreen WHERE profile = ?", new String[]{profile});
        try {
            while (cursor.moveToNext()) {
                // A row whose pane is none of the four names gives -1 and is skipped, so its slot
                // keeps null.
                int index = PANES.indexOf(cursor.getString(0));
                if (index >= 0) {
                    titles[index] = cursor.getString(1);
                    urls[index] = cursor.getString(2);
                }
            }
        } finally {
            cursor.close();
        }
        // Arguments alternate title and URL for each slot, p1 first.
        return new MultiScreenChannels(titles[0], urls[0], titles[1], urls[1], titles[2], urls[2], titles[3], urls[3]);
    }

    /**
     * "yes" when the profile has a saved pane, else "no".
     */
    public String hasSavedScreens(String profile) {
        // LIMIT 1 because only the existence of a row matters.
        Cursor cursor = db().rawQuery("SELECT 1 FROM multiscreen WHERE profile = ? LIMIT 1", new String[]{profile});
        try {
            return cursor.moveToFirst() ? "yes" : "no";
        } finally {
            cursor.close();
        }
    }

    public void deleteForProfile(String profile) {
        db().delete("multiscreen", "profile = ?", new String[]{profile});
    }
}
