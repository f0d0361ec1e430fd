package com.ft.login.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.github.shadowsocks.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class Utils {
    private static final String TAG = "Utils";
    /** Longest side of an image after zipImageFile, in pixels. */
    private static final int ZIP_MAX_SIDE = 1280;

    public static void openInBrowser(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "openInBrowser: " + e);
        }
    }

    /** Opens the installed app with the given package, else the url in a browser. */
    public static void openAppOrWebsite(Context context, String packageName, String url) {
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openInBrowser(context, url);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** "1.2.3.4" gives 0x01020304; anything that is not a dotted IPv4 address gives 0. */
    public static int ipv4ToInt32(String ip) {
        if (ip == null) {
            return 0;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int result = 0;
        try {
            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return 0;
                }
                result = (result << 8) | value;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }

    /** Deletes a file, or a directory with everything in it. */
    public static void deleteFile(String path) {
        deleteRecursively(new File(path));
    }

    /** Deletes what is inside externalCacheDir/dirName, keeping the directory. */
    public static void deleteFilesUnderDirectory(Context context, String dirName) {
        File[] files = new File(context.getExternalCacheDir(), dirName).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Compares two "yyyy-MM-dd HH:mm:ss" times: positive when time1 is later, 0 when equal,
     * negative when earlier. An empty or malformed time counts as the earliest.
     */
    public static int compareTime(String time1, String time2) {
        Date date1 = DateUtil.parseTime(time1);
        Date date2 = DateUtil.parseTime(time2);
        return Long.compare(date1 == null ? Long.MIN_VALUE : date1.getTime(),
                date2 == null ? Long.MIN_VALUE : date2.getTime());
    }

    /** Whether the start ad's image has been downloaded into externalCacheDir/Ad. */
    public static boolean adFileExists(Context context) {
        File[] files = new File(context.getExternalCacheDir(), "Ad").listFiles();
        return files != null && files.length > 0;
    }

    /**
     * Writes a JPEG copy of the image, scaled so neither side exceeds 1280 px, to
     * externalCacheDir/dirName. A file that can't be decoded or written is returned as it is.
     */
    public static File zipImageFile(Context context, File file, String dirName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > ZIP_MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        File dir = new File(context.getExternalCacheDir(), dirName);
        dir.mkdirs();
        File out = new File(dir, file.getName() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            return out;
        } catch (Exception e) {
            LogUtil.e(TAG, "zipImageFile: " + e);
            return file;
        } finally {
            bitmap.recycle();
        }
    }
}
