/*
 * Wraps the app's default SharedPreferences, created lazily once, with typed get and put helpers.
 * Its put methods use asynchronous apply, except putStringImmediately, which uses commit. On top
 * of these helpers it stores the HybridIdDetail list and the log settings as JSON strings under
 * fixed keys. Data that fails to parse is cleared, so the next read finds nothing.
 */
package com.obdetro.react.devsupport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.obdetro.react.devsupport.log.LogSettingModule;
import com.obdetro.react.utils.JsonUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据存储类
 */
public class PrefsHelper {

  //react-native 日志
  public static final String KEY_RN_LOG = "key_rn_log";
  //react-native debugHybridIdTons数据
  public static final String KEY_JS_BUNDLE_LOAD_WAY_DATA = "key_js_bundle_load_way_data";
  public static final String KEY_MODULE_UELOG_LOGID = "key_module_uelog_logid";
  /**
   * volatile, so the double-checked locking in getPrefs never hands out a partly published
   * reference.
   */
  private static volatile SharedPreferences sharedPrefs;

  /**
   * The first call needs ApplicationUtil.getApplication to return the application; later calls
   * return the cached instance without locking.
   */
  public static SharedPreferences getPrefs() {
    if (sharedPrefs == null) {
      synchronized (PrefsHelper.class) {
        if (sharedPrefs == null) {
          sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ApplicationUtil.getApplication());
        }
      }
    }
    return sharedPrefs;
  }

  /**
   * put to local file
   */
  public static void putString2(String key, String value) {
    // apply queues the disk write, so the value is visible to reads in this process at once, but
    // it may not be on disk yet.
    getPrefs().edit().putString(key, value).apply();
  }

  public static void putStringImmediately(String key, String value) {
    // commit writes to disk on the calling thread; its boolean success result is ignored here.
    getPrefs().edit().putString(key, value).commit();
  }

  /**
   * remove
   *
   * @param key
   */
  public static void remove2(String key) {
    getPrefs().edit().remove(key).apply();
  }

  public static void putBoolean2(String key, boolean value) {
    getPrefs().edit().putBoolean(key, value).apply();
  }

  public static void putInt2(String key, int value) {
    getPrefs().edit().putInt(key, value).apply();
  }

  public static void putLong2(String key, long value) {
    getPrefs().edit().putLong(key, value).apply();
  }

  public static void putFloat2(String key, float value) {
    getPrefs().edit().putFloat(key, value).apply();
  }

  public static boolean getBoolean2(String key, boolean defValue) {
    return getPrefs().getBoolean(key, defValue);
  }

  public static int getInt2(String key, int defValue) {
    return getPrefs().getInt(key, defValue);
  }

  public static String getString2(String key, String defValue) {
    return getPrefs().getString(key, defValue);
  }

  public static long getLong2(String key, long defValue) {
    return getPrefs().getLong(key, defValue);
  }

  public static float getFloat2(String key, float defValue) {
    return getPrefs().getFloat(key, defValue);
  }

  /**
   * Returns null for a null or empty id, for an empty store and for an id with no entry; the whole
   * list is parsed again on every call.
   */
  public static HybridIdDetail findHybridIdDetail(String hybridId) {
    if (hybridId == null || "".equals(hybridId)) {
      return null;
    }

    List<HybridIdDetail> hybridIdDetails = loadHybridIdDetails();

    if (hybridIdDetails != null) {
      for (HybridIdDetail detail : hybridIdDetails) {
        if (hybridId.equals(detail.hybridId)) {
          return detail;
        }
      }
    }

    return null;
  }

  /**
   * Returns an existing entry parsed fresh from storage, so changing it does not change what is
   * stored. A missing entry is appended and the whole list is saved: with [a] stored, asking for
   * "b" saves [a, b] and returns b.
   */
  public static HybridIdDetail getOrCreateHybridIdDetail(String hybridId) {
    if (hybridId == null || "".equals(hybridId)) {
      return null;
    }

    List<HybridIdDetail> hybridIdDetails = loadHybridIdDetails();
    if (hybridIdDetails == null) {
      hybridIdDetails = new ArrayList<>();
    } else {
      for (HybridIdDetail detail : hybridIdDetails) {
        if (hybridId.equals(detail.hybridId)) {
          return detail;
        }
      }
    }

    HybridIdDetail detail = new HybridIdDetail(hybridId);
    hybridIdDetails.add(detail);
    PrefsHelper.putString2(KEY_JS_BUNDLE_LOAD_WAY_DATA, JsonUtils.toJsonString(hybridIdDetails));
    return detail;
  }

  /**
   * An empty string stands for no data and gives null; a parse failure clears the key, so later
   * calls also return null until the list is written again.
   */
  public static List<HybridIdDetail> loadHybridIdDetails() {
    String json = PrefsHelper.getString2(KEY_JS_BUNDLE_LOAD_WAY_DATA, "");
    if (!"".equals(json)) {
      try {
        ObjectMapper mapper = ObjectMapperHolder.getMapper();
        return mapper.readValue(json, mapper.getTypeFactory().constructParametricType(List.class, HybridIdDetail.class));
      } catch (Exception e) {
        PrefsHelper.putString2(KEY_JS_BUNDLE_LOAD_WAY_DATA, "");
      }
    }
    return null;
  }

  /**
   * Reads the log settings as LogSettingModule resolved against a Map of String to Boolean; as
   * with the list above, bad JSON clears the key and null is returned.
   */
  public static LogSettingModule loadLogSettings() {
    String json = PrefsHelper.getString2(KEY_RN_LOG, "");
    if (!"".equals(json)) {
      try {
        ObjectMapper mapper = ObjectMapperHolder.getMapper();
        MapLikeType logGroupType = mapper.getTypeFactory().constructMapLikeType(Map.class, String.class, Boolean.class);
        return mapper.readValue(json, mapper.getTypeFactory().constructType(LogSettingModule.class, logGroupType));
      } catch (Exception e) {
        PrefsHelper.putString2(KEY_RN_LOG, "");
      }
    }
    return null;
  }
}
