/*
 * Reads, writes and removes values in the app's default SharedPreferences, with an int type code
 * choosing the typed getter or putter.
 */
package com.dorvodex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 默认SharedPreferences的读写。type：0 int，1 String，2 boolean，3 long，4 float
 */
public class PrefsUtil {

    public static Object getDefaultPref(Context context, String key, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type) {
            case 0:
                return prefs.getInt(key, 0);
            case 1:
                // Missing keys return the defaults 0, null, false, 0L or 0f; an unknown type code
                // returns null.
                return prefs.getString(key, null);
            case 2:
                return prefs.getBoolean(key, false);
            case 3:
                return prefs.getLong(key, 0L);
            case 4:
                return prefs.getFloat(key, 0f);
        }
        return null;
    }

    /**
     * value must be the box that matches the type code, such as Integer for 0, or the cast throws
     * ClassCastException; an unknown code writes nothing.
     */
    public static void putDefaultPref(Context context, String key, Object value, int type) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (type) {
            case 0:
                editor.putInt(key, (Integer) value);
                break;
            case 1:
                editor.putString(key, (String) value);
                break;
            case 2:
                editor.putBoolean(key, (Boolean) value);
                break;
            case 3:
                editor.putLong(key, (Long) value);
                break;
            case 4:
                editor.putFloat(key, (Float) value);
                break;
        }
        // apply writes to disk in the background, and later reads see the new value at once.
        editor.apply();
    }

    public static void removeDefaultPref(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}
