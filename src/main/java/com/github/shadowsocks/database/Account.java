/*
 * A row of the account table, as AccountManager reads it.
 */
package com.github.shadowsocks.database;

public class Account {
    public int id;
    public String user_id;
    public String access_token;
}
