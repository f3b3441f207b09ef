/*
 * Native module, named RNXDebugTool for JS, that listens for one broadcast and re-emits its
 * "enable" flag to JS as the RNXToggleJSLog device event. The receiver is registered in initialize
 * and unregistered when the catalyst instance is destroyed, so the two calls must stay paired.
 */
package com.obdetro.react.modules.debugtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 调试工具：把日志设置页发出的 "开关 JS 性能日志" 广播（extra "enable"）转给 JS。
 */
public class DebugToolModule extends ReactContextBaseJavaModule {

    /**
     * Prefixed with the fully qualified class name; senders must use this exact constant as the
     * action.
     */
    public static final String TOGGLE_JS_LOG_ACTION = DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive without an active JS instance are dropped, not queued.
            if (getReactApplicationContext().hasActiveCatalystInstance()) {
                WritableMap params = Arguments.createMap();
                // A broadcast without the extra is treated as disable.
                params.putBoolean("enable", intent.getBooleanExtra("enable", false));
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("RNXToggleJSLog", params);
            }
        }
    };

    public DebugToolModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXDebugTool";
    }

    @Override
    public void initialize() {
        getReactApplicationContext().registerReceiver(receiver, new IntentFilter(TOGGLE_JS_LOG_ACTION));
    }

    @Override
    public void onCatalystInstanceDestroy() {
        getReactApplicationContext().unregisterReceiver(receiver);
    }
}
