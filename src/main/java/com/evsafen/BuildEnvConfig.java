/*
 * Holds the build identifiers and derives the build environment from the variant name during
 * initialisation. init rejects a missing PID or VID, maps the variant name to DEV, BETA or
 * PRODUCT, and logs the result outside production. GlobalEnv's isDev, isBeta and isProduct read
 * buildEnv, so they report PRODUCT until init has run.
 */
package com.evsafen;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.standardwormpex.annotation.AcceptAutoProp;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

public class BuildEnvConfig {

    @AcceptProp(name = "PID")
    public static String pid;
    @AcceptProp(name = "VID")
    public static String vid;

    //编译时变量，若要判断denug请使用GlobalEnv.isDev
    @AcceptAutoProp(autoProp = AcceptAutoProp.AutoProp.VARIANT_NAME)
    public static String variantName;
    //编译环境，默认为Product，若要判断denug请使用GlobalEnv.isDev
    public static int buildEnv = GlobalEnv.PRODUCT;


    @SyncInit
    public static void init(Application app) {
        if (TextUtils.isEmpty(pid)) {
            throw new IllegalStateException("未配置Pid，请检查配置是否正确");
        }
        if (TextUtils.isEmpty(vid)) {
            throw new IllegalStateException("未配置Vid，请检查配置是否正确");
        }

        // The suffix match is case-sensitive. "stagingDebug" gives DEV and "beta" gives BETA, but
        // "qa" or "stagingdebug" throw. variantName must be non-null here.
        if (variantName.equals("debug") || variantName.endsWith("Debug")) {
            buildEnv = GlobalEnv.DEV;
        } else if (variantName.equals("beta") || variantName.endsWith("Beta")) {
            buildEnv = GlobalEnv.BETA;
        } else if (variantName.equals("release") || variantName.endsWith("Release")) {
            buildEnv = GlobalEnv.PRODUCT;
        } else {
            throw new IllegalStateException("未知的variantName，现buildType只支持(debug,beta,release)，请检查配置是否正确");
        }
        if (!GlobalEnv.isProduct()) {
            Log.i("OnApplicationCreate", String.format("GlobalEnvInitHelper: PID=%s VID=%s ENV=%s", pid, vid, variantName));
        }
    }
}
