/*
 * Passes the sharing credentials held in the static fields below to the Umeng `PlatformConfig`
 * when `initPlatforms` runs. QQ and Sina Weibo always get the same keys. WeChat gets the
 * production or the test app id depending on `GlobalEnv.isProduct()`. The fields must already hold
 * values when `initPlatforms` is called, because it reads them as they are.
 */
package com.obdetro.react.modules.share;

import android.app.Application;

import com.umeng.socialize.PlatformConfig;
import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.evsafen.standardwormpex.application.SyncInit;

public class ShareConfig {

    @AcceptProp
    public static String weixinAppId;
    @AcceptProp
    public static String weixinTestAppId;
    @AcceptProp
    public static String weixinAppSecret;

    @AcceptProp
    public static String qqAppId;
    @AcceptProp
    public static String qqAppKey;

    @AcceptProp
    public static String sinaAppKey;
    @AcceptProp
    public static String sinaAppSecret;
    @AcceptProp
    public static String sinaRedirectUrl;

    @SyncInit
    public static void initPlatforms(Application application) {
        PlatformConfig.setQQZone(qqAppId, qqAppKey);
        // Only the WeChat app id changes between production and test. Both branches pass the same
        // `weixinAppSecret`, so a test build uses `weixinTestAppId` with the production secret.
        if (GlobalEnv.isProduct()) {
            PlatformConfig.setWeixin(weixinAppId, weixinAppSecret);
        } else {
            PlatformConfig.setWeixin(weixinTestAppId, weixinAppSecret);
        }
        PlatformConfig.setSinaWeibo(sinaAppKey, sinaAppSecret, sinaRedirectUrl);
    }
}
