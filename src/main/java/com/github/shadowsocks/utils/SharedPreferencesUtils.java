/*
 * A lazily created singleton over the app's default SharedPreferences. It offers a generic read
 * and write chosen by the value's runtime type, plus named accessors for three keys. The first
 * getInstance needs ShadowsocksApplication.getContext() to be ready. The single instance stays for
 * the process unless the static field is cleared.
 */
package com.github.shadowsocks.utils;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.github.shadowsocks.ShadowsocksApplication;

/** Typed access to the app's default SharedPreferences. */
public class SharedPreferencesUtils {
    private static final String SHARE_TIP_SHOW_TIME = "share_tip_show_time";
    private static final String CONFIG_STRING = "config_string";
    private static final String BIND_DIALOG_AT_VIP_SET_PAGE = "has_shown_bind_dialog_at_vip_set_page";
    /**
     * Created on the first getInstance and kept after that.
     */
    private static SharedPreferencesUtils instance;
    private final SharedPreferences preferences;

    private SharedPreferencesUtils() {
        preferences = PreferenceManager.getDefaultSharedPreferences(ShadowsocksApplication.getContext());
    }

    /**
     * synchronized so that two threads calling first cannot build two instances.
     */
    public static synchronized SharedPreferencesUtils getInstance() {
        if (instance == null) instance = new SharedPreferencesUtils();
        return instance;
    }

    /** Reads the key with the type of the default value (Integer, Long, Float, Boolean or String). */
    @SuppressWarnings("unchecked")
    public <T> T getPreferenceValue(String key, T defaultValue) {
        Object value;
        // The default picks the getter, so a null default falls through to getString. A key stored
        // with another type than the default's makes SharedPreferences throw ClassCastException.
        if (defaultValue instanceof Integer) {
            value = preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = preferences.getBoolean(key, (Boolean) defaultValue);
        } else {
            value = preferences.getString(key, (String) defaultValue);
        }
        // The cast is unchecked: T must match the default's type, or the caller fails later with
        // ClassCastException.
        return (T) value;
    }

    public void setPreferenceValue(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Types other than the four are stored as their toString text, so a Double 1.5 comes
            // back as the String "1.5".
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * 0 means the tip time was never recorded.
     */
    public long getShareTipShowTime() {
        return preferences.getLong(SHARE_TIP_SHOW_TIME, 0);
    }

    public void updateShareTipShowTime() {
        preferences.edit().putLong(SHARE_TIP_SHOW_TIME, System.currentTimeMillis()).apply();
    }

    public String getConfigString() {
        return preferences.getString(CONFIG_STRING, "");
    }

    public void setConfigString(String config) {
        preferences.edit().putString(CONFIG_STRING, config).apply();
    }

    public boolean getHasShownBindDialogAtVipSetPage() {
        return preferences.getBoolean(BIND_DIALOG_AT_VIP_SET_PAGE, false);
    }

    public void setHasShownBindDialogAtVipSetPage(boolean shown) {
        preferences.edit().putBoolean(BIND_DIALOG_AT_VIP_SET_PAGE, shown).apply();
    }
}
