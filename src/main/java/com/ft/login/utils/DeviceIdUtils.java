/*
 * Reads three system or hardware identifiers used for the udid: the Android id from secure
 * settings through the application context, the telephony device id through a given context, and
 * the wlan0 MAC address by scanning network interfaces. The methods share no state and can be
 * called in any order.
 */
package com.ft.login.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.github.shadowsocks.ShadowsocksApplication;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device identifiers for the udid. Each gives null (the Android id "") when the system withholds
 * it.
 */
public class DeviceIdUtils {

    @SuppressLint("HardwareIds")
    public static String getAndroidID() {
        String id = Settings.Secure.getString(ShadowsocksApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives null. Any exception is caught below and also gives
            // null, such as the SecurityException thrown when the phone-state permission is
            // absent.
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /** MAC address of wlan0 as "aa:bb:cc:dd:ee:ff". */
    public static String getMacAddress() {
        try {
            // Only the first interface named wlan0, in any letter case, is used. If there is none,
            // the loop ends and the method falls through to null.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Bytes are signed, but %02x formats a byte as its unsigned two hex digits, so
                    // (byte) 0xAB gives "ab" and not "-55".
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
