/*
 * Reads the phone's serving cell through DeviceInfoUtils.getCellInfo and hands its identifiers to
 * JS through a React Native promise.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.bean.CellInfo;
import com.evsafen.sdk.utils.DeviceInfoUtils;

/**
 * The serving cell (base station) the phone is on.
 */
public class BtsLocationHelper {
    /**
     * The context is neither used nor kept.
     */
    public BtsLocationHelper(ReactContext context) {
    }

    public void getLocationInfo(Promise promise) {
        CellInfo cell = DeviceInfoUtils.getCellInfo();
        // Without a cell the promise fails with code "1", so JS gets a rejection rather than an
        // empty map.
        if (cell == null) {
            promise.reject("1", "no cell info");
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putInt("cid", cell.cid);
        map.putInt("lac", cell.lac);
        map.putString("mcc", cell.mcc);
        map.putString("mnc", cell.mnc);
        promise.resolve(map);
    }
}
