/*
 * Keeps one app-wide session id and starts a new one when the app comes back after more than five
 * minutes with no started activity. Lifecycle callbacks count started activities, record the time
 * the count falls to zero, and check the gap on the next start. getSession creates the id lazily,
 * so it works even before any rollover.
 */
package com.evsafen.sdk.uelog;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.sdk.core.StringUtils;
import com.evsafen.sdk.utils.Md5Util;

public class SessionManager {
    private static SessionManager sInstance;

    /**
     * Shared by all callers; stays empty until getSession or a rollover fills it.
     */
    private static String sSession;

    /**
     * Zero means no pending background period, so the first start after launch never triggers a
     * rollover.
     */
    private long mBackgroundTime;
    private int mStartedCount;
    private SessionManager(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: the last stop is at 1,000,000 ms and the next start at 1,400,000 ms;
                // the gap of 400,000 is above 300,000, so a new session is made.
                if (mBackgroundTime != 0 && SystemClock.elapsedRealtime() - mBackgroundTime > 5 * 60 * 1000) {
                    generateSession();
                }
                // Cleared so later activity switches are not measured against an old background
                // time.
                mBackgroundTime = 0;
                mStartedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Records the time only when no started activity remains, so switching between
                // activities does not set it.
                if (mStartedCount > 0) {
                    // Keeps the count from going below zero when stops outnumber counted starts.
                    mStartedCount--;
                }
                if (mStartedCount == 0) {
                    mBackgroundTime = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * The application argument is used only on the first call; callbacks register once, so starts
     * are not counted twice.
     */
    public static SessionManager getInstance(Application application) {
        if (sInstance == null) {
            synchronized (SessionManager.class) {
                if (sInstance == null) {
                    sInstance = new SessionManager(application);
                }
            }
        }
        return sInstance;
    }

    private static void generateSession() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(ServerTimeHolder.getServerTime2()));
        sb.append(StringUtils.randomAlphanumeric(10));
        // The gid is added only when cached, so ids made before it is known hash the time and
        // random part alone.
        if (!TextUtils.isEmpty(GidHelper.getCachedGid())){
            sb.append(GidHelper.getCachedGid());
        }
        sSession = Md5Util.md5Hex(sb.toString());
        Log.e("session",sSession);
    }

    public static String getSession() {
        if (TextUtils.isEmpty(sSession)) {
            generateSession();
        }
        return sSession;
    }
}
