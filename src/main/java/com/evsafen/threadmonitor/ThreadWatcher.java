/*
 * Times tasks on one thread against two limits: how long a posted task waits before starting, and
 * how long a started task runs. Each onPost or onTaskStart schedules a timeout runnable on one
 * background handler thread shared by all watchers. onTaskStart cancels the post timer and
 * onFinish cancels the loop timer, so a runnable that still fires means its limit was crossed.
 * Every entry point and timeout runnable synchronises on the watcher, and listener callbacks run
 * inside that lock. Calls must pair start then finish for one task at a time, since currentTask
 * holds only one.
 */
package com.evsafen.threadmonitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

class ThreadWatcher {
    /**
     * Created and started once at class load; the timeouts of every watcher run on this one
     * background thread.
     */
    private static Handler handler;

    static {
        HandlerThread thread = new HandlerThread("Thread-ThreadMonitor", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Posted but not yet started tasks, keyed by the posted object so onTaskStart can find them.
     */
    private Map<Object, MonitorTask> pendingTasks = new HashMap<>();
    /**
     * Started tasks in start order, filled only when keepHistory is set and trimmed after each
     * finish.
     */
    private LinkedList<MonitorTask> recentTasks = new LinkedList<>();

    private final String threadName;
    private final Thread thread;

    private static final String NEWLINE = "\r\n";

    private final MonitorListener listener;
    private final long postTimeout;
    private final long loopTimeout;

    private MonitorTask currentTask;
    private boolean keepHistory;
    private final boolean throwOnError;

    ThreadWatcher(String threadName, Thread mainThread, long postTimeout, long loopTimeout, boolean keepHistory, MonitorListener listener, boolean throwOnError) {
        this.threadName = threadName;
        thread = mainThread;
        this.keepHistory = keepHistory;
        this.throwOnError = throwOnError;
        this.listener = listener;
        this.postTimeout = postTimeout;
        this.loopTimeout = loopTimeout;
    }

    synchronized void onPost(Object obj) {
        final MonitorTask task = new MonitorTask();
        // Posting the same object again replaces its pending task and cancels the older timer, so
        // only the newest post is timed.
        MonitorTask previous = pendingTasks.put(obj, task);
        if (previous != null && previous.timeoutTask != null) {
            handler.removeCallbacks(previous.timeoutTask);
        }
        task.postTime = System.currentTimeMillis();


        task.timeoutTask = new Runnable() {
            @Override
            public void run() {
                synchronized (ThreadWatcher.this) {
                    // Still not started after postTimeout, so the time is recorded and reported.
                    // The list passed is a copy of recentTasks, the started history, not of the
                    // pending map.
                    if (task.loopStartTime == -1) {
                        task.postBlockTime = System.currentTimeMillis();
                        ArrayList<MonitorTask> pendingTasks = new ArrayList<>(recentTasks);
                        if (listener != null) {
                            listener.onPostTimeout(pendingTasks, task, threadName, postTimeout);
                        }
                    }
                }
            }
        };
        handler.postDelayed(task.timeoutTask, postTimeout);
        if (listener != null) {
            listener.onTaskPosted(task);
        }
    }

    void onDispatch() {
        onTaskStart(null);
    }

    synchronized void onTaskStart(Object obj) {
        MonitorTask task = null;

        if (obj != null) {
            // A null key, as from the Looper printer, or an unknown key gives a fresh task whose
            // postTime stays -1.
            task = pendingTasks.remove(obj);
        }

        if (task == null) {
            task = new MonitorTask();
        }

        if (keepHistory) {
            recentTasks.add(task);
        }

        task.loopStartTime = System.currentTimeMillis();
        currentTask = task;

        if (task.timeoutTask != null) {
            handler.removeCallbacks(task.timeoutTask);
        }

        final MonitorTask current = task;
        task.timeoutTask = new Runnable() {
            @Override
            public void run() {
                synchronized (ThreadWatcher.this) {
                    if (current.loopEndTime == -1) {
                        current.loopBlockTime = System.currentTimeMillis();
                        StringBuilder builder = new StringBuilder();
                        builder.append("Blocked Thread:").append(threadName).append(NEWLINE);
                        builder.append("TimeOut:").append(loopTimeout).append("ms").append(NEWLINE);
                        builder.append("Thread Priority:").append(thread.getPriority()).append(NEWLINE);
                        builder.append("Thread State:").append(thread.getState()).append(NEWLINE);

                        builder.append("StackTrace:");
                        StringBuilder traceInfoBuilder = new StringBuilder();
                        try {
                            // Reads the monitored thread's stack while it is still stuck. If
                            // access is denied, the trace is left empty.
                            StackTraceElement[] traceElements = thread.getStackTrace();
                            if (traceElements.length > 0) {
                                for (StackTraceElement traceElement : traceElements) {
                                    traceInfoBuilder.append(traceElement.toString()).append(NEWLINE);
                                }
                            } else {
                                traceInfoBuilder.append("no stacktrace");
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            Log.d(ThreadMonitor.TAG, "getStackTrace has exception:" + e.getMessage());
                        }
                        builder.append(traceInfoBuilder);
                        Log.d(ThreadMonitor.TAG, builder.toString());
                        if (listener != null) {
                            listener.onBlocked(current, thread, loopTimeout, threadName, builder.toString());
                        }

                    }
                }
            }
        };

        handler.postDelayed(task.timeoutTask, loopTimeout);

        if (listener != null) {
            listener.onTaskStarted(task);
        }
    }

    synchronized void onFinish() {
        if (currentTask == null) {
            // A finish with no started task, such as a finish line seen before any dispatch, is
            // reported instead of recorded.
            MonitorLog.log("在调用loopEnd之前必须调用loopStart，检查是否为Looper打印日志逻辑变化",throwOnError);
        } else {
            currentTask.loopEndTime = System.currentTimeMillis();
            handler.removeCallbacks(currentTask.timeoutTask);
            currentTask.timeoutTask = null;
            if (listener != null) {
                listener.onTaskFinished(currentTask);
            }
            if (keepHistory) {
                trimHistory(currentTask.loopEndTime);
            }
            currentTask = null;
        }
    }

    private void trimHistory(long curTime) {
        Iterator<MonitorTask> recentTasksIt = recentTasks.iterator();
        while (recentTasksIt.hasNext()) {
            long postTime = recentTasksIt.next().postTime;
            // Drops the oldest entries while they were posted more than 1.25 times postTimeout
            // before curTime, or while the list holds over 1000 entries, stopping at the first one
            // kept. With postTimeout 5000 the limit is 6250 ms, so a task posted at 0 is dropped
            // at a finish at 7000. A task with postTime -1 is always dropped.
            if (curTime - postTime > 1.25 * postTimeout || recentTasks.size() > 1000) {
                recentTasksIt.remove();
            } else {
                break;
            }
        }
    }

}
