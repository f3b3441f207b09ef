/*
 * Wraps Android SharedPreferences in static helpers that read and write typed values, either in
 * the app's default preference file or in a private file chosen by name. init must run first: it
 * stores the Context and the default SharedPreferences in static fields that every other method
 * reads, so an earlier call throws NullPointerException. The named-file methods look up their file
 * on each call through getPreferencesByName. Most writes use apply; the Sync variants and both Set
 * writers use commit instead.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SharedPreferenceUtil {
    /**
     * The default preference file, set by init and used by every method without an spName
     * argument.
     */
    private static SharedPreferences preferences;
    /**
     * Read only by getPreferencesByName, so all named-file access depends on init having run.
     */
    private static Context mContext;

    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Calling init again replaces both static fields, so later calls use the newest Context.
     */
    public static void init(Context context) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putPreferences(String spName, String key, String value) {
        // apply updates the in-memory values at once, so a following get sees the new value, but
        // the disk write happens in the background.
        getPreferencesByName(spName).edit().putString(key, value).apply();
    }

    public static void putPreferencesSync(String spName, String key, String value) {
        // commit blocks until the write reaches disk; its boolean success result is dropped here.
        getPreferencesByName(spName).edit().putString(key, value).commit();
    }

    public static void removePreferences(String spName, String key) {
        getPreferencesByName(spName).edit().remove(key).apply();
    }

    public static void putPreferences(String spName, String key, int value) {
        getPreferencesByName(spName).edit().putInt(key, value).apply();
    }

    public static void putPreferences(String spName, String key, long value) {
        getPreferencesByName(spName).edit().putLong(key, value).apply();
    }

    public static void putPreferences(String spName, String key, float value) {
        getPreferencesByName(spName).edit().putFloat(key, value).apply();
    }

    /**
     * Returns the default only when the key is absent; a key stored under another type makes the
     * platform getter throw ClassCastException.
     */
    public static boolean getPreferences(String spName, String key, boolean defaultValue) {
        return getPreferencesByName(spName).getBoolean(key, defaultValue);
    }

    public static int getPreferences(String spName, String key, int defValue) {
        return getPreferencesByName(spName).getInt(key, defValue);
    }

    public static String getPreferences(String spName, String key, String defValue) {
        return getPreferencesByName(spName).getString(key, defValue);
    }

    public static long getPreferences(String spName, String key, long defValue) {
        return getPreferencesByName(spName).getLong(key, defValue);
    }

    public static float getPreferences(String spName, String key, float defValue) {
        return getPreferencesByName(spName).getFloat(key, defValue);
    }

    public static void putPreferences(String spName, String key, Set<String> value) {
        // Unlike the other named-file writers, this one uses commit and blocks the caller.
        getPreferencesByName(spName).edit().putStringSet(key, value).commit();
    }

    public static Set<String> getPreferences(String spName, String key, Set<String> defValue) {
        // Returns the set instance held by the preferences, so callers should copy it before
        // changing it.
        return getPreferencesByName(spName).getStringSet(key, defValue);
    }

    /**
     * MODE_PRIVATE limits the file to this app; the platform caches one instance per name, so
     * repeated lookups are cheap.
     */
    public static SharedPreferences getPreferencesByName(String spName) {
        return mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    /**
     * Methods from here on mirror the named-file ones but work on the default file held in
     * preferences.
     */
    public static void putPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putPreferencesSync(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void removePreferences(String key) {
        preferences.edit().remove(key).apply();
    }

    public static void putPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void putPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static boolean getPreferences(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getPreferences(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static String getPreferences(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static long getPreferences(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static float getPreferences(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public static void putPreferences(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).commit();
    }

    public static Set<String> getPreferences(String key, Set<String> defValue) {
        return preferences.getStringSet(key, defValue);
    }

    /**
     * Key names for callers; no method in this class refers to them.
     */
    public static final String KEY_RN_LOG = "key_rn_log";

    public final static String KEY_JS_BUNDLE_LOAD_WAY_DATA = "key_js_bundle_load_way_data";


}
