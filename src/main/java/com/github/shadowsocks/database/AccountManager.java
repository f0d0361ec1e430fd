/*
 * Reads, deletes and updates rows of the account table through the DBHelper it is given, opening
 * the database for each call.
 */
package com.github.shadowsocks.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {
    private final DBHelper dbHelper;

    public AccountManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Rows come back in ascending id order; an empty table gives an empty list, and the cursor
     * closes when the loop ends.
     */
    public List<Account> getCurrentAccountAll() {
        List<Account> list = new ArrayList<>();
        try (Cursor c = dbHelper.getReadableDatabase().query("account", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                Account a = new Account();
                a.id = c.getInt(c.getColumnIndexOrThrow("id"));
                a.user_id = c.getString(c.getColumnIndexOrThrow("user_id"));
                a.access_token = c.getString(c.getColumnIndexOrThrow("access_token"));
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Only account.id is used to match the row; the other fields are ignored.
     */
    public void delAccount(Account account) {
        dbHelper.getWritableDatabase().delete("account", "id = ?", new String[]{String.valueOf(account.id)});
    }

    /** Stores the token on the stored accounts; true when a row changed. */
    public boolean updateAccountToken(String token) {
        ContentValues values = new ContentValues();
        values.put("access_token", token);
        // With no where clause every account row gets this same token; with an empty table nothing
        // is stored and the result is false.
        return dbHelper.getWritableDatabase().update("account", values, null, null) > 0;
    }
}
