/*
 * Watches one path for CLOSE_WRITE events. When a write to the file finishes, it reloads the
 * sub-process info map through UncaughtExceptionManager and pushes each key/value pair into
 * GlobalEnv as an override. The application is kept so the reload can be called with it.
 */
package com.evsafen.sdk.errors.util;

import android.app.Application;
import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.UncaughtExceptionManager;

import java.util.Map;

public class ParamFileObserver extends FileObserver {
    private static final String TAG = "ParamFileObserver";
    private Application application;

    public ParamFileObserver(String path, Application application) {
        super(path, FileObserver.CLOSE_WRITE);
        this.application = application;
    }

    @Override
    public void onEvent(final int event, @Nullable final String path) {
        // Every event is logged, including ones other than CLOSE_WRITE.
        Log.d(TAG, "path:" + path + " event:" + event);
        // Each event gets its own new thread, so onEvent returns at once. Two writes close
        // together can apply their overrides concurrently and in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (event == FileObserver.CLOSE_WRITE) {
                    Map<String, String> subProgressInfo = UncaughtExceptionManager.readSubProgressInfo(application);

                    for (Map.Entry<String, String> entry : subProgressInfo.entrySet()) {
                        GlobalEnv.overrideEnvironment(entry.getKey(), entry.getValue());
                    }
                }
            }
        }).start();
    }
}
