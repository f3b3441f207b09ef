/*
 * Relays events from JavaScript either to React Native hosts or to native Android receivers.
 * sendBroadcast looks up host instances through ReactHostManager and hands each one to sendEvent,
 * which emits the event on that host's device event emitter. sendNativeBroadcast wraps the params
 * in an Intent and delivers it through LocalBroadcastManager, so only receivers registered in this
 * app process get it.
 */
package com.obdetro.react.modules.broadcast;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.ReactHostManager;

import java.util.List;

public class BroadcastModule extends ReactContextBaseJavaModule {
    /**
     * Name under which JavaScript reaches this module.
     */
    private static final String NAME = "RNXBroadCastManager";

    public BroadcastModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendBroadcast(String eventName, ReadableMap params, String hostId) {
        // A non-empty hostId targets that one host, and an unknown id does nothing. A null or
        // empty id fans the event out to every active manager.
        if (!TextUtils.isEmpty(hostId)) {
            ReactInstanceManager manager = ReactHostManager.getInstance().getManager(hostId);
            if (manager != null) {
                // The params are converted separately for each emit rather than once up front.
                sendEvent(manager, eventName, Arguments.fromReadableMap(params));
            }
        } else {
            List<ReactInstanceManager> managers = ReactHostManager.getInstance().getActiveManagers();
            if (managers != null) {
                for (ReactInstanceManager manager : managers) {
                    sendEvent(manager, eventName, Arguments.fromReadableMap(params));
                }
            }
        }
    }

    /**
     * Managers whose React context has not been created yet are skipped without error.
     */
    private void sendEvent(ReactInstanceManager manager, String eventName, ReadableMap params) {
        ReactContext context = manager.getCurrentReactContext();
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @ReactMethod
    public void sendNativeBroadcast(String action, ReadableMap params) {
        // A null or empty action sends nothing.
        if (!TextUtils.isEmpty(action)) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getReactApplicationContext());
            Intent nativeIntent = new Intent();
            nativeIntent.setAction(action);
            Bundle bundle = Arguments.toBundle(params);
            // When the params yield no bundle, the intent is sent with only its action.
            if (bundle != null) {
                nativeIntent.putExtras(bundle);
            }
            broadcastManager.sendBroadcast(nativeIntent);
        }
    }
}
