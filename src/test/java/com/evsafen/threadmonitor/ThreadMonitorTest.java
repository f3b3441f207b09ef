/*
 * Checks that ThreadMonitor reports a looper whose message runs past the configured 100 ms loop
 * timeout, passing the stuck thread's stack to the listener. A HandlerThread runs a one second
 * sleep while the test moves Robolectric's clock past the timeout.
 */
package com.evsafen.threadmonitor;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ThreadMonitorTest {

    @Test
    public void blockedLooperIsReportedWithItsStack() throws Exception {
        HandlerThread thread = new HandlerThread("watched");
        thread.start();
        final CountDownLatch blocked = new CountDownLatch(1);
        final AtomicReference<String> report = new AtomicReference<>();
        // Installed before the post, so the monitor sees the message from its start.
        ThreadMonitor.install(thread.getLooper(), new ThreadMonitor.MonitorConfig()
                .setLoopTimeout(100)
                .setListener(new MonitorListenerAdapter() {
                    @Override
                    public void onBlocked(MonitorTask task, Thread t, long timeout, String name, String trace) {
                        // The listener may run on another thread, so the trace goes through an
                        // AtomicReference and the latch signals that it was set.
                        report.set(trace);
                        blocked.countDown();
                    }
                }));

        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        });

        // Robolectric's clock moves only when told: let the task start, then pass the timeout.
        Thread.sleep(200);
        // 150 ms is more than the 100 ms timeout. The real 200 ms sleep before it gives the
        // message time to begin, and the one second sleep keeps the looper busy through the check.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        assertTrue(blocked.await(5, TimeUnit.SECONDS));
        assertTrue(report.get(), report.get().startsWith("Blocked Thread:watched"));
        // The trace must show the sleep, which proves the stack was taken from the watched thread
        // while it was blocked.
        assertTrue(report.get(), report.get().contains("Thread.sleep"));
        thread.quit();
    }
}
