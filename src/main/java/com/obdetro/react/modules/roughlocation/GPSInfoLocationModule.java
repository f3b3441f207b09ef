/*
 * Forwards JavaScript's GPS location calls to a GpsLocationHelper created in initialize. It also
 * offers a static sendEventToJs, which native code calls to push a position to JS as
 * "GPSLocationEvent". Each new module overwrites the static mContext, so events go to the project
 * of the most recently constructed instance.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;

public class GPSInfoLocationModule extends ReactContextBaseJavaModule {
    private final static String TAG = GPSInfoLocationModule.class.getSimpleName();
    private GpsLocationHelper GPSLocation;
    /**
     * Static so that sendEventToJs, which has no instance, can reach a context; it stays null
     * until a module is constructed.
     */
    private static  ReactContext mContext;
    public GPSInfoLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = getReactApplicationContext();
    }

    @Override
    public String getName() {
        return "RNXGPSLocationManager";
    }

    @Override
    public void initialize() {
        GPSLocation = new GpsLocationHelper(getReactApplicationContext());
    }

    @ReactMethod
    public void getGPSLocationInfo(int type, Promise promise) {
        GPSLocation.getLocationInfo(type, promise);
    }


    @ReactMethod
    public void getGPSLocationInfoByCoortype(int type, String coorType, Promise promise) {
        GPSLocation.getLocationInfoByCoortype(type, promise, coorType);
    }

    /**
     * 持续进行经纬度更新
     */
    @ReactMethod
    public void requestGPSUpdate(double min_time, double min_distance, Promise promise){
        // JS numbers arrive as doubles and are narrowed here: min_time 1500.9 is truncated to
        // 1500, and min_distance becomes a float.
        GPSLocation.requestUpdate((long) min_time, (float) min_distance, promise);
    }
    @ReactMethod
    public void removeGPSUpdate(Promise promise){
        GPSLocation.removeUpdate(promise);
    }

    /**
     * 发送到前台
     */
    public static void sendEventToJs(double log,double lat) {
        WritableMap params = Arguments.createMap();
        // The key is spelled "longtitude", and JS listeners must read that exact name.
        params.putDouble("longtitude",log);
        params.putDouble("latitude",lat);
        // The project id comes from the same static context the event is sent through.
        ReactEventSender.sendEventOrInit(mContext,ReactHostManager.getInstance().getProjectId(mContext), "GPSLocationEvent", params, false);
    }

}
