/*
 * Default listener that turns either timeout into a crash. It logs the task, plus the stack report
 * for a block, then throws a RuntimeException on the watcher's background thread. With a debugger
 * attached both callbacks do nothing, so pauses at breakpoints do not trigger it.
 */
package com.evsafen.threadmonitor;

import android.os.Debug;
import android.util.Log;

import java.util.List;

public class TimeoutMonitorListener extends MonitorListenerAdapter {

    @Override
    public void onTaskPosted(MonitorTask task) {
    }

    @Override
    public void onTaskStarted(MonitorTask task) {
    }

    @Override
    public void onTaskFinished(MonitorTask task) {
    }

    @Override
    public void onPostTimeout(List<MonitorTask> preTasks, MonitorTask task, String threadName, long timeout) {
        if (!Debug.isDebuggerConnected()) {
            Log.e(ThreadMonitor.TAG, "post timeout," + "curTask:" + task + "\npreTasks:" + preTasks);
            throw new RuntimeException(threadName + "post超时！");
        }
    }

    @Override
    public void onBlocked(MonitorTask task, Thread thread, long loopTimeOut, String tn, String trace) {
        if (!Debug.isDebuggerConnected()) {
            Log.e(ThreadMonitor.TAG, trace);
            Log.e(ThreadMonitor.TAG, "block task:" + task);
            throw new RuntimeException(tn + "loop超时！");
        }
    }
}
