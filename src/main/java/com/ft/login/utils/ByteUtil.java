package com.ft.login.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ByteUtil {

    /** CRC-16/CCITT-FALSE of the bytes as 4 lower-case hex digits. */
    public static String getCRC(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format(Locale.US, "%04x", crc & 0xFFFF);
    }

    /** UTF-8 text of the bytes; "" for null. */
    public static String byteToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
