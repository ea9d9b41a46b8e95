// Stand-in for the helperkit library's Settings, which can't be had: the members the app calls,
// over the app's SharedPreferences.
package za.co.immedia.helperkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    private final SharedPreferences preferences;

    public Settings(final Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Returns null when the key holds nothing. */
    public String getString(final String key) {
        return preferences.getString(key, null);
    }

    public void setString(final String key, final String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(final String key) {
        return getBoolean(key, false);
    }

    public void setBoolean(final String key, final boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(final String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
