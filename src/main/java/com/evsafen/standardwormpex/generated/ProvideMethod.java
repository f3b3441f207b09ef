/*
 * Maps an annotation class to an ordered list of InitTask entries, each naming a class, a method
 * on it and, where given, the parameter type that method takes. A caller passes getProvideList the
 * annotation it handles and runs the returned entries in list order, so an entry's position is the
 * only thing that fixes which step comes before which. SyncInit yields the startup chain that
 * takes the Application, UELogImplSelect yields a single entry with no parameter type, and any
 * other class yields an empty list.
 */
package com.evsafen.standardwormpex.generated;

import android.app.Application;

import com.evsafen.BuildEnvConfig;
import com.garronix.customer.android.MainApplication;
import com.obdetro.debugbutton.DebugButtonInitializer;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.reswizard.support.ResWizardInitHelper;
import com.evsafen.sdk.LocationInitHelper;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.certificate.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.UncaughtInitHelper;
import com.evsafen.sdk.push.hwpush.HWPushInitHelper;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.uelog.GidInitHelper;
import com.evsafen.sdk.uelog.ServerTimeInitHelper;
import com.evsafen.sdk.update.AppUpdateInitializer;
import com.evsafen.sdk.utils.SdkInitializer;
import com.evsafen.standardwormpex.annotation.InitTask;
import com.evsafen.sdk.uelog.UELogImplSelect;
import com.evsafen.standardwormpex.application.SyncInit;
import com.garronix.push.MessageCenter;
import com.obdetro.react.modules.push.PushRegistrar;
import com.obdetro.react.modules.share.ShareConfig;
import com.obdetro.react.packages.BaiduMapInitializer;
import com.obdetro.react.modules.wxcommon.WXConfig;
import com.obdetro.react.modules.qrcode.ScannerBootstrap;
import com.obdetro.react.modules.alipay.AlipaySchemeInitializer;
import com.obdetro.react.modules.updater.ReswizardSchemeHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册表: 被SyncInit/AsyncInit等注解标记的静态方法, 按执行顺序排列; 由AnnotationFinder反射调用
 * {@link #getProvideList(Class)}
 * <p>
 * 只列出在构建中的类
 */
public class ProvideMethod {

    /**
     * A fresh ArrayList is built on every call, so a caller may reorder or extend its copy without
     * touching later results. The annotation class is compared by identity (==). For Class objects
     * that matches only the very same class from the same class loader, so a subclass or a
     * same-named class from another loader falls through to the empty result.
     */
    public static List<InitTask> getProvideList(Class annotationClass) {
        List<InitTask> list = new ArrayList<>();
        if (annotationClass == SyncInit.class) {
            // Order is the contract here: BuildEnvConfig comes first, and the SDK, crash handler
            // and config center follow before any push, share, map or React entry. Any step that
            // depends on an earlier one must stay below it in this list.
            list.add(new InitTask<>(BuildEnvConfig.class, "init", Application.class));
            list.add(new InitTask<>(SdkInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(UncaughtInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(SdkInitializer.class, "initSdk", Application.class));
            list.add(new InitTask<>(ConfigCenterInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(GidInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(ServerTimeInitHelper.class, "initServerTime", Application.class));
            list.add(new InitTask<>(LocationInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(AppUpdateInitializer.class, "init", Application.class));
            list.add(new InitTask<>(MiPushIniter.class, "initMiPush", Application.class));
            list.add(new InitTask<>(HWPushInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(ShareConfig.class, "initPlatforms", Application.class));
            list.add(new InitTask<>(WXConfig.class, "initWxSdk", Application.class));
            list.add(new InitTask<>(BaiduMapInitializer.class, "initRoughLocation", Application.class));
            list.add(new InitTask<>(MessageCenter.class, "init", Application.class));
            list.add(new InitTask<>(PushRegistrar.class, "initPush", Application.class));
            list.add(new InitTask<>(ResWizardInitHelper.class, "init", Application.class));
            list.add(new InitTask<>(AppInitializer.class, "initialize", Application.class));
            list.add(new InitTask<>(DebugButtonInitializer.class, "initialize", Application.class));
            list.add(new InitTask<>(ScannerBootstrap.class, "checkAndUpdate", Application.class));
            list.add(new InitTask<>(AlipaySchemeInitializer.class, "init", Application.class));
            list.add(new InitTask<>(ReswizardSchemeHandler.class, "register", Application.class));
        } else if (annotationClass == UELogImplSelect.class) {
            // This entry is given no parameter type, unlike the SyncInit entries, which all pass
            // Application.class.
            list.add(new InitTask<>(MainApplication.class, "selectUELogImpl"));
        }
        // For annotations not matched above, the list is empty but never null, so callers can
        // iterate without a null check.
        return list;
    }
}
