/*
 * Exposes a shared key-value settings store to JavaScript as the native module
 * RNXDataShareManager, with every call going through the single SharedSettings instance. Writes
 * use set (no reply) or setValue (promise), reads use get (callback), and removal uses
 * deleteValueForKey. getConstants also hands JavaScript the whole store under "sharedData", taken
 * at the moment the bridge reads the module's constants.
 */
package com.obdetro.react.modules.storage;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.obdetro.react.utils.SharedSettings;

import java.util.Map;

import javax.annotation.Nullable;

public class SettingsModule extends ReactContextBaseJavaModule {

    public SettingsModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public String getName() {
        return "RNXDataShareManager";
    }


    /**
     * store a shared value
     * @param key       key
     * @param value     value
     */
    @ReactMethod
    public void set(String key, String value) {
        SharedSettings.getInstance().put(key, value);
    }

    /**
     * read a shared value
     * @param key   key
     * @param callback  callback
     */
    @ReactMethod
    public void get(String key, Callback callback) {
        // The stored value goes straight to the callback, so a key with no entry reaches
        // JavaScript as whatever SharedSettings returns for it.
        Object val = SharedSettings.getInstance().get(key);
        callback.invoke(val);
    }

    @ReactMethod
    public void setValue(String key, String value, Promise promise) {
        // Unlike set, any exception from the store is caught and becomes a promise rejection, and
        // success always resolves true.
        try {
            SharedSettings.getInstance().put(key, value);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void deleteValueForKey(String key, Promise promise) {
        try {
            SharedSettings.getInstance().remove(key);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {

        // This map is a snapshot taken when constants are requested, so later set or delete calls
        // show up only through get.
        return MapBuilder.<String, Object>of("sharedData", SharedSettings.getInstance().getAll());
    }
}
