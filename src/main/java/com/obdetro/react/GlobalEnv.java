/*
 * Holds the build environment, fixed from BuildConfig.buildType, and a pid and vid pair set
 * through init; the is checks compare that int against PRODUCT, BETA and DEV.
 */
package com.obdetro.react;

import com.facebook.react.BuildConfig;

/**
 * 全局环境信息类：pid、vid、environment
 */
public class GlobalEnv {

    public static final int PRODUCT = 0, BETA = 1, DEV = 2;

    /**
     * A buildType outside 0 to 2 makes isDev, isBeta and isProduct all return false.
     */
    private static final int ENVIRONMENT = BuildConfig.buildType;

    /**
     * Both are null until init runs, and each call to init overwrites both.
     */
    private static String pid;
    private static String vid;

    public static void init(String pid, String vid) {
        GlobalEnv.pid = pid;
        GlobalEnv.vid = vid;
    }

    public static boolean isDev() {
        return ENVIRONMENT == DEV;
    }

    public static String getPid() {
        return pid;
    }

    public static String getVid() {
        return vid;
    }

    public static boolean isBeta() {
        return ENVIRONMENT == BETA;
    }

    public static boolean isProduct() {
        return ENVIRONMENT == PRODUCT;
    }
}
