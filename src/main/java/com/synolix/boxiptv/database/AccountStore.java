package com.synolix.boxiptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synolix.boxiptv.model.Account;

import java.util.ArrayList;

/**
 * The saved profiles: id, name, username, password and server. Username, password and server come
 * in already encrypted (Encrypt.encrypt) and are kept as given; the name is the key screens use.
 */
public class AccountStore {

    private final Context context;

    public AccountStore(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return StoreHelper.get(context).getWritableDatabase();
    }

    /**
     * The first profile saved under this name, or null when there is none.
     */
    public Account getAccount(String name) {
        Cursor c = db().rawQuery("SELECT id, name, username, password, server FROM accounts WHERE name = ? "
                + "ORDER BY id LIMIT 1", new String[]{name});
        try {
            // The SELECT's column order matches the Account constructor's arguments.
            return c.moveToFirst() ? new Account(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Every profile, in the order they were added.
     */
    public ArrayList<Account> getAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT id, name, username, password, server FROM accounts ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                accounts.add(new Account(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4)));
            }
        } finally {
            c.close();
        }
        return accounts;
    }

    /**
     * Every call inserts a new row with its own id; the name is not checked against existing rows.
     */
    public void addAccount(String name, String username, String password, String server) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("username", username);
        values.put("password", password);
        values.put("server", server);
        db().insert("accounts", null, values);
    }

    public void deleteAccount(String name) {
        // Removes every profile with this name, not only the one getAccount returns.
        db().delete("accounts", "name = ?", new String[]{name});
    }

    /**
     * Called by AppUtils.clearSavedData when the user switches to another saved profile, which the
     * app then loads, so the saved profiles stay. They are all this store keeps, so nothing is
     * removed.
     */
    public void clearAccounts() {
    }
}
