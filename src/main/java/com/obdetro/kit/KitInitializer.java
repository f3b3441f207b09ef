package com.obdetro.kit;

/**
 * 启动时初始化 kit：注册崩溃信息收集。
 */
public class KitInitializer {

    public static void init() {
        CrashReporter.getInstance();
    }
}
