/*
 * Holds, in static fields, the state that one React Native start-up shares across its steps: the
 * host activity and application, the launch arguments, the root view once it is created, the
 * callbacks, and the flags that order root view readiness against a package update. Other classes
 * read and write these fields directly, and cleanUp resets most of them when start-up ends.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootView;
import com.obdetro.react.ReactNativeInitCallback;
import com.obdetro.react.devsupport.HybridIdDetail;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ReactInit流程中的一个环处理，负责存储运行过程中的一些中间结果和标志位
 */
public class ReactInitAssistant {

    static String componentName;
    static Application application;
    public static String hybridID;
    public static Activity activity;
    public static Class<? extends ReactActivity> reactActivityClass;
    public static int launchImageId;
    public static Bundle launchOptions;

    /** 使用DEBUG模式启动的话，这个对象不能为空 */
    @Nullable
    public static HybridIdDetail hybridIdDetail;
    /**
     * 用于记录这次启动是否需要渲染界面
     */
    public static boolean renderView = true;
    /**
     * Kept atomic so it can be tested and set from more than one thread; cleanUp sets it back to
     * false.
     */
    public static AtomicBoolean isLoading = new AtomicBoolean(false) ;
    public static ReactNativeInitCallback reactNativeInitCallback;
    public static ReactRootView reactRootView;
    public static ReactInitListener progressDialog;
    /**
     * 用于判断RN首次加载与离线包升级时的异步时序问题
     */
    public static int initSign = 1; //default value is 1
    /**
     * 用于跟踪当前RN的加载情况
     * */
    public static int loadingStatus;
    public static boolean createNewActivity = true;

    /**
     * Resets only the per-launch fields. renderView, initSign, loadingStatus, progressDialog and
     * reactNativeInitCallback keep their values, so the next launch sees them unchanged.
     */
    public static void cleanUp() {
        reactActivityClass = null;
        activity = null;
        application = null;
        hybridID = null;
        componentName = null;
        launchOptions = null;
        launchImageId = 0;
        hybridIdDetail = null;
        reactRootView = null;
        isLoading.set(false);
        createNewActivity = true;
    }

}
