/*
 * Handler whose monitoredPost wraps each task so the installed ThreadWatcher sees when it was
 * posted, started and finished. Without a watcher, which ThreadMonitor.install sets, it behaves
 * like plain post. Ordinary post and sendMessage calls are never tracked.
 */
package com.evsafen.threadmonitor;

import android.os.Handler;
import android.os.Looper;

public class MonitorHandler extends Handler {

    ThreadWatcher looperController;

    public MonitorHandler() {
    }

    public MonitorHandler(Callback callback) {
        super(callback);
    }

    public MonitorHandler(Looper looper) {
        super(looper);
    }

    public MonitorHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public void monitoredPost(final Runnable task) {
        if (looperController != null) {
            Runnable allInOne = new Runnable() {
                @Override
                public void run() {
                    if (looperController != null) {
                        // Inside the wrapper, this is allInOne itself, the same key onPost
                        // registered, so onTaskStart finds the pending task and cancels its post
                        // timer.
                        looperController.onTaskStart(this);
                    }
                    task.run();
                    if (looperController != null) {
                        looperController.onFinish();
                    }
                }
            };
            looperController.onPost(allInOne);
            post(allInOne);
        } else {
            post(task);
        }

    }
}
