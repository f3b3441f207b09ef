/*
 * Schedules a launch of a package's start activity after a delay, then stops itself.
 */
package com.evsafen.sdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 重启应用：在独立进程中运行，等待"Delayed"毫秒后启动"PackageName"的启动页，然后结束自己。
 */
public class KillSelfService extends Service {

    /**
     * Created with the service on the main thread, so the delayed launch runs on the main looper.
     */
    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, schedules nothing;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if (intent != null) {
            final String packageName = intent.getStringExtra("PackageName");
            long delayed = intent.getLongExtra("Delayed", 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
                    // With no launchable activity nothing starts, but the service still stops.
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launch);
                    }
                    stopSelf();
                }
            }, delayed);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
