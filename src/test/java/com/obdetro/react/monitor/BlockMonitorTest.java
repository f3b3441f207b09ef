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
        host.add(new PingModule(host.context));
        // what the host manager does for a new React context when RNX_BLOCK_MONITOR_ENABLE is set
        new BlockMonitor(host);

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        host.getReactQueueConfiguration().getNativeModulesQueueThread().runOnQueue(() -> {
            started.countDown();
            longNativeCall(release);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // the report goes to the app's UE log as a monitor counter: a filter there sees it
        final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        UELogHelper.addFilter(new UELogHelper.LogFilter() {
            public boolean accept(JSONObject log) {
                JSONObject monitor = log.optJSONObject("wmonitor");
                if (monitor != null && "RnxBlockMonitor".equals(monitor.optJSONObject("tags").optString("module"))) {
                    reports.add(monitor.optJSONObject("tags").optString("moduleType") + " "
                            + monitor.optJSONObject("extra").optString("errorInfo"));
                }
                return false;
            }

            public int compareTo(UELogHelper.LogFilter other) {
                return Integer.compare(hashCode(), other.hashCode());
            }
        });
        // Robolectric's clock moves only when told: past the 5000 ms loop timeout
        ShadowSystemClock.advanceBy(Duration.ofMillis(5100));
        String report = reports.poll(5, TimeUnit.SECONDS);
        release.countDown();
        assertTrue(String.valueOf(report), report != null && report.startsWith("JS->NATIVE_LOOP_BLOCK {")
                && report.contains("\"timeout\":5000") && report.contains("Blocked Thread:mqt_native_modules")
                && report.contains("BlockMonitorTest.longNativeCall") && report.contains("\"curTask\":{"));
    }

    private static void longNativeCall(CountDownLatch release) {
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
