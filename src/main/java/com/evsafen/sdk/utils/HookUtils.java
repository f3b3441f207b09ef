/*
 * Supplies the first seed tried for the synthetic device ID, which here is always an empty string.
 */
package com.evsafen.sdk.utils;

import android.annotation.SuppressLint;

public class HookUtils {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId() {
        return "";
    }

}
