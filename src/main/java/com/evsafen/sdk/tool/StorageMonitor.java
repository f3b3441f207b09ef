/*
 * Singleton that starts one timer thread logging the free and total internal storage.
 */
package com.evsafen.sdk.tool;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.StorageUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时记录内部存储剩余空间（每10分钟一次）。
 */
public class StorageMonitor {
    private static final String TAG = "StorageMonitor";
    private static final long PERIOD_MS = 10 * 60 * 1000;
    private static final StorageMonitor INSTANCE = new StorageMonitor();
    private Timer timer;

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void startMonitoring() {
        // Repeat calls are ignored, and the timer is never cancelled, so logging lasts for the
        // life of the process.
        if (timer != null) {
            return;
        }
        timer = new Timer(TAG);
        // A delay of 0 logs at once, then every 600000 ms; Timer runs the task on its own
        // non-daemon thread named after TAG.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.reportError(TAG, "data available: " + StorageUtils.getDataAvailableFormatted()
                        + ", total: " + StorageUtils.getDataTotalFormatted());
            }
        }, 0, PERIOD_MS);
    }
}
