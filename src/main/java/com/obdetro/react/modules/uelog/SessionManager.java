/*
 * Provides a session id that is an MD5 of the server time, ten random characters and the cached
 * device id when one is known. It is made lazily on first request. It is remade when the React
 * host resumes after more than five minutes in the background.
 */
package com.obdetro.react.modules.uelog;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.obdetro.react.utils.MD5Util;
import com.obdetro.react.utils.StringUtils;

public class SessionManager implements LifecycleEventListener {

    private static SessionManager sInstance;
    private static String sSession;
    /**
     * Elapsed-realtime of the last pause; 0 means no pause since the last resume.
     */
    private long mBackgroundTime;

    private SessionManager() {

    }

    public static SessionManager getInstance() {
        if (sInstance == null) {
            synchronized (SessionManager.class) {
                if (sInstance == null) {
                    sInstance = new SessionManager();
                }
            }
        }
        return sInstance;
    }

    private static void generateSession() {
        StringBuilder sessionBuilder = new StringBuilder();
        sessionBuilder.append(String.valueOf(ServerTimeHolder.getServerTime()));
        sessionBuilder.append(StringUtils.randomString(10));
        // getLocalGid reads only the in-memory cache, so the id is left out until it has been
        // loaded or saved.
        if (!TextUtils.isEmpty(GidHelper.getLocalGid())) {
            sessionBuilder.append(GidHelper.getLocalGid());
        }
        sSession = MD5Util.MD5(sessionBuilder.toString());
        Log.e("session", SessionManager.sSession);
    }

    public static String getSession() {
        if (TextUtils.isEmpty(sSession)) {
            generateSession();
        }
        return sSession;
    }

    @Override
    public void onHostResume() {
        if (mBackgroundTime != 0) {
            // Example: paused at 100000 ms and resumed at 450000 ms gives 350000, above 300000, so
            // a new session starts.
            long pastTime = SystemClock.elapsedRealtime() - mBackgroundTime;
            // 5分钟
            if (pastTime > 5 * 60 * 1000) {
                generateSession();
            }
        }
        // Reset so a resume without a prior pause does not compare against a stale time.
        mBackgroundTime = 0;
    }

    @Override
    public void onHostPause() {
        mBackgroundTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onHostDestroy() {

    }
}
