/*
 * Exposes the activity-tracking lifecycle callbacks publicly, since ActivityStackUtil offers them
 * only with protected access.
 */
package com.evsafen.sdk.utils;

import android.app.Application;

/**
 * provide ActivityLifecycleCallbacks of application.
 */

public class ActivityLifecycleProvider {
    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return ActivityStackUtil.getLifecycleCallbacks();
    }
}
