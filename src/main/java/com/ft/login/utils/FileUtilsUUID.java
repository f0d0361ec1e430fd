/*
 * Reads and writes small text files through IOUtils. Exceptions are caught and logged under one
 * tag instead of being thrown, so a failed read gives the caller "" and a failed write gives no
 * signal at all.
 */
package com.ft.login.utils;

import com.github.shadowsocks.utils.IOUtils;
import com.github.shadowsocks.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtilsUUID {
    private static final String TAG = "FileUtilsUUID";

    /** The file's UTF-8 text; "" when it can't be read. */
    public static String getFileContent(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return IOUtils.readString(in);
        } catch (Exception e) {
            LogUtil.e(TAG, "getFileContent: " + e);
            return "";
        }
    }

    /** Replaces dirPath/fileName with content; a failure is only logged. */
    public static void writeTxtToFile(String content, String dirPath, String fileName) {
        // Creates missing parent directories first. Its result is ignored, so a directory that
        // cannot be made shows up as the write's exception.
        new File(dirPath).mkdirs();
        try {
            IOUtils.writeString(dirPath + File.separator + fileName, content);
        } catch (Exception e) {
            LogUtil.e(TAG, "writeTxtToFile: " + e);
        }
    }
}
