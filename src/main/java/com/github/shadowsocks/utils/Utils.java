/*
 * Delegates to DensityUtil.dp2px with the same rounding.
 */
package com.github.shadowsocks.utils;

import android.content.Context;

public class Utils {
    public static int dpToPx(Context context, int dp) {
        return DensityUtil.dp2px(context, dp);
    }
}
