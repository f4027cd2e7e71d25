package io.zalvania.ZalvaniaPlatform.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's values in the default shared preferences. The setters commit at
 * once and return whether the write succeeded.
 */
public class SharedPrefsUtils {

    /**
     * Static helpers only; not instantiable.
     */
    private SharedPrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** @return the stored string, or null when the key was never set */
    public static String getStringPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static boolean setStringPreference(Context context, String key, String value) {
        // commit writes at once and reports success, unlike apply; it blocks the calling thread
        // until written.
        return prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        // Reading a key stored under another type throws ClassCastException.
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static boolean setBooleanPreference(Context context, String key, boolean value) {
        return prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static boolean setIntegerPreference(Context context, String key, int value) {
        return prefs(context).edit().putInt(key, value).commit();
    }
}
