package com.synolix.boxiptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Parental locks on categories, per section ("TV", "VOD", "SERIES") and user (the account id).
 */
public class ChannelLockDb {

    private final Context context;

    public ChannelLockDb(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return StoreHelper.get(context).getWritableDatabase();
    }

    public void addLock(String categoryId, String type, String user) {
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("type", type);
        values.put("user_id", user);
        // The (category_id, type, user_id) primary key with CONFLICT_IGNORE makes locking an
        // already locked category a no-op instead of an error or a second row.
        db().insertWithOnConflict("category_locks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Unlocks the category in that section for every user.
     */
    public void removeLock(String categoryId, String type) {
        db().delete("category_locks", "category_id = ? AND type = ?", new String[]{categoryId, type});
    }

    /**
     * "yes" when the category is locked in that section for the user, else "no".
     */
    public String getLockStatus(String categoryId, String type, String user) {
        Cursor cursor = db().rawQuery("SELECT 1 FROM category_locks WHERE category_id = ? AND type = ? AND user_id = ?",
                new String[]{categoryId, type, user});
        try {
            return cursor.moveToFirst() ? "yes" : "no";
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the user's locks in every section, leaving other users' locks as they are.
     */
    public void deleteForUser(String user) {
        db().delete("category_locks", "user_id = ?", new String[]{user});
    }
}
