/*
 * Returns the lifecycle callbacks held by ActivityStackUtil so the caller can register them with
 * its Application.
 */
package com.evsafen.sdk.utils;

import android.app.Application;

/**
 * 初始化activiy栈跟踪
 *
 */
public class ActivityStackInitHelper {

    public static Application.ActivityLifecycleCallbacks init() {
        return ActivityStackUtil.getLifecycleCallbacks();
    }
}
