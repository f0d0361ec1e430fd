/*
 * Writes Profile rows to the profile table and reads single rows back through one shared query
 * helper. Each lookup asks for at most one row, picking the newest with "id DESC" when several can
 * match. The Profile's fields map one to one onto the table's columns.
 */
package com.github.shadowsocks.database;

import android.content.ContentValues;
import android.database.Cursor;

public class ProfileManager {
    private final DBHelper dbHelper;

    public ProfileManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void createProfile(Profile profile) {
        ContentValues values = new ContentValues();
        values.put("name", profile.name);
        values.put("server_id", profile.server_id);
        values.put("host", profile.host);
        values.put("default_server", profile.default_server);
        values.put("server_region", profile.server_region);
        values.put("country_icon", profile.country_icon);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so profile.id
        // is -1 after a failed write.
        profile.id = (int) dbHelper.getWritableDatabase().insert("profile", null, values);
    }

    /** The newest row for the server id. */
    public Profile getProfileByServerId(int serverId) {
        // The server id is not unique in the table, so the newest row wins; for example, rows 3
        // and 7 with server_id 12 give row 7.
        return query("server_id = ?", String.valueOf(serverId), "id DESC");
    }

    public Profile getProfileById(int id) {
        return query("id = ?", String.valueOf(id), null);
    }

    /** The newest row marked default, else the first row; null when there is none. */
    public Profile getDefaultProfile() {
        // default_server is an INTEGER column and is compared against the bound string "1". Only
        // rows holding exactly 1 count as default.
        Profile profile = query("default_server = ?", "1", "id DESC");
        // The fallback has no filter and orders by ascending id, so it gives the oldest row; null
        // comes only from an empty table.
        return profile != null ? profile : query(null, null, "id");
    }

    public void delAllPro() {
        dbHelper.getWritableDatabase().delete("profile", null, null);
    }

    /**
     * selection and arg go together: a null arg passes no bind arguments, so a selection with a
     * "?" needs a non-null arg.
     */
    private Profile query(String selection, String arg, String orderBy) {
        try (Cursor c = dbHelper.getReadableDatabase().query("profile", null, selection,
                arg == null ? null : new String[]{arg}, null, null, orderBy, "1")) {
            if (!c.moveToFirst()) return null;
            Profile p = new Profile();
            p.id = c.getInt(c.getColumnIndexOrThrow("id"));
            p.name = c.getString(c.getColumnIndexOrThrow("name"));
            p.server_id = c.getInt(c.getColumnIndexOrThrow("server_id"));
            p.host = c.getString(c.getColumnIndexOrThrow("host"));
            p.default_server = c.getInt(c.getColumnIndexOrThrow("default_server"));
            p.server_region = c.getString(c.getColumnIndexOrThrow("server_region"));
            p.country_icon = c.getString(c.getColumnIndexOrThrow("country_icon"));
            return p;
        }
    }
}
