/*
 * Supplies a Handler on the main looper, a background Handler taken from
 * PerfTrace.getShadowHandler, and a helper that starts a new named thread on each call.
 */
package com.evsafen.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.evsafen.standardwormpex.thread.PerfTrace;

/**
 * 提供主线程 Handler、后台 Handler，以及启动独立线程
 */
public class MainThreadHandler {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Handler BACKGROUND_HANDLER = PerfTrace.getShadowHandler();
    /**
     * Starts at 1, so threads are named SpeedThread1, SpeedThread2 and so on.
     */
    private static int threadCount = 1;

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    public static Handler getBackgroundHandler() {
        return BACKGROUND_HANDLER;
    }

    public static void startSpeedThread(Runnable runnable){
        Thread speedThread = new Thread(runnable,"SpeedThread"+threadCount++);
        speedThread.start();
    }
}
