/*
 * Gives JS a snapshot of the mobile network and SIM state read from Android's TelephonyManager.
 * Each call logs itself through RoughLocationStarter, then resolves one map, or rejects with code
 * "1" when the service is missing.
 */
package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

/**
 * Native module exposed as "RNXTelephonyManager": the mobile network the phone is on, for rough
 * location. Rejects when the phone has no telephony service.
 */
public class TelephonyModule extends ReactContextBaseJavaModule {

    public TelephonyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds the module by this name, so changing it breaks existing JS callers.
        return "RNXTelephonyManager";
    }

    @ReactMethod
    public void getTelephonyInfo(Promise promise) {
        RoughLocationStarter.logAction("getTelephonyInfo");
        TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            promise.reject("1", "no telephony service");
            return;
        }
        WritableMap map = Arguments.createMap();
        // Per Android, networkOperator and simOperator are numeric MCC+MNC strings, and the
        // network one is only meaningful while registered to a network.
        map.putString("networkOperator", tm.getNetworkOperator());
        map.putString("networkOperatorName", tm.getNetworkOperatorName());
        map.putString("simOperator", tm.getSimOperator());
        // simState and phoneType are passed as TelephonyManager's raw int constants, and JS must
        // map them itself.
        map.putInt("simState", tm.getSimState());
        map.putInt("phoneType", tm.getPhoneType());
        promise.resolve(map);
    }
}
