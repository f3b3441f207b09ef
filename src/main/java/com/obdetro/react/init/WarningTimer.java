/*
 * Calls back on the main looper each time the time elapsed since startTime passes baseTime times
 * the next grad, then schedules the following grad. Construction starts the timer and cancel stops
 * it.
 */
package com.obdetro.react.init;

import android.os.Handler;
import android.os.Looper;

/**
 * 计时告警：从 startTime 起，耗时依次达到 baseTime 的各个倍数（grads）时回调一次，
 * 回调时带上这段时间里处于后台的时长。
 */
public class WarningTimer {

    public interface WarningCallback {
        void onWarning(int baseTime, long startTime, int level, double[] grads, long bgTime);
    }

    public final int baseTime;
    public final long startTime;
    private final double[] grads;
    private final WarningCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int level = 0;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            long now = InitTimeMonitor.elapsedRealtime();
            long bgTime = ForegroundTimer.getInstance().backgroundTimeBetween(startTime, now);
            // level is passed before it is incremented, so the first callback gets 0.
            callback.onWarning(baseTime, startTime, level, grads, bgTime);
            level++;
            schedule();
        }
    };

    public WarningTimer(int baseTime, long startTime, double[] grads, WarningCallback callback) {
        this.baseTime = baseTime;
        this.startTime = startTime;
        this.grads = grads;
        this.callback = callback;
        schedule();
    }

    private void schedule() {
        if (level < grads.length) {
            // Example: baseTime 1000, startTime 5000 and grads {1, 2, 4} give due times 6000, 7000
            // and 9000; once level reaches 3 nothing more is scheduled.
            long due = startTime + (long) (baseTime * grads[level]);
            // A level that is already overdue is posted with zero delay, so it fires at once.
            handler.postDelayed(check, Math.max(0, due - InitTimeMonitor.elapsedRealtime()));
        }
    }

    public void cancel() {
        handler.removeCallbacks(check);
    }
}
