/*
 * Keeps a cookie timestamp in seconds, rounded forward to the next 05:00 UTC, both in memory and
 * in default SharedPreferences under the TAG key. synchCookieTime computes and stores a new value;
 * getLastUseCookieTime returns the in-memory value and loads the stored one when memory still
 * holds 0. Both run under the same lock.
 */
package com.facebook.react.common;

import android.util.Log;

import com.evsafen.sdk.utils.SharedPreferencesUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * cookie check
 */

public class CookieMonitorManager {

    private static final CookieMonitorManager ourInstance = new CookieMonitorManager();

    private static final String TAG = "CookieMonitorManager";
    /**
     * 如果获取不到每日Clock的时间
     */
    private static final int DEFAULT_CLOCK = 5;
    /**
     * 86400 seconds
     */
    private static final int DAY_SECOND = 24 * 3600;
    private long mLastUseCookieTime;
    private final byte[] lock = new byte[0];
    /**
     * 是否从SP中获取了时间
     */
    private AtomicBoolean mGetTimeFromSP = new AtomicBoolean(false);

    public static CookieMonitorManager getInstance() {
        return ourInstance;
    }

    private CookieMonitorManager() {
    }


    public void synchCookieTime() {
        Log.d(TAG, "synchCookieTime");
        synchronized (lock) {
            mLastUseCookieTime = completePostClockTime();
            SharedPreferencesUtil.putDefaultLong(TAG, mLastUseCookieTime);
        }
    }

    public long getLastUseCookieTime() {
        synchronized (lock) {
            if (mLastUseCookieTime > 0) {
                return mLastUseCookieTime;
            }
            if (mLastUseCookieTime == 0) {
                if (mGetTimeFromSP.compareAndSet(false, true)) {
                    // get from sp
                    mLastUseCookieTime = SharedPreferencesUtil.getDefaultLong(TAG, 0L);
                }
            }
            return mLastUseCookieTime;
        }
    }


    /**
     * 秒级时间戳
     */
    private long completePostClockTime() {
        long now = System.currentTimeMillis() / 1000;
        long completeNow;
        // Floors to the UTC day start and adds DEFAULT_CLOCK hours; at 10:00 UTC this gives 05:00
        // the same day, which is earlier, so a day is added to reach 05:00 the next day, while at
        // 03:00 the result stands.
        completeNow = ((int) (now / DAY_SECOND)) * DAY_SECOND + DEFAULT_CLOCK * 3600;
        // 如果获取到的整点时间小于当前时间，则表示执行时间已经到了之后的那个整点，则需要钱移一天
        if (completeNow < now) {
            completeNow += DAY_SECOND;
        }
        return completeNow;
    }

}
