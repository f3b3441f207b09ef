/*
 * Periodically rescans the crash log directory and hands every file found there to
 * CrashSendService for upload. The shared instance keeps the application and the current Timer,
 * and run reads the application that start stored. Calling start again cancels the previous timer
 * before creating a new one, so one schedule is active at a time.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.util.Log;

import com.evsafen.sdk.errors.util.CrashFileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CrashDirChecker extends TimerTask {
    private static final String TAG = "CrashDirChecker";
    private static final CrashDirChecker INSTANCE = new CrashDirChecker();
    private Timer timer;
    private Application app;

    public static CrashDirChecker getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        Log.d(TAG, "定时检查崩溃逻辑");
        File logDir = CrashFileUtils.getLogDir(app);
        // File.list returns null when the directory is missing or cannot be read; nothing is sent
        // in that case.
        String[] crashList = logDir.list();
        if (crashList == null) {
            return;
        }

        for (String s : crashList) {
            CrashSendService.sendFileToService(app, logDir.getAbsolutePath() + "/" + s);
        }
    }

    /**
     * Each start schedules a fresh task, since a cancelled Timer's task cannot be scheduled again.
     */
    public void start(Application application) {
        app = application;
        stop();
        timer = new Timer("CrashDirChecker");
        // The first scan runs 1 s after start, then every 100 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CrashDirChecker.this.run();
            }
        }, 1000, 100000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
