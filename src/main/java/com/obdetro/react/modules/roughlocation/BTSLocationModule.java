/*
 * Passes JavaScript's getBTSLocationInfo call to a BtsLocationHelper, which settles the promise
 * itself.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BTSLocationModule extends ReactContextBaseJavaModule {
    private final static String TAG = BTSLocationModule.class.getSimpleName();
    private BtsLocationHelper BTSLocation;

    public BTSLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXBTSLocationManager";
    }

    @Override
    public void initialize() {
        // The helper is created here, not in the constructor, so getBTSLocationInfo depends on
        // initialize having already run.
        BTSLocation = new BtsLocationHelper(getReactApplicationContext());
    }

    @ReactMethod
    public void getBTSLocationInfo(Promise promise) {
        BTSLocation.getLocationInfo(promise);
    }

}
