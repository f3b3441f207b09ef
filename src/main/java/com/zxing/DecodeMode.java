/*
 * Reports whether the device calls itself low-RAM through ActivityManager, and answers false when
 * there is no application context or no ActivityManager to ask.
 */
package com.zxing;

import android.app.ActivityManager;
import android.content.Context;

import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * Chooses the detector's mode: the downgrade (lighter) mode on a device that reports low memory.
 */
public class DecodeMode {

    public static boolean isDowngrade() {
        Context context = ApplicationUtil.getContext();
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
