/*
 * Hands out the shared lifecycle callback that keeps ActivityStackUtil's class stack and top
 * activity current.
 */
package com.obdetro.react.common;

import android.app.Application;

public class ActivityStackInitHelper {

    /**
     * 初始化
     *
     * @return activity 生命周期回调
     */
    public static Application.ActivityLifecycleCallbacks init() {
        return ActivityStackUtil.getActivityLifecycleCallbacks();
    }
}
