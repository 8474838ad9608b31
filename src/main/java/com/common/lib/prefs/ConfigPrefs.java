/*
 * Static helpers that read and write single values in a named, app-private SharedPreferences file.
 * Each call opens the file by name through prefs(), so a get and its matching put must use the
 * same file name and key. A missing key reads as 0, 0f, false or null.
 */
package com.common.lib.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按文件名读写SharedPreferences，缺省值为0、false、null
 */
public class ConfigPrefs {

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String fileName, String key) {
        return prefs(context, fileName).getInt(key, 0);
    }

    public static float getFloat(Context context, String fileName, String key) {
        return prefs(context, fileName).getFloat(key, 0f);
    }

    public static boolean getBoolean(Context context, String fileName, String key) {
        return prefs(context, fileName).getBoolean(key, false);
    }

    public static String getString(Context context, String fileName, String key) {
        return prefs(context, fileName).getString(key, null);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background. A get
     * right after a put therefore sees the new value, but a failed save is not reported to the
     * caller.
     */
    public static void putInt(Context context, String fileName, String key, int value) {
        prefs(context, fileName).edit().putInt(key, value).apply();
    }

    public static void putFloat(Context context, String fileName, String key, float value) {
        prefs(context, fileName).edit().putFloat(key, value).apply();
    }

    public static void putBoolean(Context context, String fileName, String key, boolean value) {
        prefs(context, fileName).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String fileName, String key, String value) {
        prefs(context, fileName).edit().putString(key, value).apply();
    }
}
