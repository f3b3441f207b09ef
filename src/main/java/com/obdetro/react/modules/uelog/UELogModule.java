package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;

/**
 * React Native bridge module that hands JS log records to the native log pipeline; JS sees it
 * under the name returned by getName.
 */
public class UELogModule extends ReactContextBaseJavaModule {

    private static final String TAG = "UELogModule";

    public UELogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXLogMonitorModule";
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void sendLog(ReadableMap data) {
        // The map is serialized to a JSON string here, so UELogTask re-parses it later on the
        // queue thread.
        String jsonString = Arguments.toJsonObject(data).toString();
        // Level "s" and the "sendLog: " message are fixed; the JSON payload travels as the task
        // content.
        UELogTask logSaveTask = new UELogTask(System.currentTimeMillis(), "s", TAG, "sendLog: ", jsonString, getReactApplicationContext());
        LogDog.enqueue(logSaveTask);
    }

    @ReactMethod
    public void sendLocalLog(ReadableMap data) {
        String jsonString = Arguments.toJsonObject(data).toString();
        // Only writes to the local logger; nothing is queued or uploaded.
        Logger.info(TAG, jsonString);
    }

    @ReactMethod
    public void sendLogImmediately() {
        // Pushes out whatever the helper for this context has buffered, instead of waiting for its
        // own schedule.
        UELogHelper.getInstanceFor(getReactApplicationContext()).flush();
    }

    @ReactMethod
    public void sendCoreLog(ReadableMap data) {
        String jsonString = Arguments.toJsonObject(data).toString();
        // Same as sendLog but passes type 4 to the LogEntry constructor; sendLog uses the
        // constructor without a type.
        UELogTask logSaveTask = new UELogTask(System.currentTimeMillis(), "s", TAG, "sendLog: ", jsonString, getReactApplicationContext(), 4);
        LogDog.enqueue(logSaveTask);
    }
}
