/*
 * Supplies a session id that is replaced after the app spends more than five minutes in the
 * background. The lazily created singleton registers for app state changes. Going to the
 * background records the elapsed time; on return, a gap over five minutes generates a new id.
 * getSessionId creates the first id on demand.
 */
package com.evsafen.sdk.uelog;

import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.core.StringUtils;
import com.evsafen.sdk.utils.Md5Util;

public class SessionIdHolder {
    private static SessionIdHolder instance;
    private String sessionId;

    private long backgroundSince;

    private SessionIdHolder() {
        AppStateUtil.addCallback(new AppStateUtil.AppStateCallback() {
            @Override
            public boolean onBackground() {
                backgroundSince = SystemClock.elapsedRealtime();
                return false;
            }

            @Override
            public boolean onForeground() {
                if (backgroundSince != 0) {
                    // Example: background at 1 000 000 ms and foreground at 1 400 000 gives 400
                    // 000, which is over 300 000, so a new id is made. Resetting backgroundSince
                    // to 0 means a foreground callback with no background callback before it
                    // changes nothing.
                    Long duration = SystemClock.elapsedRealtime() - backgroundSince;
                    // 在后台超过5分钟则重新生成 session
                    if (duration > 1000 * 60 * 5) {
                        sessionId = generateSessionId();
                    }
                    backgroundSince = 0;
                }
                return false;
            }
        }, true);

    }

    public static SessionIdHolder getInstance() {
        if (instance == null) {
            synchronized (SessionIdHolder.class) {
                if (instance == null) {
                    instance = new SessionIdHolder();
                }
            }
        }
        return instance;
    }

    private String generateSessionId() {
        // The id is the MD5 hex of the thread CPU time plus ten random alphanumeric characters.
        // The random suffix keeps ids apart even when the time value repeats.
        String timeStamp = String.valueOf(SystemClock.currentThreadTimeMillis());
        String signature = timeStamp + StringUtils.randomAlphanumeric(10);
        return Md5Util.md5Hex(signature);
    }

    public String getSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = generateSessionId();
            Logger.error("session", sessionId);
        }
        return sessionId;
    }
}
