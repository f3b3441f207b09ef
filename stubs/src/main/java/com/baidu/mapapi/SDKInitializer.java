// Stand-in for the Baidu map SDK's SDKInitializer: remembers the application context, which the map stand-ins
// use to load resources (BitmapDescriptorFactory.fromResource). No key check runs: nothing in the project reads one.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile Context appContext;

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initialize, or null before it; for the other stand-ins of this SDK. */
    public static Context getContext() {
        return appContext;
    }
}
