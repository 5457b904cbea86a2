/*
 * Each helper opens an editor, makes one change and commits it with apply, which updates memory at
 * once and writes to disk in the background.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * One-line writes to SharedPreferences.
 */
public class SharedPrefsHelper {

    public static void put(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void put(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void remove(SharedPreferences prefs, String key) {
        prefs.edit().remove(key).apply();
    }
}
