/*
 * Estimates the current server time from a server timestamp paired with the elapsed-since-boot
 * reading taken at that moment. recordServerTime sets the in-memory serverTime and bootTime only
 * while the app is in the foreground, and resetServerTime zeroes them. Each recordServerTime call
 * also stores the boot reading, the server-minus-boot offset and the wall-clock power-on instant
 * in default shared preferences. When the class loads, restoreFromPrefs reuses the stored offset
 * only if the power-on instant still matches, and clears the record otherwise. getServerTime2 uses
 * the in-memory pair first, then the restored offset if boot time is marked dependable, then the
 * device clock.
 */
package com.evsafen.sdk.uelog;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.SharedPreferencesUtil;

/**
 * 从 server 端获取当前时间戳来管理服务时间
 */

public class ServerTimeHolder {
    private static final String logTag = "ServerTimeHolder";
    private static final String preBootTimeKey = "pre_boot_time";
    private static final String prePowerOnTimeKey = "pre_power_on_time";
    private static final String diffTimeKey = "diff_time";
    private static final String bootTimeDependableKey = "is_boot_time_dependable";

    /**
     * serverTime and bootTime are read and written together under lock. Zero in either means there
     * is no live sample.
     */
    private static long serverTime;
    private static long bootTime;
    private static long diffTime;
    /**
     * Only restoreFromPrefs sets this, and nothing shown clears it, so it holds for the life of
     * the process.
     */
    private static volatile boolean hasLastServerTime = false;
    private static final Object lock = new Object();

    static {
        // This runs on first use of the class, so diffTime and hasLastServerTime are settled
        // before any getter reads them.
        restoreFromPrefs();
    }

    public static void recordServerTime(long astServerTime, long astBootTime) {
        boolean isForeground = AppStateUtil.isForeground();
        // In the background the in-memory pair is left alone, but the preferences below are still
        // written so a later launch can restore the offset.
        if (isForeground) {
            Logger.debug(logTag, "Init ServerTime: the app is on Foreground and update the servertime");
            synchronized (lock) {
                ServerTimeHolder.serverTime = astServerTime;
                ServerTimeHolder.bootTime = astBootTime;
            }
        }

        // 记录 最后时间、最后开机时间
        long clientTime = System.currentTimeMillis();
        long nowBootTime = SystemClock.elapsedRealtime();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationUtil.getApplication());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(preBootTimeKey, astBootTime);
        // Example: server time 1 000 000 taken at boot reading 400 000 stores an offset of 600
        // 000. A later boot reading of 450 000 then maps to 1 050 000.
        editor.putLong(diffTimeKey, astServerTime - astBootTime);
        // Wall clock minus elapsed time gives the wall-clock moment the device booted. This stays
        // nearly constant until a reboot or a clock change, which is what restoreFromPrefs
        // compares against.
        editor.putLong(prePowerOnTimeKey, clientTime - nowBootTime);
        editor.apply();

