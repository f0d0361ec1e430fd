/*
 * Hashes strings and files with MD5 and formats the digest as 32 lower-case hex characters. sign
 * builds its text by appending the fixed sign key as "&key=..." before hashing. Each call gets its
 * own MessageDigest, so calls share no digest state.
 */
package com.github.shadowsocks.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) {
        MessageDigest md = digest();
        return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * src is hashed as given; callers must build it in the agreed order, for example with
     * StringUtils.getParamSrc.
     */
    public static String sign(String src) {
        return md5(src + "&key=" + Constants.SIGN_KEY);
    }

    /** Lower-case hex MD5 of the file, null when it can't be read. */
    public static String getFileMD5(File file) {
        MessageDigest md = digest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) {
            // A missing or unreadable file gives null, not an exception.
            return null;
        }
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on the platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x on a Byte formats it as unsigned, so -1 becomes "ff"; each byte gives exactly two
        // characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
