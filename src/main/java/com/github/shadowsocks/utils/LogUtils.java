/*
 * Logs at error level under the fixed tag "LogUtils".
 */
package com.github.shadowsocks.utils;

import android.util.Log;

public class LogUtils {
    public static void loge(String msg) {
        Log.e("LogUtils", msg);
    }
}
