/*
 * Null-tolerant string checks: null is empty, and it is never an email or a number.
 */
package com.github.shadowsocks.utils;

import android.util.Patterns;

public class CommonUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isOnlyNumber(String s) {
        // Only ASCII digits count, at least one; "-1", "1.5" and "" give false.
        return s != null && s.matches("[0-9]+");
    }
}
