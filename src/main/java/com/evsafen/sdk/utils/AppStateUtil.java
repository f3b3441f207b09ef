/*
 * Tracks whether the app process is in the foreground by counting started activities, and notifies
 * registered callbacks on each change. register must be called once with the Application. It
 * installs the activity callbacks, seeds the flag from the process importance reported by
 * ActivityManager, and attaches a process lifecycle observer that only logs. Callbacks live in a
 * shared list guarded by its own monitor, and a callback that returns true from the notified
 * method is removed.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppStateUtil {

    /**
     * Counts activities between onStart and onStop: 0 to 1 means foreground and 1 to 0 means
     * background. When activity A hands over to B, B starts before A stops, so the count goes 1,
     * 2, 1 and never reaches 0.
     */
    private static int startedActivityCount = 0;

    private static boolean foreground = false;

    private static boolean initialized = false;

    private static final List<AppStateCallback> callbacks = new ArrayList<>(1);

    public static void register(Application application) {

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivityCount == 0) {
                    // Callbacks run before the flag is set, so isForeground() still returns false
                    // inside them.
                    dispatchForeground();
                    foreground = true;
                }
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0) {
                    // As on start, callbacks run first, so isForeground() still returns true
                    // inside them.
                    dispatchBackground();
                    foreground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        // Seeds the flag for a register call made after activities have already started; the
        // counter still starts at 0, so the next activity start dispatches foreground.
        foreground = false;
        if (processInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo ai : processInfoList) {
                if (ai.pid == android.os.Process.myPid()
                        && ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    foreground = true;
                    break;
                }
            }
        }

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppStateObserver());
    }

    private static void dispatchForeground() {
        synchronized (callbacks) {
            Iterator<AppStateCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                // Removing through the iterator lets callbacks drop themselves without
                // ConcurrentModificationException, and other threads wait on the same lock
                // meanwhile.
                if (iterator.next().onForeground()) {
                    iterator.remove();
                }
            }
        }
    }

    private static void dispatchBackground() {
        synchronized (callbacks) {
            Iterator<AppStateCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().onBackground()) {
                    iterator.remove();
                }
            }
        }
    }

    public static void addCallback(AppStateCallback callback) {
        addCallback(callback, false);
    }

    public static boolean removeCallback(AppStateCallback callback) {
        synchronized (callbacks) {
            // Removes the first equal entry and reports whether one was found.
            return callbacks.remove(callback);
        }
    }

    /**
     * A null callback is ignored. With runOnceCondition, the callback is first invoked for the
     * current state, onForeground if foreground and onBackground otherwise, and it is stored only
     * if that call returns false. Duplicates are not checked, so a callback added twice is
     * notified twice.
     */
    public static void addCallback(AppStateCallback callback, boolean runOnceCondition) {
        boolean needCallback = true;
        if (callback != null) {
            if (runOnceCondition) {
                needCallback = foreground ? !callback.onForeground() : !callback.onBackground();
            }

            if (needCallback) {
                synchronized (callbacks) {
                    callbacks.add(callback);
                }
            }
        }
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static boolean isBackground() {
        return !foreground;
    }

    /**
     * 回调返回 true 时该回调会被移除
     */
    public interface AppStateCallback {
        boolean onBackground();

        boolean onForeground();
    }

    /**
     * Only logs ON_START and ON_STOP of the process lifecycle; the callbacks above are driven by
     * the activity counter, not by this observer.
     */
    public static class AppStateObserver implements LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            Logger.reportError("AppState", "foreground");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onStop() {
            Logger.reportError("AppState", "background");
        }
    }
}
