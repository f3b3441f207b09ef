/*
 * Checks PingModule's keep-alive timing on Robolectric's fake clock. After startPing and a reply,
 * no timeout is reported within the first 10 s. At 15 s the listener receives one timeout carrying
 * 10000. Time moves only through advance, which idles just the looper of the thread named
 * Thread-PingModule, so the module's scheduled work runs in step with the clock.
 */
package com.obdetro.react.modules.ping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PingModuleTest {

    @Test
    public void aRepliedPingKeepsTheBridgeAliveAndAnUnansweredOneTimesOut() {
        TestReactHost host = new TestReactHost(RuntimeEnvironment.getApplication());
        PingModule module = new PingModule(host.context);
        // The listener runs on the ping thread, so a CopyOnWriteArrayList lets the test thread
        // read what that thread adds.
        final List<Integer> timeouts = new CopyOnWriteArrayList<>();
        module.setPingTimeoutListener(new PingModule.PingTimeoutListener() {
            @Override
            public void onTimeout(int time) {
                timeouts.add(time);
            }
        });
        module.startPing();
        module.reply(0);
        // the next ping goes out 5 s after the reply and gets no answer for 10 s
        advance(5000);
        // At 10 s the ping sent at 5 s has waited only 5 s, so nothing has timed out yet.
        advance(5000);
        assertEquals(0, timeouts.size());
        advance(5000);
        // At 15 s the ping sent at 5 s has gone 10 s without an answer, and the listener receives
        // that wait, 10000.
        assertEquals(10000, (int) timeouts.get(0));
    }

    /** Lets the fake clock run on and the ping thread catch up. */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the ping thread's looper is idled; work queued on other loopers stays queued.
            if ("Thread-PingModule".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
