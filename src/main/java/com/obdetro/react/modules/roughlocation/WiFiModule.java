/*
 * Gives JS the current Wi-Fi network's SSID, BSSID and signal strength from WifiUtils in one map,
 * logging each request through RoughLocationStarter first.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.WifiUtils;

/**
 * Native module exposed as "RNXWiFiManager": the Wi-Fi network the phone is on, for rough location.
 */
public class WiFiModule extends ReactContextBaseJavaModule {

    public WiFiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name JS uses to look up this module.
        return "RNXWiFiManager";
    }

    @ReactMethod
    public void getWiFiInfo(Promise promise) {
        RoughLocationStarter.logAction("getWiFiInfo");
        // This method never rejects; whatever WifiUtils returns goes into the map as is.
        WritableMap map = Arguments.createMap();
        map.putString("ssid", WifiUtils.getSsid(getReactApplicationContext()));
        map.putString("bssid", WifiUtils.getBssid(getReactApplicationContext()));
        map.putInt("rssi", WifiUtils.getRssi(getReactApplicationContext()));
        promise.resolve(map);
    }
}
