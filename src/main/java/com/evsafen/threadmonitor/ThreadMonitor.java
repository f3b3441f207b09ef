/*
 * Installs a ThreadWatcher on a thread in one of two ways. The Looper variant sets a
 * message-logging printer, so every message the looper dispatches is timed against the loop
 * timeout. Nothing reaches onPost on that path, so post timeouts never fire. The handler variant
 * attaches the watcher to a MonitorHandler, so only monitoredPost tasks are tracked, against both
 * timeouts, with history kept.
 */
package com.evsafen.threadmonitor;

import android.os.Looper;

public final class ThreadMonitor {
    public static final String TAG = "ThreadMonitor";

    public static void install(Looper looper,MonitorConfig cfg) {
        cfg.bindDefaults(looper.getThread());

        ThreadWatcher watcher = new ThreadWatcher(cfg.name,
                looper.getThread(),
                cfg.postTimeout,
                cfg.loopTimeout,
                false,
                cfg.listener,
                cfg.throwOnError);

        looper.setMessageLogging(new LooperMessageLogger(watcher,cfg.throwOnError));


    }

    public static void install(MonitorHandler handler,MonitorConfig cfg) {

        // bindDefaults is not applied here, so the name and listener stay as configured and may be
        // null. ThreadWatcher skips callbacks when the listener is null.
        ThreadWatcher watcher = new ThreadWatcher(cfg.name,
                handler.getLooper().getThread(),
                cfg.postTimeout,
                cfg.loopTimeout,
                true,
                cfg.listener,
                cfg.throwOnError);

        handler.looperController = watcher;
    }

    public static class MonitorConfig {
        String name;
        /**
         * Both timeouts are in milliseconds and default to five seconds.
         */
        long postTimeout = 5000;
        long loopTimeout = 5000;
        MonitorListener listener;
        boolean throwOnError = false;


        public MonitorConfig setName(String name) {
            this.name = name;
            return this;
        }

        public MonitorConfig setPostTimeout(long time) {
            postTimeout = time;
            return this;
        }


        public MonitorConfig setLoopTimeout(long time) {
            loopTimeout = time;
            return this;
        }

        public MonitorConfig setListener(MonitorListener l) {
            listener = l;
            return this;
        }

        public MonitorConfig setThrowOnError(boolean throwException) {
            throwOnError = throwException;
            return this;
        }

        public String getName() {
            return name;
        }

        public long getPostTimeout() {
            return postTimeout;
        }

        public long getLoopTimeout() {
            return loopTimeout;
        }

        public MonitorListener getListener() {
            return listener;
        }

        public boolean getThrowOnError() {
            return throwOnError;
        }

        /**
         * Fills a missing name from the thread, and a missing listener with
         * TimeoutMonitorListener, which throws on any timeout unless a debugger is attached.
         */
        void bindDefaults(Thread targetThread) {
            if (name == null) {
                name = targetThread.getName();
            }
            if (listener == null) {
                listener = new TimeoutMonitorListener();
            }
        }
    }
}
