/*
 * Writes each rough-location action name to the Logger at info level under the tag
 * "RoughLocation". The modules call it before each query.
 */
package com.obdetro.react.modules.roughlocation;

import com.evsafen.sdk.utils.Logger;

/**
 * Records the rough-location actions JS asks for.
 */
public class RoughLocationStarter {
    private static final String TAG = "RoughLocation";

    public static void logAction(String action) {
        Logger.info(TAG, action);
    }
}
