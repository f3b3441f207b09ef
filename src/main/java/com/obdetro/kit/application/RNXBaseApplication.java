/*
 * Serves as the base Application for the business app: it installs MultiDex, times the
 * main-process onCreate, and pins the font scale to the system default. The static
 * applicationCreated stays 0 until the main process finishes onCreate.
 * callApplicationOnCreateIfNeed reads it, so onCreate is run once more when it is called before
 * that point.
 */
package com.obdetro.kit.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.multidex.MultiDex;

import com.obdetro.react.init.InitTimeMonitor;
import com.obdetro.react.utils.ProcessUtils;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.ApplicationUtil;

/**
 * 业务应用实现自定义的Application需要继承此类
 */
public abstract class RNXBaseApplication extends BaseApplication {

    /**
     * Holds 0 until main-process onCreate returns, then the elapsedRealtime value in milliseconds
     * since boot; other processes never set it.
     */
    public static long applicationCreated;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is already attached when
        // secondary dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        //这里在不同进程中需要特殊处理
        if (ProcessUtils.isMainProcess(this)) {
            // Only the main process is timed and marks applicationCreated; other processes just
            // run the base onCreate.
            InitTimeMonitor.AppCreateMonitor.start();
            super.onCreate();
            InitTimeMonitor.AppCreateMonitor.finish(this);
            applicationCreated = SystemClock.elapsedRealtime();
        } else {
            super.onCreate();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (ProcessUtils.isMainProcess(this)) {
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        //反馈系统设置的text_缩放size
        if (newConfig.fontScale == 1.0f) {
        } else {
            // Called only for its side effect: getResources resets a non-default fontScale, so the
            // returned value is not needed.
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        //字体缩放不为1时,恢复默认配置
        if (res.getConfiguration().fontScale != 1.0f) {
            // setToDefaults resets every field, not only fontScale. For example, a system
            // fontScale of 1.3 is replaced by the default 1.0, so later calls skip this block.
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * 推送等组件唤起时调用: 主进程的 onCreate 尚未完成时补调一次
     */
    public static void callApplicationOnCreateIfNeed() {
        Application app = ApplicationUtil.getApplication();
        // Skips the call if the application is not yet registered, onCreate already finished, or
        // this is not the main process.
        if (applicationCreated == 0 && app != null && ProcessUtils.isMainProcess(app)) {
            app.onCreate();
        }
    }

    /**
     * 兼容历史逻辑，业务必须提供启动图
     */
    abstract public int getSplashImageId();

}
