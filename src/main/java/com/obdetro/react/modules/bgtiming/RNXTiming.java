/*
 * Runs JavaScript timers from native code by posting delayed work to the main-thread handler.
 * createTimer stores a TimerEntry in a priority queue ordered by fire time and in a per-executor
 * id map, then posts delayRunable for the computed delay. That runnable hops to the native-modules
 * queue thread and runs doFrame, which drains every due entry, batches their ids per executor and
 * calls JSTimersExecution.callTimers once per executor. deleteTimer and onExecutorDestroyed remove
 * entries from the queue and the id maps, and onCatalystInstanceDestroy removes pending posts of
 * delayRunable.
 */
package com.obdetro.react.modules.bgtiming;

import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ExecutorToken;
import com.facebook.react.bridge.OnExecutorUnregisteredListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.common.SystemClock;
import com.facebook.react.modules.core.JSTimersExecution;
import com.evsafen.sdk.utils.MainThreadHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class RNXTiming extends ReactContextBaseJavaModule implements OnExecutorUnregisteredListener {

    /**
     * A min-heap on fireTime, so peek() returns the next timer due.
     */
    private final PriorityQueue<TimerEntry> mTimers;
    /**
     * Per-executor map from timer id to entry; deleteTimer uses it to find an entry, and
     * onExecutorDestroyed uses it to drop all of an executor's timers.
     */
    private final HashMap<ExecutorToken, SparseArray<TimerEntry>> mTimerIdsToTimers;
    /**
     * Scratch batches that doFrame fills and clears within a single call.
     */
    private final HashMap<ExecutorToken, WritableArray> mTimersToCall = new HashMap();

    /**
     * One instance is posted for every timer. An extra run of doFrame only fires entries that are
     * already due.
     */
    private Runnable delayRunable = new Runnable() {
        @Override
        public void run() {
            getReactApplicationContext().runOnNativeModulesQueueThread(doRun);
        }
    };

    private Runnable doRun = new Runnable() {
        @Override
        public void run() {
            doFrame(SystemClock.currentTimeMillis());
        }
    };

    public RNXTiming(ReactApplicationContext reactContext) {
        super(reactContext);

        mTimers = new PriorityQueue<>(
                11,
                new Comparator<TimerEntry>() {
                    @Override
                    public int compare(TimerEntry lhs, TimerEntry rhs) {
                        // Compares by the sign of the long difference instead of casting it to
                        // int, which could overflow for gaps beyond the int range.
                        long diff = lhs.fireTime - rhs.fireTime;
                        if (diff == 0) {
                            return 0;
                        } else {
                            return diff < 0 ? -1 : 1;
                        }
                    }
                });

        mTimerIdsToTimers = new HashMap<>();
    }
    @Override
    public String getName() {
        return "RNXTiming";
    }

    private void doFrame(long frameTimeNanos) {
        // Holds wall-clock milliseconds from doRun, in the same units as fireTime.
        long frameTimeMillis = frameTimeNanos;

        List<TimerEntry> rescheduled = new ArrayList<>();
        // Polls every entry due at or before now. For example, with now at 150, entries due at 100
        // and 150 both fire, and one due at 151 waits for a later post.
        while (!mTimers.isEmpty() && mTimers.peek().fireTime <= frameTimeMillis) {

            TimerEntry timer = mTimers.poll();
            WritableArray timersToCall = mTimersToCall.get(timer.executorToken);
            if (timersToCall == null) {
                timersToCall = Arguments.createArray();
                mTimersToCall.put(timer.executorToken, timersToCall);
            }

            timersToCall.pushInt(timer.timerId);

            // Repeating entries are set aside and re-added after the loop, so an entry with
            // interval 0 cannot be polled again in the same pass and loop forever. Each gets its
            // own delayed post for its next run.
            if (timer.repeat) {
                timer.fireTime = frameTimeMillis + timer.interval;
                rescheduled.add(timer);
                MainThreadHandler.getMainHandler().postDelayed(delayRunable,timer.interval);
            } else {
                // A one-shot entry is also dropped from the id map, so a later deleteTimer finds
                // nothing.
                SparseArray<TimerEntry> timers = mTimerIdsToTimers.get(timer.executorToken);
                if (timers != null) {
                    timers.remove(timer.timerId);
                }
            }
        }
        mTimers.addAll(rescheduled);
        // Makes one callTimers call per executor, carrying all of that executor's due ids in
        // firing order.
        for (Map.Entry<ExecutorToken, WritableArray> entry : mTimersToCall.entrySet()) {
            getReactApplicationContext().getJSModule(entry.getKey(), JSTimersExecution.class)
                    .callTimers(entry.getValue());
        }
        mTimersToCall.clear();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        MainThreadHandler.getMainHandler().removeCallbacks(delayRunable);

    }

    @Override
    public boolean supportsWebWorkers() {
        return true;
    }

    @Override
    public void onExecutorDestroyed(ExecutorToken executorToken) {
        // Drops the executor's id map, then removes each of its entries from the queue.
        SparseArray<TimerEntry> timers = mTimerIdsToTimers.remove(executorToken);
        if (timers != null) {
            for (int i = 0; i < timers.size(); i++) {
                TimerEntry timer = timers.get(timers.keyAt(i));
                mTimers.remove(timer);
            }
        }
    }

    @ReactMethod
    public void createTimer(ExecutorToken executorToken, final int callbackID, final int duration, double jsSchedulingTime, boolean repeat) {
        long deviceTime = SystemClock.currentTimeMillis();
        // Offset the delay by the gap between the JS scheduling time and the device clock.
        long remoteTime =  (long)jsSchedulingTime;
        // Example: device time 1000, JS time 980 and duration 50 give (980 - 1000) + 50 = 30 ms; a
        // negative result is clamped to 0.
        long adjustedDuration = Math.max(0, (remoteTime - deviceTime) + duration);
        // A zero-delay one-shot timer is called back at once and never stored. A zero-delay
        // repeating timer is stored and scheduled like any other.
        if (duration == 0 && !repeat) {
            WritableArray timerToCall = Arguments.createArray();
            timerToCall.pushInt(callbackID);
            getReactApplicationContext()
                    .getJSModule(executorToken, JSTimersExecution.class)
                    .callTimers(timerToCall);
            return;
        }

        long initialTargetTime = deviceTime + adjustedDuration;
        // The stored interval is the raw duration, so runs after the first ignore the clock
        // offset.
        TimerEntry timerEntry = new TimerEntry(executorToken, callbackID, initialTargetTime, duration, repeat);

        MainThreadHandler.getMainHandler().postDelayed(delayRunable,adjustedDuration);

        mTimers.add(timerEntry);
        SparseArray<TimerEntry> timerIdToTimer = mTimerIdsToTimers.get(executorToken);
        if (timerIdToTimer == null) {
            timerIdToTimer = new SparseArray<>();
            mTimerIdsToTimers.put(executorToken, timerIdToTimer);
        }
        timerIdToTimer.put(callbackID, timerEntry);
    }

    @ReactMethod
    public void deleteTimer(ExecutorToken executorToken, int timerId) {
        SparseArray<TimerEntry> timerIdToTimer = mTimerIdsToTimers.get(executorToken);
        if (timerIdToTimer == null) {
            return;
        }
        // An unknown executor or id returns without change, so a second delete, or a delete after
        // a one-shot has fired, does nothing.
        TimerEntry timer = timerIdToTimer.get(timerId);
        if (timer == null) {
            return;
        }

        timerIdToTimer.remove(timerId);
        mTimers.remove(timer);
    }


    /**
     * fireTime is the only mutable field. doFrame changes it only after poll() has taken the entry
     * out of the queue, which keeps the heap order valid.
     */
    private static class TimerEntry {
        private final ExecutorToken executorToken;
        private final int timerId;
        private long fireTime;
        private final int interval;
        private final boolean repeat;

        private TimerEntry(ExecutorToken executorToken, int timerId, long fireTime, int interval, boolean repeat) {
            this.executorToken = executorToken;
            this.timerId = timerId;
            this.fireTime = fireTime;
            this.interval = interval;
            this.repeat = repeat;
        }
    }
}
