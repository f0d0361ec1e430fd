/*
 * Streams an HTTP response body to a file asynchronously through one OkHttp client held by a
 * lazily created singleton. download first builds the target path, then the request, and then
 * enqueues it. The callback either copies the body to disk and reports success, or removes any
 * partial file and reports failure. Exactly one listener method is called per download.
 */
package com.ft.login.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a url into dir/name, keeping the url's file extension (so an .apk stays one).
 * The listener is called on OkHttp's thread.
 */
public class DownloadUtil {
    private static DownloadUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances, each with its own
     * client.
     */
    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void download(String url, String dir, String name, final OnDownloadListener listener) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        final File file = new File(dir, TextUtils.isEmpty(extension) ? name : name + "." + extension);
        Request request;
        try {
            // A malformed url makes the builder throw IllegalArgumentException. That failure is
            // reported synchronously on the caller's thread, while every other outcome arrives on
            // OkHttp's thread.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onDownloadFailed(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including the non-2xx
                // throw, which releases the connection.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // The result of mkdirs is ignored. If the directory cannot be made, the
                    // FileOutputStream below throws, and that lands in the catch.
                    file.getParentFile().mkdirs();
                    try (InputStream in = r.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                } catch (Exception e) {
                    // Removes a partly written file so that no truncated file is left at the
                    // target path.
                    file.delete();
                    listener.onDownloadFailed(e);
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        });
    }
}
