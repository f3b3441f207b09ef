/*
 * Implements every MonitorListener callback as an empty method, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package com.evsafen.threadmonitor;

import java.util.List;

public abstract class MonitorListenerAdapter implements MonitorListener {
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

    }

    @Override
    public void onBlocked(MonitorTask task, Thread thread, long loopTimeout, String threadName, String trace) {

    }
}
