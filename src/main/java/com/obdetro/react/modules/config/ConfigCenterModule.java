/*
 * Gives JavaScript the current ConfigCenter configuration on request and pushes each change as an
 * "onConfigChanged" event. Both paths convert the JSON object to a bridge map and fall back to an
 * empty map when there is no config.
 */
package com.obdetro.react.modules.config;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.certificate.ConfigCenter;

import org.json.JSONObject;

public class ConfigCenterModule extends ReactContextBaseJavaModule {
    public ConfigCenterModule(final ReactApplicationContext context) {
        super(context);
        // The listener is registered when the module is constructed.
        ConfigCenter.getInstance().addListener(new ConfigCenter.ConfigChangeListener() {
            @Override
            public void onConfigChanged() {
                // Changes that arrive while no JavaScript instance is active are dropped, because
                // the emitter module can only be reached through a running instance.
                if (getReactApplicationContext().hasActiveCatalystInstance()) {
                    JSONObject config = ConfigCenter.getInstance().getConfig();
                    WritableMap configMap = config == null ? Arguments.createMap() : Arguments.fromJsonObject(config);
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onConfigChanged", configMap);
                }
            }
        });
    }

    @Override
    public String getName() {
        return "ConfigCenterManager";
    }

    @ReactMethod
    public void getConfig(Promise promise) {
        JSONObject config = ConfigCenter.getInstance().getConfig();
        if (config != null) {
            // The promise is only ever resolved, never rejected.
            promise.resolve(Arguments.fromJsonObject(config));
        } else {
            promise.resolve(Arguments.createMap());
        }
    }
}
