package com.obdetro.react.modules.share;

import android.app.Application;

import com.umeng.socialize.PlatformConfig;
import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.annotation.ConfigValue;
import com.evsafen.standardwormpex.application.SyncInit;

public class ShareConfig {

    @ConfigValue
    public static String weixinAppId;
    @ConfigValue
    public static String weixinTestAppId;
    @ConfigValue
    public static String weixinAppSecret;

    @ConfigValue
    public static String qqAppId;
    @ConfigValue
    public static String qqAppKey;

    @ConfigValue
    public static String sinaAppKey;
    @ConfigValue
    public static String sinaAppSecret;
    @ConfigValue
    public static String sinaRedirectUrl;

    /**
     * Must run before any share. Credentials left unset are passed to PlatformConfig as null.
     */
    @SyncInit
    public static void initPlatforms(Application application) {
        PlatformConfig.setQQZone(qqAppId, qqAppKey);
        // Non-production builds use the test WeChat app id but the same secret.
        if (GlobalEnv.isProduct()) {
            PlatformConfig.setWeixin(weixinAppId, weixinAppSecret);
        } else {
            PlatformConfig.setWeixin(weixinTestAppId, weixinAppSecret);
        }
        PlatformConfig.setSinaWeibo(sinaAppKey, sinaAppSecret, sinaRedirectUrl);
    }
}
