/*
 * Printer installed on a Looper that turns the dispatch and finish lines the Looper prints around
 * each message into ThreadWatcher start and finish calls. Any empty or unrecognised line is
 * reported through MonitorLog, which throws or logs depending on throwOnError.
 */
package com.evsafen.threadmonitor;

import android.text.TextUtils;
import android.util.Printer;

public class LooperMessageLogger implements Printer {
    private static final String DISPATCH_PREFIX = ">>>>> Dispatching to ";
    private static final String FINISH_PREFIX = "<<<<< Finished to ";
    private ThreadWatcher watcher;
    private boolean throwOnError;


    LooperMessageLogger(ThreadWatcher watcher,boolean throwOnError) {
        this.watcher = watcher;
        this.throwOnError = throwOnError;
    }

    @Override
    public void println(String looperLog) {
        if (TextUtils.isEmpty(looperLog)) {
            MonitorLog.log("looperLog为空，确认android.os.Looper的实现是否已替换?",throwOnError);
        } else if (looperLog.startsWith(DISPATCH_PREFIX)) {
            // onDispatch passes no key, so each message gets a fresh task with no post time.
            watcher.onDispatch();
        } else if (looperLog.startsWith(FINISH_PREFIX)) {
            watcher.onFinish();
        } else {
            MonitorLog.log("looperLog产生了未知的log，确认android.os.Looper的实现是否已替换?",throwOnError);
        }
    }

}
