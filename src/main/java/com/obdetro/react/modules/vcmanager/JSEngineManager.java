/*
 * Lets JavaScript list the live React Native engines by project id and ask for one to be shut
 * down. The shutdown is only requested: this module posts an event on RxBus, and stopping the
 * engine is left to that event's subscribers.
 */
package com.obdetro.react.modules.vcmanager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class JSEngineManager extends ReactContextBaseJavaModule {
    public static final String TAG = "JSEngineManager";

    public JSEngineManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void getLiveJSEngines(Promise promise) {
        // A null list from ReactHostManager yields an empty array, not a rejection.
        List<ReactInstanceManager> all = ReactHostManager.getInstance().getActiveManagers();
        WritableArray arr = Arguments.createArray();
        if (all != null) {
            for (ReactInstanceManager m : all) {
                arr.pushString(ReactHostManager.getInstance().getProjectId(m));
            }
        }
        promise.resolve(arr);
    }

    @ReactMethod
    public void killJSEngine(String projectId, Promise promise) {
        // Logs the calling engine's own project id next to the target id.
        Logger.info(TAG, ReactHostManager.getInstance().getProjectId(getReactApplicationContext()) + " == kill engine ==> " + projectId);
        // The event carries a config whose builder sets only the target project id. The promise
        // resolves with succ right after posting, not after the engine has stopped.
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_KILL_JS_ENGINE, ReactIniter.getBuilder().setProjectID(projectId).build()));
        promise.resolve("succ");
    }
}
