/*
 * Opens profile.db at schema version 1 and creates the profile and account tables the managers
 * read.
 */
package com.github.shadowsocks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        super(context, "profile.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is new; these column names must match the ones
        // ProfileManager and AccountManager read and write.
        db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, server_id INTEGER,"
                + " host TEXT, default_server INTEGER, server_region TEXT, country_icon TEXT)");
        db.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, access_token TEXT)");
    }

    /**
     * Nothing is done here when the version number changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
