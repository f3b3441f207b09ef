package com.evsafen.sdk.tinker;

import android.content.Context;
import android.os.SystemClock;

import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.errors.UncaughtInitHelper;
import com.evsafen.sdk.recovery.RecoveryModelManager;
import com.evsafen.sdk.utils.ProcessChecker;
import com.evsafen.standardwormpex.annotation.AsyncInitRegistry;
import com.evsafen.standardwormpex.application.StandardEvsafenApplication;

public class BaseApplication extends StandardEvsafenApplication {

    private static Context mContext;
    public static long sInitBootTime;

    public BaseApplication() {
    }

    /**
     * The form a tinker proxy application calls (patch flags, the application to start, the
     * patch loader, verify flag). No patch loader is in this build, so the values are not used.
     */
    public BaseApplication(int tinkerFlags, String delegateClassName, String loaderClassName, boolean tinkerLoadVerifyFlag) {
    }

    @Override
    public void onCreate() {
        // The recovery model is set up before the superclass onCreate runs.
        RecoveryModelManager.getInstance().init(this);
        super.onCreate();
        // Outside the main process, where super.onCreate runs no init tasks, the async init
        // registry, build config and crash handler are set up here.
        if (!ProcessChecker.isMainProcess(this)) {
            AsyncInitRegistry.init();
            BuildEnvConfig.init(this);
            UncaughtInitHelper.init(this);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Records boot time before the base context is attached, as the earliest timestamp in app
        // startup.
        sInitBootTime = SystemClock.elapsedRealtime();
        super.attachBaseContext(base);
        if (mContext == null) {
            mContext = this;
        }
    }

    private static Context getContext() {
        if (mContext != null) {
            return mContext;
        } else throw new RuntimeException("");
    }
}
