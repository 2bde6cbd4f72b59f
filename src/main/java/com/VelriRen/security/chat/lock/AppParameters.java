/*
 * Wraps one private preferences file in typed getters and setters. Getters return fixed defaults
 * when a key is absent (an empty string or 0), and setters take the value before the key.
 */
package com.VelriRen.security.chat.lock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Writes use commit(), so every other
 * instance and thread sees them at once.
 */
public class AppParameters {
    private static final String PREFS_NAME = "AppParameters";
    private SharedPreferences prefs;

    public AppParameters(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as an empty string, never null, so callers test length() to see whether
     * anything was stored.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    /**
     * The argument order is value first and key second, the reverse of SharedPreferences.Editor,
     * so a swapped call stores under the wrong key.
     */
    public void setString(String value, String key) {
        prefs.edit().putString(key, value).commit();
    }

    public void setInt(int value, String key) {
        prefs.edit().putInt(key, value).commit();
    }

    public void setBoolean(boolean value, String key) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Stores a long under key; getLong reads it back and returns 0 when nothing was stored.
     */
    public void setLoong(long value, String key) {
        prefs.edit().putLong(key, value).commit();
    }
}
