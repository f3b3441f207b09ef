package com.obdetro.kit;

import com.evsafen.sdk.utils.ActivityStackInitHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * 启动时初始化 kit：跟踪页面栈（启动页、页面栈记录依赖它），注册崩溃信息收集。
 */
public class KitInitializer {

    public static void init() {
        ApplicationUtil.getApplication().registerActivityLifecycleCallbacks(ActivityStackInitHelper.init());
        CrashReporter.getInstance();
    }
}
