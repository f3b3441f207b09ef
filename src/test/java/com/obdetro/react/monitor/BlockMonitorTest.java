/*
 * Checks that a BlockMonitor attached to a test JS host reports a queue task that runs past the
 * 5000 ms loop timeout. One test blocks a task on the native-modules queue; the other blocks a
 * JS-queue task posted from that queue. Each test parks a queue thread in longCall on a latch and
 * waits until that thread is in a timed wait, so its stack shows longCall. It then advances
 * Robolectric's clock past the timeout and reads the report that start's log filter copied into a
 * queue. The latch is released only after the report is read, so the thread is still in longCall
 * while the monitor samples it.
 */
package com.obdetro.react.monitor;

import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.uelog.UELogHelper;
import com.obdetro.react.modules.ping.PingModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlockMonitorTest {

    @Test
    public void nativeModuleCallRunningTooLongIsReportedWithItsStack() throws Exception {
        JsHost host = new JsHost();
        // The monitor and the report filter are set up before any task is posted, so the filter is
        // already listening when the timeout report is logged.
        BlockingQueue<String> reports = start(host);

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the lambda hand the queue thread back to the test thread, since
        // a lambda can capture only effectively final locals; the started latch orders that write
        // before the read.
        final Thread[] blocked = new Thread[1];
        host.getReactQueueConfiguration().getNativeModulesQueueThread().runOnQueue(() -> {
            blocked[0] = Thread.currentThread();
            started.countDown();
            // Blocks the native-modules queue for up to 10 s, until release is counted down after
            // the report has been read.
            longCall(release);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        inLongCall(blocked[0]);
        // Robolectric's clock moves only when told: past the 5000 ms loop timeout
        ShadowSystemClock.advanceBy(Duration.ofMillis(5100));
        // Waits in real time for the monitor's report; null after 5 s means none came, and the
        // assertion then prints "null" as its message.
        String report = reports.poll(5, TimeUnit.SECONDS);
        // Released before the assertion, so the queue thread is freed whether or not the assertion
        // passes.
        release.countDown();
        // The report is the module type, a space, then the errorInfo JSON, as start builds it; the
        // blocked thread's stack must name longCall.
        assertTrue(String.valueOf(report), report != null && report.startsWith("JS->NATIVE_LOOP_BLOCK {")
                && report.contains("\"timeout\":5000") && report.contains("Blocked Thread:")
                && report.contains("BlockMonitorTest.longCall") && report.contains("\"curTask\":{"));
    }

    @Test
    public void jsTaskRunningTooLongIsReportedWithWhoPostedIt() throws Exception {
        JsHost host = new JsHost();
        BlockingQueue<String> reports = start(host);

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Thread[] blocked = new Thread[1];
        // a native module call that calls into JS, whose task then runs too long
        host.getReactQueueConfiguration().getNativeModulesQueueThread().runOnQueue(() ->
                host.getReactQueueConfiguration().getJSQueueThread().runOnQueue(() -> {
                    blocked[0] = Thread.currentThread();
                    started.countDown();
                    longCall(release);
                }));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        inLongCall(blocked[0]);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5100));
        String report = reports.poll(5, TimeUnit.SECONDS);
        release.countDown();
        // The description names the posting thread, mqt_native_modules, before the arrow, so the
        // report tells which queue posted the JS task.
        assertTrue(String.valueOf(report), report != null && report.startsWith("NATIVE->JS_LOOP_BLOCK {")
                && report.contains("BlockMonitorTest.longCall")
                && report.contains("\"description\":\"mqt_native_modules -> js: "));
    }

    /**
     * What the host manager does for a new React context when RNX_BLOCK_MONITOR_ENABLE is set; the
     * reports go to the app's UE log as monitor counters, which a filter there sees.
     */
    private static BlockingQueue<String> start(JsHost host) {
        host.add(new PingModule(host.context));
        new BlockMonitor(host);
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        // The filter sees each UE log entry and keeps only monitor counters whose tags name module
        // RnxBlockMonitor, queuing "moduleType errorInfo" for the test.
        UELogHelper.addFilter(new UELogHelper.LogFilter() {
            public boolean accept(JSONObject log) {
                JSONObject monitor = log.optJSONObject("wmonitor");
                if (monitor != null && "RnxBlockMonitor".equals(monitor.optJSONObject("tags").optString("module"))) {
                    reports.add(monitor.optJSONObject("tags").optString("moduleType") + " "
                            + monitor.optJSONObject("extra").optString("errorInfo"));
                }
                return false;
            }

            // Orders filters by hash code, so this filter sorts among others with no priority of
            // its own.
            public int compareTo(UELogHelper.LogFilter other) {
                return Integer.compare(hashCode(), other.hashCode());
            }
        });
        return reports;
    }

    /** Waits until the thread sits in longCall's wait, so that its stack shows longCall when the monitor looks. */
    private static void inLongCall(Thread thread) throws InterruptedException {
        // Polls every millisecond; CountDownLatch.await with a timeout puts the thread in
        // TIMED_WAITING.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
    }

    private static void longCall(CountDownLatch release) {
        try {
            // The timeout frees the queue thread after 10 s even if release is never counted down;
            // an interrupt just ends the wait.
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
