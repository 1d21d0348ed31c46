/*
 * Static helpers over the app's default SharedPreferences. Each write uses commit, so it reaches
 * disk before the method returns and blocks the calling thread while it does.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes values in the application's default shared preferences.
 */
public class PreferenceStore
{
    private static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        // The default is returned only when the key is absent; a key stored with another type
        // throws ClassCastException.
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value)
    {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).commit();
    }

    /**
     * Removes every key in the default preferences file, including keys written by any other code
     * that uses that file.
     */
    public static void clear(Context context)
    {
        prefs(context).edit().clear().commit();
    }
}
