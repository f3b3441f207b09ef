/*
 * Wraps the app's default SharedPreferences in static helpers and keeps two JSON values in it: a
 * list of HybridIdDetail records keyed by hybridId, and a LogSettingModule. init must run before
 * any other call, because every helper uses the static preferences field directly. Both JSON
 * readers treat an empty string as absent. When parsing fails they overwrite the stored value with
 * an empty string, so the bad data is not parsed again.
 */
package com.obdetro.react.devsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.obdetro.react.devsupport.log.LogSettingModule;
import com.obdetro.react.utils.JsonUtils;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReactSharedPreferenceUtil {

    /**
     * js加载方式
     */
    public static final String KEY_JS_BUNDLE_LOAD_WAY_DATA = "key_js_bundle_load_way_data";
    public static final String KEY_RN_LOG = "key_rn_log";
    /**
     * UELOG ID
     */
    public static final String KEY_UELOG_ID = "key_module_uelog_logid";

    /**
     * 默认就是getDefaultSharedPreferences
     */
    private static SharedPreferences preferences;

    /**
     * Returns null until init has run.
     */
    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Replaces any earlier instance, so a later call just rebinds to the default preferences of
     * the given context.
     */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so the value can be read
     * right away but may be lost if the process dies first.
     */
    public static void putPreferences(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * commit blocks until the write reaches disk; its boolean result is discarded.
     */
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

    /**
     * Returns null for a null or empty id, an empty or unreadable store, or no match, and never
     * adds a record. A parse failure inside getHybridIdList still clears the stored list.
     */
    public static HybridIdDetail getHybridIdDetailFromIdNullable(String hybridId) {
        HybridIdDetail hybridIdDetail = null;
        if (!(hybridId == null || "".equals(hybridId))) {
            List<HybridIdDetail> list = getHybridIdList();
            if (list != null) {
                for (HybridIdDetail temp : list) {
                    if (hybridId.equals(temp.hybridId)) {
                        hybridIdDetail = temp;
                        break;
                    }
                }
            }
        }
        return hybridIdDetail;
    }

    /**
     * Creates a record on a miss. For id "a" with stored list [b] there is no match, so a new
     * HybridIdDetail("a") is appended, the list [b, a] is saved as JSON through apply, and the new
     * record is returned. A null or empty id returns null without touching the store, and a found
     * record is returned with no write.
     */
    public static HybridIdDetail getHybridIdDetailFromId(String hybridId) {
        HybridIdDetail hybridIdDetail = null;
        if (!(hybridId == null || "".equals(hybridId))) {
            List<HybridIdDetail> list = getHybridIdList();
            // A missing or unreadable list starts a fresh one, so the saved JSON then holds only
            // the new record.
            if (list == null) {
                list = new ArrayList<>();
            } else {
                for (HybridIdDetail temp : list) {
                    if (hybridId.equals(temp.hybridId)) {
                        hybridIdDetail = temp;
                        break;
                    }
                }
            }
            if (hybridIdDetail == null) {
                hybridIdDetail = new HybridIdDetail(hybridId);
                list.add(hybridIdDetail);
                putPreferences(KEY_JS_BUNDLE_LOAD_WAY_DATA, JsonUtils.toJsonString(list));
            }
        }

        return hybridIdDetail;
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse. Duplicate
     * ids are not removed, and the lookups above take the first match.
     */
    public static List<HybridIdDetail> getHybridIdList() {
        String hybridIdListJson = getPreferences(KEY_JS_BUNDLE_LOAD_WAY_DATA, "");
        if (!"".equals(hybridIdListJson)) {
            try {
                ObjectMapper objectMapper = ObjectMapperHolder.getMapper();
                JavaType javaType = objectMapper.getTypeFactory().constructParametricType(List.class, HybridIdDetail.class);
                return objectMapper.readValue(hybridIdListJson, javaType);
            } catch (Exception e) {
                putPreferences(KEY_JS_BUNDLE_LOAD_WAY_DATA, "");
            }
        }

        return null;
    }

    /**
     * Reads KEY_RN_LOG as a LogSettingModule, passing a String-to-Boolean map type as the type
     * context. Empty and failed input are handled as in getHybridIdList.
     */
    public static LogSettingModule getLogSettingModule() {
        String moduleStr = getPreferences(KEY_RN_LOG, "");
        if (!"".equals(moduleStr)) {
            try {
                ObjectMapper objectMapper = ObjectMapperHolder.getMapper();
                MapLikeType type = objectMapper.getTypeFactory().constructMapLikeType(Map.class, String.class, Boolean.class);
                JavaType javaType = objectMapper.getTypeFactory().constructType(LogSettingModule.class, type);
                return objectMapper.readValue(moduleStr, javaType);
            } catch (Exception e) {
                putPreferences(KEY_RN_LOG, "");
            }
        }

        return null;
    }

}
