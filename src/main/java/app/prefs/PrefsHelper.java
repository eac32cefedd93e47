/*
 * Static access to one SharedPreferences instance held in prefs, which stays null until another
 * class assigns it. getString tolerates the unset state. The save methods, isFirstInstall and
 * markInstalled dereference prefs directly, so they need it assigned first. Every write uses
 * apply(), which updates the in-memory values at once and writes to disk in the background.
 */
package app.prefs;

import android.content.SharedPreferences;

/**
 * The SDK's own preferences ("myevent"), which LayaApp opens at start-up: device id, promo values,
 * cookies, timestamps and the install flag.
 */
public final class PrefsHelper {

    /**
     * Public and mutable: whoever assigns it decides which preferences file every method reads and
     * writes.
     */
    public static SharedPreferences prefs;

    /**
     * Gives defValue until LayaApp has opened the preferences.
     */
    public static String getString(String key, String defValue) {
        return prefs == null ? defValue : prefs.getString(key, defValue);
    }

    public static void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * The version code first seen; EventTracker reads it back with getInt("iavc").
     */
    public static void saveIavc(int iavc) {
        prefs.edit().putInt("iavc", iavc).apply();
    }

    /**
     * Answers true until markInstalled has stored the flag, so it stays true on every call before
     * that.
     */
    public static boolean isFirstInstall() {
        return !prefs.getBoolean("installed", false);
    }

    public static void markInstalled() {
        prefs.edit().putBoolean("installed", true).apply();
    }
}
