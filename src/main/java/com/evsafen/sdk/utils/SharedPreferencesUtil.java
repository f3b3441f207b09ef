/*
 * Static helpers that read and write simple values in Android SharedPreferences, either in a named
 * private file or in the app's default preferences. initialize must run first: it stores the
 * context used to open named files and loads the default preferences, and until then both static
 * fields are null. Each named-file call reopens the file through the context. Most writes use
 * apply, which queues the disk write and returns at once; the Sync variants and string-set writers
 * use commit, which writes before returning.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * 提供封装的SharedPreferences读取。保存的数据未经过编码。请注意不要保存密钥和敏感数据。
 *
 */
public class SharedPreferencesUtil {
    /**
     * Key names exposed to callers; no method here uses them.
     */
    public static final String RN_LOG_KEY = "key_rn_log";
    public static final String JS_BUNDLE_LOAD_WAY_DATA_KEY = "key_js_bundle_load_way_data";

    /**
     * Set by initialize and kept in a static field for the life of the process.
     */
    private static Context appContext;
    private static SharedPreferences defaultPreferences;

    public SharedPreferencesUtil() {
    }

    public static SharedPreferences getDefaultPreferences() {
        return defaultPreferences;
    }

    /**
     * Calling it again replaces both fields; values already written stay in their files.
     */
    public static void initialize(Context context) {
        appContext = context;
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putString(String fileName, String key, String value) {
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().putString(key, value).apply();
    }

    /**
     * commit blocks until the write finishes; its success flag is discarded here.
     */
    public static void putStringSync(String fileName, String key, String value) {
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().putString(key, value).commit();
    }

    public static void removeKey(String fileName, String key){
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().remove(key).apply();
    }

    public static void putInt(String fileName, String key, int value) {
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().putInt(key, value).apply();
    }

    public static void putLong(String fileName, String key, long value) {
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().putLong(key, value).apply();
    }

    public static void putFloat(String fileName, String key, float value) {
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().putFloat(key, value).apply();
    }

    /**
     * Readers return defVal when the key is absent; a key stored with another type throws
     * ClassCastException.
     */
    public static boolean getBoolean(String fileName, String key, boolean defVal) {
        SharedPreferences sp = getPreferences(fileName);
        return sp.getBoolean(key, defVal);
    }

    public static int getInt(String fileName, String key, int defVal) {
        SharedPreferences sp = getPreferences(fileName);
        return sp.getInt(key, defVal);
    }

    public static String getString(String fileName, String key, String defVal) {
        SharedPreferences sp = getPreferences(fileName);
        return sp.getString(key, defVal);
    }

    public static long getLong(String fileName, String key, long defVal) {
        SharedPreferences sp = getPreferences(fileName);
        return sp.getLong(key, defVal);
    }

    public static float getFloat(String fileName, String key, float defVal) {
        SharedPreferences sp = getPreferences(fileName);
        return sp.getFloat(key, defVal);
    }

    /**
     * Uses commit, so the call blocks on disk I/O.
     */
    public static void putStringSet(String fileName, String key, Set<String> values) {
        SharedPreferences sp = getPreferences(fileName);
        sp.edit().putStringSet(key, values).commit();
    }

    public static Set<String> getStringSet(String fileName, String key, Set<String> defValues) {
        SharedPreferences sp = getPreferences(fileName);
        return sp.getStringSet(key, defValues);
    }

    /**
     * MODE_PRIVATE limits the file to this app; NullPointerException if initialize has not run.
     */
    public static SharedPreferences getPreferences(String fileName) {
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * The default-file helpers throw NullPointerException before initialize, since
     * defaultPreferences is then null.
     */
    public static void putDefaultString(String key, String value) {
        defaultPreferences.edit().putString(key, value).apply();
    }

    public static void putDefaultStringSync(String key, String value) {
        defaultPreferences.edit().putString(key, value).commit();
    }

    public static void removeDefaultKey(String key){
        defaultPreferences.edit().remove(key).apply();
    }

    public static void putDefaultBoolean(String key, boolean value) {
        defaultPreferences.edit().putBoolean(key, value).apply();
    }

    public static void putDefaultInt(String key, int value) {
        defaultPreferences.edit().putInt(key, value).apply();
    }

    public static void putDefaultLong(String key, long value) {
        defaultPreferences.edit().putLong(key, value).apply();
    }

    public static void putDefaultFloat(String key, float value) {
        defaultPreferences.edit().putFloat(key, value).apply();
    }

    public static boolean getDefaultBoolean(String key, boolean defVal) {
        return defaultPreferences.getBoolean(key, defVal);
    }

    public static int getDefaultInt(String key, int defVal) {
        return defaultPreferences.getInt(key, defVal);
    }

    public static String getDefaultString(String key, String defVal) {
        return defaultPreferences.getString(key, defVal);
    }

    public static long getDefaultLong(String key, long defVal) {
        return defaultPreferences.getLong(key, defVal);
    }

    public static float getDefaultFloat(String key, float defVal) {
        return defaultPreferences.getFloat(key, defVal);
    }

    /**
     * Like putStringSet, this commits synchronously.
     */
    public static void putDefaultStringSet(String key, Set<String> values) {
        defaultPreferences.edit().putStringSet(key, values).commit();
    }

    public static Set<String> getDefaultStringSet(String key, Set<String> defValues) {
        return defaultPreferences.getStringSet(key, defValues);
    }
}
