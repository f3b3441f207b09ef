package com.obdetro.kit;

/**
 * 启动时初始化 kit：注册崩溃信息收集（页面栈由 SdkInitHelper 注册的生命周期回调记录）。
 */
public class KitInitializer {

    public static void init() {
        // Called only to create the crash reporter instance; the returned value is discarded.
        CrashReporter.getInstance();
    }
}
