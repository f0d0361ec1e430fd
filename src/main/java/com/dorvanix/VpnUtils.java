package com.dorvanix;

import android.content.Context;

public class VpnUtils {
    /** Folder of the VPN's data files (gfwlist.so): the app's files dir. */
    public static String getFileCache(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