        Logger.debug(logTag, "Init ServerTime: " + SharedPreferencesUtil.getDefaultLong(diffTimeKey, 0L));
        Logger.info(logTag, "Success record serverTime:" + astServerTime
                + ", bootTime:" + astBootTime
                + ", diffTime:" + (astServerTime - astBootTime)
                + ", powerOnTime:" + (clientTime - astBootTime));
    }

    public static long getServerTime2() {
        // The flag reads true when it was never stored. ServerTimeRequester sets it to false.
        boolean bootTimeDependable = SharedPreferencesUtil.getDefaultBoolean(bootTimeDependableKey, true);
        Logger.debug(logTag, "getServerTime() bootTimeDependable is " + bootTimeDependable);
        synchronized (lock) {
            long time;
            // Both values must be non-zero. resetServerTime zeroes both, which sends later calls
            // to the fallbacks.
            if (serverTime != 0 && bootTime != 0) {
                Logger.debug(logTag, "getServerTime() use serverTime");
                time = computeServerTime(SystemClock.elapsedRealtime());
            } else if (hasLastServerTime && bootTimeDependable) {
                Logger.debug(logTag, ":getServerTime() use lastServerTime and bootTime is Dependable");
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // This uses the same formula as computeServerTime, with the stored offset standing
                // in for serverTime minus bootTime.
                time = diffTime + elapsedRealtime;
            } else {
                Logger.debug(logTag, ":getServerTime() use clientTime");
                time = System.currentTimeMillis();
            }
            return time;
        }
    }

    /**
     * 从私有目录器上一次的开机时间和 diffTime
     * 在鉴定上次开机时间是否超过 1 秒的误差
     * 如果超过 则代表这次开机已经发生改变
     * 否则可以正确使用 上一次 打开时间和 diffTime (diffTime = astServerTime - astBootTime)
     */
    private static void restoreFromPrefs() {
        final StringBuilder sb = new StringBuilder();
        long preBootTime = SharedPreferencesUtil.getDefaultLong(preBootTimeKey, 0);
        long prePowerOnTime = SharedPreferencesUtil.getDefaultLong(prePowerOnTimeKey, 0);
        diffTime = SharedPreferencesUtil.getDefaultLong(diffTimeKey, 0);
        // If any stored value is zero, hasLastServerTime stays false, so getServerTime2 never uses
        // diffTime even when it is non-zero.
        if (preBootTime != 0 && prePowerOnTime != 0 && diffTime != 0) {
            long nowClientTime = System.currentTimeMillis();
            long nowBootTime = SystemClock.elapsedRealtime();
            long nowPowerOnTime = nowClientTime - nowBootTime;
            long diffBootTime = nowPowerOnTime - prePowerOnTime;
            //两次计算力的开机时间差在1s以内
            if (!(Math.abs(diffBootTime) > 1000) && nowBootTime > preBootTime) {
                Logger.debug("dev", ":getServerTime() success use LastServerTime");
                hasLastServerTime = true;

                // The stored power-on time is refreshed to the current value, so the next launch
                // compares against this launch rather than an older one.
                SharedPreferencesUtil.putDefaultLong(prePowerOnTimeKey, nowClientTime - nowBootTime);
                sb.append("The phone hasn't reboot before.");
            } else {
                // All three values are cleared both in preferences and in memory, so neither this
                // launch nor a later one reuses the record. The record returns only after the next
                // recordServerTime.
                SharedPreferencesUtil.putDefaultLong(preBootTimeKey, 0);
                SharedPreferencesUtil.putDefaultLong(diffTimeKey, 0);
                SharedPreferencesUtil.putDefaultLong(prePowerOnTimeKey, 0);

                prePowerOnTime = 0;
                preBootTime = 0;
                diffTime = 0;

                Logger.debug(logTag, ": PRE_POWER_ON is true and reset servertime");
                sb.append("The phone has reboot before.");
            }

            sb.append("Init serverTime use ");
            if (hasLastServerTime) {
                sb.append("lastServerTime.");
            } else {
                sb.append("clientTime.");
            }
            sb.append(" ClientTime=").append(System.currentTimeMillis())
                    .append(" BootTime=").append(nowBootTime)
                    .append(" PowerOnTime=").append(nowPowerOnTime)
                    .append(" diffBootTime=").append(nowPowerOnTime - prePowerOnTime);
        } else {
            sb.append("clientTime.");
        }
        sb.append(" PreBootTime=").append(preBootTime)
                .append(" PrePowerOnTime=").append(prePowerOnTime)
                .append(" DiffTime=").append(diffTime);

        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(logTag, sb.toString());
            }
        });
    }

    public static long getServerTimeOrZero() {
        synchronized (lock) {
            if (serverTime != 0 && bootTime != 0) {
                return computeServerTime(SystemClock.elapsedRealtime());
            } else {
                // Unlike getServerTime2, this returns 0 instead of falling back, so callers can
                // tell that no live sample exists.
                return 0;
            }
        }
    }

    private static long computeServerTime(long elapsedRealtime) {
        return serverTime + elapsedRealtime - bootTime;
    }

    public static void resetServerTime() {
        synchronized (lock) {
            // ServerTimeRequester calls this when the app goes to the background, so
            // getServerTime2 uses its fallbacks until a new response is recorded.
            ServerTimeHolder.serverTime = ServerTimeHolder.bootTime = 0;
        }
    }
}
