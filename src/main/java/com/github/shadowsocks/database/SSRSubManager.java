/*
 * Holds a DBHelper; it declares no operations of its own.
 */
package com.github.shadowsocks.database;

public class SSRSubManager {
    private final DBHelper dbHelper;

    public SSRSubManager(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
}
