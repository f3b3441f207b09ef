/*
 * Process-wide key-value store kept in a private SharedPreferences file, with each value encrypted
 * by EncryptionHelper on write and decrypted on read, and a plaintext cache in front. One
 * read-write lock guards the cache, the preferences and the listener tables. Every put or remove
 * pushes a full decrypted snapshot to each active React instance as a SharedDataChanged event,
 * then calls the one listener mapped to that key. getInstance must run after ApplicationUtil can
 * supply a context, because the constructor opens the preferences and the crypto helper.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SharedSettings {

  private static final String PREFERENCES_NAME = "settings_preferences";
  /**
   * volatile so the double-checked locking in getInstance publishes a fully built instance.
   */
  private static volatile SharedSettings instance;
  private final Lock readLock;
  private final Lock writeLock;
  /**
   * Ids start at 0 and only grow, so a removed id is never handed out again.
   */
  private int listenerIdCounter = 0;
  private Map<String, String> cache = new HashMap<>();
  private SharedPreferences prefs;
  private SparseArray<ChangeListener> listeners;
  /**
   * Holds one id per key: registering a second listener for the same key replaces the mapping, so
   * only the newest is notified.
   */
  private Map<String, Integer> keyListenerIds;
  private EncryptionHelper crypto;

  private SharedSettings() {
    ReadWriteLock rwl = new ReentrantReadWriteLock();
    readLock = rwl.readLock();
    writeLock = rwl.writeLock();
    this.prefs = ApplicationUtil.getContext()
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    this.listeners = new SparseArray<>();
    this.keyListenerIds = new HashMap<>();
    this.crypto = EncryptionHelper.getInstance(ApplicationUtil.getContext());
  }

  public static SharedSettings getInstance() {
    if (instance == null) {
      synchronized (SharedSettings.class) {
        if (instance == null) {
          instance = new SharedSettings();
        }
      }
    }
    return instance;
  }

  public void put(String key, String value) {
    writeLock.lock();
    // The old value comes from the cache only, so if the key was never read or written in this
    // process, the listener receives null as the old value.
    String old = cache.put(key, value);

    String encryptValue = crypto.encrypt(value);

    // apply updates the in-memory preferences at once and writes to disk later, so the getAll
    // inside emitChange already sees the new value.
    prefs.edit().putString(key, encryptValue).apply();

    // emitChange reads through getAll, which takes the read lock; ReentrantReadWriteLock lets the
    // thread holding the write lock take the read lock too, so this call does not block.
    emitChange();
    notifyListener(key, old, value);

    writeLock.unlock();
  }

  public void remove(String key) {
    writeLock.lock();
    cache.remove(key);

    String old = prefs.getString(key, null);

    prefs.edit().remove(key).apply();
    emitChange();

    notifyListener(key, old, null);
    writeLock.unlock();
  }

  public String get(String key) {
    String value;
    readLock.lock();
    if ((value = cache.get(key)) == null) {
      String encrypt = prefs.getString(key, null);
      value = crypto.decrypt(encrypt);

      cache.put(key, value);
      readLock.unlock();

      return value;
    }

    readLock.unlock();

    return value;
  }

  /**
   * Reads straight from the preferences rather than the cache and decrypts every entry; the cast
   * assumes each stored value is a String, as put writes them.
   */
  public Map<String, String> getAll() {
    Map<String, String> stringMap;
    readLock.lock();
    Map<String, ?> map = prefs.getAll();
    if (map == null) {
      stringMap = new HashMap<>();
      readLock.unlock();
    } else {
      stringMap = new HashMap<>();
      for (Map.Entry<String, ?> entry : map.entrySet()) {
        String value = crypto.decrypt((String) entry.getValue());
        stringMap.put(entry.getKey(), value);
      }
      readLock.unlock();
    }
    return stringMap;
  }

  public int addListener(String key, ChangeListener listener) {
    writeLock.lock();
    int listenerId = listenerIdCounter;
    listenerIdCounter++;
    listeners.put(listenerId, listener);
    keyListenerIds.put(key, listenerId);
    writeLock.unlock();
    return listenerId;
  }

  public int addListener(List<String> keys, ChangeListener listener) {
    if (keys == null) {
      // A null list registers nothing and returns -1; an empty list registers a listener that no
      // key points to.
      return -1;
    }

    writeLock.lock();
    int listenerId = listenerIdCounter;
    listenerIdCounter++;
    listeners.put(listenerId, listener);
    for (String key : keys) {
      keyListenerIds.put(key, listenerId);
    }

    writeLock.unlock();
    return listenerId;
  }

  public void removeListener(int listenerId) {
    writeLock.lock();
    // Only the listener is dropped; its key mapping stays, and notifyListener skips it because the
    // lookup returns null.
    listeners.remove(listenerId);
    writeLock.unlock();
  }

  private void notifyListener(String key, String oldValue, String newValue) {
    Integer listenerId = keyListenerIds.get(key);
    if (listenerId != null) {
      ChangeListener changeListener = listeners.get(listenerId);
      if (changeListener != null) {
        changeListener.onChanged(oldValue, newValue);
      }
    }
  }

  private void emitChange() {
    // Sends the whole decrypted map, not just the changed key.
    Map<String, String> data = getAll();

    for (ReactInstanceManager manager : ReactHostManager.getInstance().getActiveManagers()) {
      ReactContext reactContext = manager.getCurrentReactContext();
      if (reactContext != null) {
        // A fresh map is built for each React context, since a bridge map is consumed once it is
        // emitted.
        WritableMap writableMap = Arguments.createMap();
        for (Map.Entry<String, String> entry : data.entrySet()) {
          writableMap.putString(entry.getKey(), entry.getValue());
        }

        DeviceEventManagerModule.RCTDeviceEventEmitter jsModule = reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        if (jsModule != null) {
          jsModule.emit("SharedDataChanged", writableMap);
        }
      }
    }
  }

  public interface ChangeListener {

    void onChanged(String oldValue, String newValue);
  }
}
