/*
 * Drives RNXTiming through a test host whose JS proxy records each callTimers call, so a test can
 * read which timers reached JS and in what order. The first test creates a zero-delay timer, which
 * reaches JS at once. It then creates two 100 ms timers and deletes one of them plus an id never
 * created, and after real time and the main looper are both advanced only the kept timer is
 * called. The second test runs the modules' queue on a daemon thread to check that a repeating
 * timer with no interval is called once and lets that queue go.
 */
package com.obdetro.react.modules.bgtiming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.common.SystemClock;
import com.obdetro.react.views.TestReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNXTimingTest {

    /** The host whose JS side also records the timers it is told to call. */
    static class TimersHost extends TestReactHost {
        /**
         * Each entry is the text of one callTimers call's first argument, so [[1]] means a single
         * call whose argument reads [1].
         */
        final List<String> called = new ArrayList<>();

        TimersHost(Context base) {
            super(base);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Only callTimers is caught here; every other JS call goes on to the base host.
            if ("callTimers".equals(method.getName())) {
                called.add(args[0].toString());
                return null;
            }
            return super.invoke(proxy, method, args);
        }
    }

    @Test
    public void aDueTimerIsCalledInJsButADeletedOneIsNot() throws Exception {
        TimersHost host = new TimersHost(RuntimeEnvironment.getApplication());
        RNXTiming module = new RNXTiming(host.context);
        double now = SystemClock.currentTimeMillis();
        // A zero delay is due at once: the assert right after shows the call is made inside
        // createTimer, with no looper run.
        module.createTimer(null, 1, 0, now, false);
        assertEquals("[[1]]", host.called.toString());

        module.createTimer(null, 7, 100, now, false);
        module.createTimer(null, 8, 100, now, false);
        module.deleteTimer(null, 8);
        // Id 9 was never created, and deleting it must leave timer 7 untouched.
        module.deleteTimer(null, 9);
        // the timers' clock is the device's; the posted wake-up waits for the looper's
        Thread.sleep(150);
        // idleFor moves the looper's clock past the 100 ms delay, and the idle after it runs
        // whatever that pass posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[[1], [7]]", host.called.toString());
    }

    @Test
    public void aRepeatingTimerWithNoIntervalIsCalledOncePerWakeUp() throws Exception {
        final Thread[] queue = new Thread[1];
        TimersHost host = new TimersHost(RuntimeEnvironment.getApplication()) {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (!"runOnQueue".equals(method.getName())) {
                    return super.invoke(proxy, method, args);
                }
                // the modules' queue is a thread of its own, as in the app, so a hang there can't hang the test
                if (queue[0] != null) {
                    // A second runOnQueue while a queue thread exists fails loudly, so at most one
                    // queue thread is made.
                    throw new IllegalStateException("the modules' queue is taken");
                }
                queue[0] = new Thread((Runnable) args[0], "native modules");
                queue[0].setDaemon(true);
                queue[0].start();
                return null;
            }
        };
        RNXTiming module = new RNXTiming(host.context);
        shadowOf(Looper.getMainLooper()).idle();
        // Repeat is true and the interval is 0.
        module.createTimer(null, 3, 0, SystemClock.currentTimeMillis(), true);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The join is bounded to 5 s, so a timer run that never returns fails the assert below
        // instead of hanging the test.
        queue[0].join(5000);
        assertFalse("the modules' queue is still in the timers' run", queue[0].isAlive());
        assertEquals("[[3]]", host.called.toString());
        // Ends the module's life at the close of the test.
        module.onCatalystInstanceDestroy();
    }
}
