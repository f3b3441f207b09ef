/*
 * Owns three message loops: the main looper and two HandlerThreads created when the singleton is
 * first built. It posts work to them at once, after a delay, or when a loop goes idle. With
 * tracingEnabled, each post records a trace name keyed by the runnable's toString. A Printer on
 * each looper then turns that runnable's dispatch and finish log lines into Trace sections.
 * tracingEnabled must be set before the first call that builds the singleton, because the printers
 * are attached only in the constructor. removeCallbacks cancels a runnable on all three loops at
 * once.
 */
package com.evsafen.standardwormpex.thread;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.os.Trace;
import android.util.Log;
import android.util.Printer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerfTrace {
    /**
     * Read by the constructor to decide whether to attach the printers, and on each post to decide
     * whether to record a name.
     */
    public static boolean tracingEnabled = false;

    /**
     * Does nothing unless tracingEnabled is already true. It calls Trace.setAppTracingAllowed
     * reflectively, and any failure is only printed.
     */
    public static void enableAppTracing() {
        if (tracingEnabled) {
            try {
                Class traceClass = Class.forName("android.os.Trace");
                Method enableTracing = traceClass.getDeclaredMethod("setAppTracingAllowed", boolean.class);
                enableTracing.invoke(null, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile PerfTrace instance = null;

    private static PerfTrace getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (PerfTrace.class) {
                if (instance != null) {
                    return instance;
                }
                instance = new PerfTrace();
                return instance;
            }
        }
    }

    /**
     * queue stays null when it could not be obtained, and postWhenIdle then declines that loop.
     */
    private class ThreadQueue {
        public Handler handler;
        public MessageQueue queue;
    }


    /**
     * Looper calls println before and after each message. Begin and end are paired through
     * pendingTraces, so only runnables posted with a recorded name produce sections.
     */
    private Printer tracePrinter = new Printer() {

        @Override
        public void println(String log) {
            if (log.startsWith(">>>>>")) {
                //>>>>> Dispatching to Handler (android.os.Handler) {b6c1afad} xxxxx
                int start = -1, end = -1;
                // start ends on the last space before the first colon, and end on that colon. For
                // ">>>>> Dispatching to Handler (android.os.Handler) {b6c1afad} Task@1a2b: 0" the
                // target is "Task@1a2b", the same string the post methods stored.
                for (int i = 0; i < log.length(); i++) {
                    char c = log.charAt(i);
                    if (c == ' ') {
                        start = i;
                    }
                    if (c == ':') {
                        end = i;
                        break;
                    }
                }
                // A line without a space or a colon is ignored.
                if (start < 0 || end < 0) return;
                String target = log.substring(start + 1, end);
                // get rather than remove, so the matching finish line can still find the entry.
                String traceName = pendingTraces.get(target);
                if (traceName != null) {
                    beginTrace(traceName);

                }
            } else {
                if (log.startsWith("<<<<<")) {
                    //<<<<< Finished to Handler (android.os.Handler) {c6a68104} xxxxx
                    int start = log.lastIndexOf(" ");
                    // The runnable's string is the last word of the finish line. remove clears the
                    // entry, so endTrace runs only when the entry existed, and a later run of the
                    // same runnable is traced only if its name is recorded again.
                    String target = log.substring(start + 1);
                    String traceName = pendingTraces.remove(target);
                    if (traceName != null) {
                        endTrace();
                    }
                }
            }
        }
    };


    /**
     * Keys are toString values, so two runnables with equal strings share one entry and the later
     * post replaces the earlier name. Concurrent because posts come from any thread while the
     * printers read on the loop threads.
     */
    private final Map<String, String> pendingTraces; // map from runnable object to trace name, which will be deleted after run or remove delay.
    /**
     * Lets removeCallbacks find the IdleHandler registered for a runnable.
     */
    private final Map<Runnable, MessageQueue.IdleHandler> idleHandlers; // map from runnable object to idle handler

    private final ThreadQueue mainThread = new ThreadQueue();
    private final ThreadQueue backgroundThread;
    private final ThreadQueue shadowThread;

    /**
     * The name is stored before posting so that the dispatch line can find it; a null name records
     * nothing.
     */
    public static void postToMain(Runnable runnable, String traceName) {
        if (tracingEnabled && traceName != null) {
            getInstance().pendingTraces.put(runnable.toString(), traceName);
        }
        getInstance().mainThread.handler.post(runnable);
    }

    /**
     * The delay goes straight to Handler.postDelayed; the name is recorded whenever tracing is on.
     */
    public static void postToMainDelayed(Runnable runnable, long delayMillis, String traceName) {
        if (tracingEnabled) {
            getInstance().pendingTraces.put(runnable.toString(), traceName);
        }
        getInstance().mainThread.handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Falls back to an immediate post when the main queue could not be obtained.
     */
    public static void postWhenMainIdle(Runnable runnable, String traceName) {
        if (!postWhenIdle(getInstance().mainThread, runnable, traceName)) {
            postToMain(runnable, traceName);
        }
    }

    public static void postToBackground(Runnable runnable, String traceName) {
        if (tracingEnabled && traceName != null) {
            getInstance().pendingTraces.put(runnable.toString(), traceName);
        }
        getInstance().backgroundThread.handler.post(runnable);
    }

    public static void postToBackgroundDelayed(Runnable runnable, long delayMillis, String traceName) {
        if (tracingEnabled) {
            getInstance().pendingTraces.put(runnable.toString(), traceName);
        }
        getInstance().backgroundThread.handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Same fallback as postWhenMainIdle, on RNXThread.
     */
    public static void postWhenBackgroundIdle(Runnable runnable, String traceName) {
        if (!postWhenIdle(getInstance().backgroundThread, runnable, traceName)) {
            postToBackground(runnable, traceName);
        }
    }

    public static void postToShadow(Runnable runnable, String traceName) {
        if (tracingEnabled && traceName != null) {
            getInstance().pendingTraces.put(runnable.toString(), traceName);
        }
        getInstance().shadowThread.handler.post(runnable);
    }

    public static void postToShadowDelayed(Runnable runnable, long delayMillis, String traceName) {
        if (tracingEnabled) {
            getInstance().pendingTraces.put(runnable.toString(), traceName);
        }
        getInstance().shadowThread.handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Same fallback as postWhenMainIdle, on ShadowThread.
     */
    public static void postWhenShadowIdle(Runnable runnable, String traceName) {
        if (!postWhenIdle(getInstance().shadowThread, runnable, traceName)) {
            postToShadow(runnable, traceName);
        }
    }

    /**
     * Trace sections need API 18. Below that both begin and end do nothing, which keeps them
     * balanced.
     */
    public static void beginTrace(String tag) {
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.beginSection(tag);
        }
    }

    public static void endTrace() {
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.endSection();
        }
    }

    public static Handler getMainHandler() {
        return getInstance().mainThread.handler;
    }

    public static Handler getBackgroundHandler() {
        return getInstance().backgroundThread.handler;
    }

    public static Handler getShadowHandler() {
        return getInstance().shadowThread.handler;
    }

    /**
     * Returns false when the loop's queue is null, so the caller can post normally instead. The
     * IdleHandler runs the runnable once, traced under the name plus "_idle". It then returns
     * false so the queue drops it, and deletes its idleHandlers entry.
     */
    private static boolean postWhenIdle(final ThreadQueue threadQueue, final Runnable runnable, final String traceName) {
        if (threadQueue.queue == null) {
            return false;
        }
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (traceName != null && tracingEnabled) {
                    beginTrace(traceName + "_idle");
                }
                runnable.run();
                if (traceName != null && tracingEnabled) {
                    endTrace();
                }
                getInstance().idleHandlers.remove(runnable);
                return false;
            }
        };
        threadQueue.queue.addIdleHandler(idleHandler);
        getInstance().idleHandlers.put(runnable, idleHandler);
        return true;
    }

    /**
     * The caller need not know which loop holds the runnable: every handler and every available
     * queue is cleared.
     */
    public static void removeCallbacks(Runnable runnable) {
        getInstance().mainThread.handler.removeCallbacks(runnable);
        getInstance().backgroundThread.handler.removeCallbacks(runnable);
        getInstance().shadowThread.handler.removeCallbacks(runnable);
        if (getInstance().mainThread.queue != null) {
            getInstance().mainThread.queue.removeIdleHandler(getInstance().idleHandlers.get(runnable));
        }
        if (getInstance().backgroundThread.queue != null) {
            getInstance().backgroundThread.queue.removeIdleHandler(getInstance().idleHandlers.get(runnable));
        }
        if (getInstance().shadowThread.queue != null) {
            getInstance().shadowThread.queue.removeIdleHandler(getInstance().idleHandlers.get(runnable));
        }
        // Drops the trace name, so a later dispatch line with the same string starts no section.
        getInstance().pendingTraces.remove(runnable.toString());
        getInstance().idleHandlers.remove(runnable);
    }

    /**
     * Each Looper is taken from a started HandlerThread, since getLooper waits until that thread
     * has prepared its looper. The printers and queues are set only after all three loopers exist.
     */
    private PerfTrace() {
        this.mainThread.handler = new Handler(Looper.getMainLooper());
        Looper mainThreadLooper = mainThread.handler.getLooper();
        this.backgroundThread = new ThreadQueue();
        // RNXThread runs at urgent-display priority, while ShadowThread below keeps the default
        // priority.
        HandlerThread backgroundThread = new HandlerThread("RNXThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        backgroundThread.start();
        this.backgroundThread.handler = new Handler(backgroundThread.getLooper());
        Looper backgroundThreadLooper = this.backgroundThread.handler.getLooper();
        this.shadowThread = new ThreadQueue();
        HandlerThread shadowThread = new HandlerThread("ShadowThread");
        shadowThread.start();
        this.shadowThread.handler = new Handler(shadowThread.getLooper());
        Looper shadowThreadLooper = this.shadowThread.handler.getLooper();
        this.pendingTraces = new ConcurrentHashMap<>();
        this.idleHandlers = new ConcurrentHashMap<>();
        // Printers are attached only if tracingEnabled is true at this moment; enabling it later
        // has no effect on them.
        if (tracingEnabled) {
            mainThreadLooper.setMessageLogging(this.tracePrinter);
            backgroundThreadLooper.setMessageLogging(this.tracePrinter);
            shadowThreadLooper.setMessageLogging(this.tracePrinter);
        }

        // Looper.getQueue exists from API 23 (M). Older versions read the mQueue field
        // reflectively instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.mainThread.queue = mainThreadLooper.getQueue();
            this.backgroundThread.queue = backgroundThreadLooper.getQueue();
            this.shadowThread.queue = shadowThreadLooper.getQueue();
        } else {
            // Looper.getQueue() is not available before API 23, read the field directly
            try {
                Class<Looper> clz = Looper.class;
                Field fields = clz.getDeclaredField("mQueue");
                fields.setAccessible(true);
                this.mainThread.queue = (MessageQueue) fields.get(mainThreadLooper);
                this.backgroundThread.queue = (MessageQueue) fields.get(backgroundThreadLooper);
                this.shadowThread.queue = (MessageQueue) fields.get(shadowThreadLooper);
            } catch (Exception e) {
                // If reflection fails the queues stay null, so each postWhen*Idle method falls
                // back to a regular post.
                Log.e("QUtil", e.getMessage());
            }
        }
    }

}
