/*
 * Logs at error level with the caller's tag.
 */
package com.github.shadowsocks.utils;

import android.util.Log;

public class VayLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
