/*
 * Keeps the elapsed-realtime start and end of the last 30 background spans in two ring buffers,
 * fed by an AppStateUtil callback that start() registers. It sums how much of a given interval
 * overlapped those spans plus any span still open. Slot index % 30 holds the open span's start
 * until the return to foreground writes its end and advances index.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import com.evsafen.sdk.utils.AppStateUtil;

/**
 * 记录应用切到后台的时间段，用于统计某个时间区间内处于后台的时长
 */
public class ForegroundTimer {

    private static final ForegroundTimer INSTANCE = new ForegroundTimer();

    public static ForegroundTimer getInstance() {
        return INSTANCE;
    }

    private final int WINDOW_SIZE = 30;
    // 记录切后台时间，最多记录WINDOW_SIZE条
    private final long[] startTimes = new long[WINDOW_SIZE];
    private final long[] endTimes = new long[WINDOW_SIZE];

    /**
     * Count of closed spans; index % WINDOW_SIZE is the slot of the span being recorded.
     */
    private int index = 0;

    private ForegroundTimer() {
    }

    private AppStateUtil.AppStateCallback listener = new AppStateUtil.AppStateCallback() {
        @Override
        public boolean onBackground() {
            long ts = SystemClock.elapsedRealtime();
            // A second background call before a foreground call overwrites the same slot, so the
            // latest start wins.
            startTimes[index % WINDOW_SIZE] = ts;
            return false;
        }

        @Override
        public boolean onForeground() {
            // AppStateUtil calls this before it sets its foreground flag, so the state still reads
            // background here while a span is open; only then is the span closed.
            if (!AppStateUtil.isForeground()) {
                long ts = SystemClock.elapsedRealtime();
                endTimes[index % WINDOW_SIZE] = ts;
                index++;
            }
            return false;
        }
    };

    public void start() {
        AppStateUtil.addCallback(listener, AppStateUtil.isBackground());
    }


    /**
     * 返回(startTimestamp, endTimestamp)时间区间内与记录的后台时间段重叠的总时长
     */
    public long backgroundTimeBetween(long startTimestamp, long endTimestamp) {

        long ret = 0;

        // An empty or reversed interval yields 0; both bounds must be SystemClock.elapsedRealtime
        // values to compare with the stored ones.
        if (endTimestamp > startTimestamp) {

            // 累加小于endTimeStamp的skip time
            final int lowerBound = Math.max(0, index - WINDOW_SIZE);
            // Walks the retained spans oldest first, so they are in time order and the loop can
            // stop at the first span that starts after the interval.
            for (int i = lowerBound; i < index; ++i) {
                long startSkip = startTimes[i % WINDOW_SIZE];
                long endSkip = endTimes[i % WINDOW_SIZE];

                if (endTimestamp < startSkip) {
                    // startSkip已经越界，即startSkip > endTimeStamp,则不用再继续下去了
                    break;
                }
                if (startTimestamp > endSkip) {
                    continue;
                }
                // 与endTimeStamp有交集
                ret += Math.min(endTimestamp, endSkip) - Math.max(startTimestamp, startSkip);
            }

            if (AppStateUtil.isBackground()) {
                long startSkip = startTimes[index % WINDOW_SIZE];
                if (endTimestamp < startSkip) {
                    return ret;
                }

                long currentTimestamp = SystemClock.elapsedRealtime();

                // Example: interval 100..200 and an open span from 150 with the clock at 180 adds
                // min(180, 200) - max(100, 150) = 30.
                ret += Math.min(currentTimestamp, endTimestamp) - Math.max(startTimestamp, startSkip);
            }
        }

        return ret;
    }

}
