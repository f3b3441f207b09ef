/*
 * Exercises two optional interceptors against a loopback server that answers 204 to every request.
 * Traffic control must block an ordinary request with an IOException and let through one that
 * carries the essential header. The request-duration interceptor must log a metric for a
 * successful request and an entry with its error for a failed one.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {

    @Test
    public void trafficControlAndRequestDurationAsTheBuildCanEnableThem() throws Exception {
        LoopbackServer server = new LoopbackServer()
                .answer("/", 204, null);
        String url = "http://127.0.0.1:" + server.port() + "/ping";
        try {
            // what SdkInitHelper does when the build enables traffic control
            TrafficControlInterceptor.install();
            // With control on, a plain request fails before it reaches the server.
            TrafficControlInterceptor.setEnabled(true);
            try {
                OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute();
                throw new AssertionError("not blocked");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("traffic control"));
            }
            // The essential header exempts the request, so it reaches the server and gets the 204.
            assertEquals(204, OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url)
                    .header(TrafficControlInterceptor.ESSENTIAL_REQUEST_HEADER, "1").build()).execute().code());

            // Switched off so that it does not block the requests below.
            TrafficControlInterceptor.setEnabled(false);

            // what SdkInitHelper adds when the build enables the network monitor log: each
            // request's duration goes to the UE log, a failed one with its error
            OkHttpClientProvider.setCustomizer(builder -> builder.addInterceptor(new RequestDurationInterceptor()).build());
            assertEquals(204, OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute().code());
            // Stopping the server makes the next request fail, which produces the error entry.
            server.stop();
            try {
                OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url + "?q=1").build()).execute();
            } catch (IOException expected) {
            }
            // Runs the tasks queued on the main looper before the log file is read.
            shadowOf(Looper.getMainLooper()).idle();
            File log = new File(BLog.getDirPath(), "uelog.log");
            String text = "";
            // Re-reads the log every 50 ms, for up to about five seconds, until the failed
            // request's error appears.
            for (int i = 0; i < 100 && !text.contains("errMessage"); i++) {
                Thread.sleep(50);
                text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            }
            // The log must hold the metric name, the 204 of the first call, and the query of the
            // failed call together with its error.
            assertTrue(text, text.contains("\"metricName\":\"network_request_duration\"") && text.contains("\"code\":204")
                    && text.contains("\"query\":\"q=1\"") && text.contains("errMessage"));
        } finally {
            server.stop();
        }
    }
}
