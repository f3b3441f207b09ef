/*
 * Answers JS queries about the WeChat client: whether it is installed, and whether it reports at
 * least a fixed API support level. It also exports the app id as a constant. Both methods set up
 * the shared API holder first and report false when it still holds no API object.
 */
package com.obdetro.react.modules.wxcommon;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.wxapi.WXApiHolder;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

public class WXAPIModule extends ReactContextBaseJavaModule {

    public WXAPIModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXWXApi";
    }

    @ReactMethod
    public void isWXAppInstalled(String appid, Callback callback) {
        WXApiHolder.initIfNeed(getReactApplicationContext());
        IWXAPI api = WXApiHolder.getWXAPI();
        if (api != null) {
            callback.invoke(api.isWXAppInstalled());
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void isWXAppSupportAPI(String appid, Callback callback) {
        WXApiHolder.initIfNeed(getReactApplicationContext());
        IWXAPI api = WXApiHolder.getWXAPI();
        if (api != null) {
            // True only when the support level reported by the client is at or above this fixed
            // threshold.
            callback.invoke(api.getWXAppSupportAPI() >= 620823552);
        } else {
            callback.invoke(false);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Resolved once when constants are exported to JS, so it holds whichever id `getAppId`
        // picks for this build.
        constants.put("APPID", WXConfig.getAppId());
        return constants;
    }
}
