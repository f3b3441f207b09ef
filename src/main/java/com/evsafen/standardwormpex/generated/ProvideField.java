/*
 * Supplies the raw text for every build-configured static field, grouped by annotation: one branch
 * returns all AcceptProp entries, the other the AcceptAutoProp ones. AsyncInitRegistry consumes
 * these arrays, resolving each field name on its class and converting the text to boolean, int or
 * long only when the field has that primitive type. The table does no checking itself, so a
 * misspelled field name, or text that is not a number for a numeric field, shows up only when the
 * injector runs.
 */
package com.evsafen.standardwormpex.generated;

import com.obdetro.react.init.AppInitializer;
import com.obdetro.reswizard.support.ResWizardInitHelper;
import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.certificate.CertificatePinner2;
import com.evsafen.sdk.certificate.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.UncaughtInitHelper;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.update.AppUpdateInitializer;
import com.evsafen.standardwormpex.annotation.AcceptAutoProp;
import com.evsafen.standardwormpex.annotation.AcceptProp;
import com.garronix.customer.android.AppBuildConfig;
import com.obdetro.react.modules.push.PushRegistrar;
import com.obdetro.react.modules.share.ShareConfig;
import com.obdetro.react.packages.BaiduMapInitializer;
import com.obdetro.react.modules.wxcommon.WXConfig;
import com.obdetro.react.modules.alipay.AlipaySchemeInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册表: 被AcceptProp/AcceptAutoProp标记的静态字段和构建属性值, 每项为{类, 字段名, 值},
 * 没有配置的属性取注解的defaultValue; 由AnnotationFinder反射调用{@link #getProvideList(Class)}
 * <p>
 * 只列出在构建中的类
 */
public class ProvideField {

    /**
     * A new list is built on every call, so callers may change it without affecting later calls;
     * an unknown annotation gives an empty list.
     */
    public static List<Object[]> getProvideList(Class annotationClass) {
        List<Object[]> list = new ArrayList<>();
        // Annotation types are compared by identity, which is how the branch is chosen.
        if (annotationClass == AcceptProp.class) {
            // Each array is exactly {owner class, field name, value text}; the injector casts the
            // three slots to Class, String and String in that order, so reordering them fails with
            // ClassCastException.
            list.add(new Object[]{BuildEnvConfig.class, "pid", "YOUR_PID"});
            list.add(new Object[]{BuildEnvConfig.class, "vid", "YOUR_VID"});
            // This text is what getCertificateHashes later splits on commas, trims and
            // lower-cases.
            list.add(new Object[]{CertificatePinner2.class, "pins", "YOUR_CERTIFICATE_SHA256_PINS"});
            // For a primitive boolean target, the text is read with Boolean.parseBoolean, so any
            // spelling other than a case-insensitive "true" becomes false.
            list.add(new Object[]{SdkInitHelper.class, "trafficControlEnabled", "false"});
            list.add(new Object[]{SdkInitHelper.class, "clientAuthenticationEnabled", "true"});
            list.add(new Object[]{SdkInitHelper.class, "logStrategy", "Default"});
            list.add(new Object[]{SdkInitHelper.class, "ueLogJsEnabled", "true"});
            // Numbers are kept as text; for an int or long field the injector parses "10000" to
            // 10000, and text that is not a number throws NumberFormatException during init.
            list.add(new Object[]{SdkInitHelper.class, "ueLogSendInterval", "10000"});
            list.add(new Object[]{SdkInitHelper.class, "ueLogRemoteUrl", "https://ms.prod.example/stat/app/log/v2"});
            list.add(new Object[]{SdkInitHelper.class, "networkWmonitorLogEnabled", "false"});
            list.add(new Object[]{SdkInitHelper.class, "networkDetailLogEnabled", "false"});
            list.add(new Object[]{SdkInitHelper.class, "logCrType", ""});
            // A signed value such as "-1" parses normally; the sign stays part of the number.
            list.add(new Object[]{SdkInitHelper.class, "logCrDirSize", "-1"});
            list.add(new Object[]{SdkInitHelper.class, "storageMonitorEnabled", "false"});
            list.add(new Object[]{SdkInitHelper.class, "httpDnsEnabled", "true"});
            list.add(new Object[]{SdkInitHelper.class, "httpDnsAppKey", "YOUR_HTTPDNS_APP_KEY"});
            list.add(new Object[]{SdkInitHelper.class, "httpDnsId", "YOUR_HTTPDNS_ID"});
            list.add(new Object[]{SdkInitHelper.class, "httpDnsKey", "YOUR_HTTPDNS_KEY"});
            list.add(new Object[]{SdkInitHelper.class, "httpDnsWaitMs", "1000"});
            list.add(new Object[]{SdkInitHelper.class, "httpDnsLogPercent", "10"});
            list.add(new Object[]{SdkInitHelper.class, "recoveryModelEnabled", "false"});
            list.add(new Object[]{SdkInitHelper.class, "jsRequestPermission", "false"});
            // Field names are used exactly as written, including case, because lookup goes through
            // getDeclaredField on that class.
            list.add(new Object[]{ConfigCenterInitHelper.class, "REPEAT_REQUEST_TIME", "120000"});
            list.add(new Object[]{UncaughtInitHelper.class, "nativeCrashEnabled", "true"});
            list.add(new Object[]{UncaughtInitHelper.class, "javaCrashEnabled", "true"});
            // Some values come from AppBuildConfig constants instead of literals, so they follow
            // that build configuration.
            list.add(new Object[]{UncaughtInitHelper.class, "versionName", AppBuildConfig.VERSION_NAME});
            // String.valueOf turns the numeric version code into text so it fits the same String
            // slot; for a version code of 42 the entry holds "42", which parseInt turns back into
            // a number if the field is an int.
            list.add(new Object[]{UncaughtInitHelper.class, "versionCode", String.valueOf(AppBuildConfig.VERSION_CODE)});
            list.add(new Object[]{UncaughtInitHelper.class, "buildNumber", "YOUR_BUILD_NUMBER"});
            list.add(new Object[]{UncaughtInitHelper.class, "buglyAppId", "YOUR_BUGLY_APP_ID"});
            list.add(new Object[]{MiPushIniter.class, "appId", "YOUR_MIPUSH_APP_ID"});
            list.add(new Object[]{MiPushIniter.class, "appKey", "YOUR_MIPUSH_APP_KEY"});
            // The same field name can appear under different owners, such as betaAppId here and
            // under WXConfig; an entry is identified by class and name together.
            list.add(new Object[]{MiPushIniter.class, "betaAppId", "YOUR_MIPUSH_APP_ID_BETA"});
            list.add(new Object[]{MiPushIniter.class, "betaAppKey", "YOUR_MIPUSH_APP_KEY_BETA"});
            list.add(new Object[]{AppUpdateInitializer.class, "s_update_shop_enable", "false"});
            list.add(new Object[]{ShareConfig.class, "weixinAppId", "YOUR_WEIXIN_APP_ID"});
            list.add(new Object[]{ShareConfig.class, "weixinTestAppId", "YOUR_WEIXIN_TEST_APP_ID"});
            list.add(new Object[]{ShareConfig.class, "weixinAppSecret", "YOUR_WEIXIN_APP_SECRET"});
            list.add(new Object[]{ShareConfig.class, "qqAppId", "YOUR_QQ_APP_ID"});
            list.add(new Object[]{ShareConfig.class, "qqAppKey", "YOUR_QQ_APP_KEY"});
            list.add(new Object[]{ShareConfig.class, "sinaAppKey", "YOUR_SINA_APP_KEY"});
            list.add(new Object[]{ShareConfig.class, "sinaAppSecret", "YOUR_SINA_APP_SECRET"});
            list.add(new Object[]{ShareConfig.class, "sinaRedirectUrl", "YOUR_SINA_REDIRECT_URL"});
            list.add(new Object[]{WXConfig.class, "productionAppId", "YOUR_WX_WE_CHAT_APP_ID"});
            list.add(new Object[]{WXConfig.class, "betaAppId", "YOUR_WX_WE_CHAT_APP_ID_BETA"});
            list.add(new Object[]{BaiduMapInitializer.class, "locationBeaconLog", "false"});
            list.add(new Object[]{PushRegistrar.class, "nativeBindPush", "false"});
            list.add(new Object[]{ResWizardInitHelper.class, "updateUrl", "https://ms.prod.example/reswizard/update"});
            list.add(new Object[]{AppInitializer.class, "mainProjectId", "YOUR_RNX_MAIN_PROJECT_ID"});
            list.add(new Object[]{AppInitializer.class, "keepScreenOn", "false"});
            list.add(new Object[]{AppInitializer.class, "betaJsBranch", "master"});
            list.add(new Object[]{AppInitializer.class, "jsLoadMode", "beta"});
            list.add(new Object[]{AppInitializer.class, "scheme", "garronix"});
            list.add(new Object[]{AppInitializer.class, "backgroundTimerEnable", "false"});
            list.add(new Object[]{AppInitializer.class, "v8EngineEnable", "false"});
            list.add(new Object[]{AppInitializer.class, "preInitX5", "false"});
            list.add(new Object[]{AppInitializer.class, "blockMonitorEnable", "false"});
            list.add(new Object[]{AppInitializer.class, "blockCrashEnable", "false"});
            // Another "scheme" entry, kept apart from the AppInitializer one because the owner
            // class differs.
            list.add(new Object[]{AlipaySchemeInitializer.class, "scheme", "YOUR_ALIPAY_SCHEME"});
        } else if (annotationClass == AcceptAutoProp.class) {
            // The only auto entry: its value is the build type from AppBuildConfig rather than
            // text written into this table.
            list.add(new Object[]{BuildEnvConfig.class, "variantName", AppBuildConfig.BUILD_TYPE});
        }
        return list;
    }
}
