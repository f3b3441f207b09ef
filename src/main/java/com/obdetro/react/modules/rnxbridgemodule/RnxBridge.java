/*
 * Exposes the shared BridgeManager to JavaScript as "RNXBridge", so a project can send a message
 * to other projects or to "native". It also publishes the calling project's id as the constant
 * projectId.
 */
package com.obdetro.react.modules.rnxbridgemodule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import com.obdetro.react.init.ReactHostManager;

public class RnxBridge extends ReactContextBaseJavaModule {
    public RnxBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXBridge";
    }

    @ReactMethod
    public void sendBroadcast(ReadableArray projectIds, ReadableMap message, Promise promise) {
        List<String> projectIdList = new ArrayList<>();

        // A null or empty array leaves the list empty, which dispatch treats as addressing every
        // live engine and native.
        if (projectIds != null && projectIds.size() > 0) {
            for (int i = 0; i < projectIds.size(); ++i) {
                projectIdList.add(projectIds.getString(i));
            }
        }

        // The message is passed on unchanged, so JS can send plain broadcasts as well as request
        // and response envelopes built with the "_is_..." fields.
        List<String> res = BridgeManager.getInstance().dispatch(projectIdList, Arguments.toJsonObject(message));
        if (res == null) {
            // A null result from dispatch means no React instance is active.
            promise.reject("1001", "no js engine is live");
        } else {
            WritableMap ret = Arguments.createMap();
            ret.putInt("code", 0);
            // "influence" lists the ids the message reached; for example, sending to ["a"] while
            // only project "b" is live resolves with an empty list.
            ret.putArray("influence", Arguments.fromList(res));
            promise.resolve(ret);
        }
    }

    @Override
    public @Nullable
    Map<String, Object> getConstants() {
        return MapBuilder.<String, Object>of("projectId", ReactHostManager.getInstance().getProjectId(getReactApplicationContext()));
    }

}
