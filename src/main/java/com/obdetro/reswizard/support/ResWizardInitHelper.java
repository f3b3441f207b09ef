/*
 * Configures the ResWizard singleton at startup from build values: pid as app id, vid as app
 * secret, updateUrl as environment, and debug mode whenever the build is not a product build.
 */
package com.obdetro.reswizard.support;

import android.app.Application;

import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.BuildEnvConfig;
import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

/**
 * 启动离线包管理：请求带上pid/vid，更新地址来自构建属性；须在AppInitializer之前执行。
 */
public class ResWizardInitHelper {

    /**
     * Read by init when it builds the configuration.
     */
    @AcceptProp(name = "RESWIZARD_UPDATE_URL")
    public static String updateUrl;

    @SyncInit
    public static void init(Application app) {
        ResWizard.getInstance().init(app, new ResWizard.ResWizardBuilder()
                .setAppId(BuildEnvConfig.pid)
                .setAppSecret(BuildEnvConfig.vid)
                .setEnvironment(updateUrl)
                .setDebugMode(!GlobalEnv.isProduct()));
    }
}
