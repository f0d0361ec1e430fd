package com.ft.login.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the device's udid file lives: in shared storage, so it outlasts a reinstall.
 */
public class DirectoryPath {

    public static String getUUIDFileDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "." + context.getPackageName();
    }

    public static String getUUIDFileName() {
        return "udid.txt";
    }
}
