/*
 * Callbacks a ThreadWatcher makes over each task's life, all while the watcher's lock is held.
 * onTaskPosted runs on the posting thread, and onTaskStarted and onTaskFinished run on the
 * monitored thread. The two timeout callbacks run on the watcher's background thread.
 */
package com.evsafen.threadmonitor;

import java.util.List;

public interface MonitorListener {

    /**
     * Post一个任务时调用，可以覆盖此方法对任务运行进行监控
     */

    void onTaskPosted(MonitorTask task);

    /**
     * 任务执行时调用，可以覆盖此方法对任务运行进行监控
     */
    void onTaskStarted(MonitorTask task);

    /**
     * @param task 执行完毕的任务
     *             任务执行完毕后调用，可以覆盖此方法对任务运行进行监控
     */
    void onTaskFinished(MonitorTask task);

    /**
     * 任务等待执行超时回调，可以覆盖此方法实现自定义的超时操作
     */
    void onPostTimeout(List<MonitorTask> pendingTask, MonitorTask task, String threadName, long timeout);

    /**
     * 执行超时回调，可以覆盖此方法实现自定义的超时操作
     */
    void onBlocked(MonitorTask task, Thread thread, long loopTimeOut, String tn, String stackTraceStr);
}
