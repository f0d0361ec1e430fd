// Stands in for the DPreference library (me.dozen.dpreference): the same calls, kept in the
// app's own SharedPreferences file of that name.
package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class DPreference {
    private final SharedPreferences preferences;

    public DPreference(Context context, String name) {
        // Reads and writes go straight to a SharedPreferences file here, unlike the DPreference
        // library, which routes them through a ContentProvider for use across processes.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getPrefBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setPrefBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getPrefString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setPrefString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getPrefInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void setPrefInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public Set<String> getPrefStringSet(String key, Set<String> defValue) {
        return preferences.getStringSet(key, defValue);
    }

    public void setPrefStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }
}
