/*
 * Streams barometer readings to JavaScript as "RNXAirPressureUpdateEvent" events while monitoring
 * is on. The constructor fetches the SensorManager and builds one listener. startMonitor registers
 * that listener for the default pressure sensor, stopMonitor unregisters it, and checkSupport
 * reports whether such a sensor exists.
 */
package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.utils.ApplicationUtil;

public class RNXAirPressureModule extends ReactContextBaseJavaModule {

    private SensorManager mSensorManager;
    private SensorEventListener mSensorEventListener;

    public RNXAirPressureModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mSensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
        // A single listener instance is reused, so stopMonitor unregisters exactly what
        // startMonitor registered.
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_PRESSURE) { // 气压
                    if (event.values.length > 0) {
                        WritableMap params = Arguments.createMap();
                        WritableMap data = Arguments.createMap();
                        // Android reports pressure in hPa, so dividing by 10 gives kPa; for
                        // example, 1013.25 becomes 101.325, sent as {data: {pressure}}.
                        data.putDouble("pressure", event.values[0] / 10f);
                        params.putMap("data", data);

                        // The event targets the project that owns this module's context.
                        ReactEventSender.sendEvent(ApplicationUtil.getContext(),
                                ReactHostManager.getInstance().getProjectId(getReactApplicationContext()),
                                "RNXAirPressureUpdateEvent",
                                params
                        );
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
    }

    @Override
    public String getName() {
        return "RNXAirPressureManager";
    }

    @ReactMethod
    public void checkSupport(Promise promise) {
        Sensor sensorPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // A device without a barometer resolves false rather than rejecting.
        if (sensorPressure != null) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void startMonitor(Promise promise) {
        // The promise resolves before the listener is registered, so "succ" does not confirm that
        // a sensor was found; checkSupport tells that.
        promise.resolve("succ");
        Sensor sensorPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // SENSOR_DELAY_NORMAL is the slowest of the standard rates; each reading with at least one
        // value produces an event.
        mSensorManager.registerListener(mSensorEventListener, sensorPressure, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @ReactMethod
    public void stopMonitor(Promise promise) {
        promise.resolve("succ");
        // Unregisters the listener from every sensor; calling this without a prior start still
        // resolves "succ".
        mSensorManager.unregisterListener(mSensorEventListener);
    }
}
