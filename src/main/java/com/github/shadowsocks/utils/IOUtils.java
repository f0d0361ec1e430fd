/*
 * Small stream, file and connection helpers that read all of a stream as UTF-8, overwrite a file,
 * and close or disconnect with null checks.
 */
package com.github.shadowsocks.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class IOUtils {
    /**
     * Reads until the stream reports its end; the caller still owns the stream and must close it.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * FileOutputStream truncates an existing file, so the file ends up holding only this content.
     */
    public static void writeString(String path, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A null is skipped and an IOException from close is swallowed, so it never throws.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void disconnect(HttpURLConnection connection) {
        if (connection != null) connection.disconnect();
    }
}
