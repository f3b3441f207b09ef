/*
 * Holds process-wide settings: a build environment read from BuildConfig when the class loads,
 * plus two identifiers that init sets, which stay null until it runs.
 */
package com.evsafen.sdk;

public class GlobalEnv {

    public static final int PRODUCT = 0;
    public static final int BETA = 1;
    public static final int DEV = 2;

    /**
     * Fixed at class load, so isDev, isBeta and isProduct always give the same answer for the life
     * of the process.
     */
    private static final int ENVIRONMENT = BuildConfig.buildType;
    private static String pid;
    private static String vid;

    public static void init(String pid,String vid) {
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
