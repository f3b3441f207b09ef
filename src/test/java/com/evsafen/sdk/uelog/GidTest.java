/*
 * Starts a local HTTP server that records each request as path, ws_gid header and decoded body. It
 * answers the gid path with a gid, or with text that is not JSON once the flag is set, and answers
 * every other path with an empty object. Config requests are redirected to it before the
 * application is created, so the device upload at start reaches it. The test checks that the gid
 * request carries the device data, that the answer is cached, that the shared HTTP client sends it
 * as a header, and that an unreadable answer clears the upload flag.
 */
package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.bean.request.GidParam;
import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GidTest {

    @Test
    public void deviceInfoSentAtStartGetsTheGidThatLaterRequestsCarry() throws Exception {
        // Holds at most 20 entries; offer returns false instead of blocking the server thread when
        // the queue is full.
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(20);
        final AtomicBoolean unreadable = new AtomicBoolean();
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter makes next return the whole body as one token, and an empty body
            // has no token, hence the hasNext check.
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            received.offer(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("ws_gid")
                    + " " + URLDecoder.decode(body, "UTF-8"));
            byte[] answer = (exchange.getRequestURI().getPath().equals("/stat/app/gid")
                    ? (unreadable.get() ? "not json" : "{\"ret\":true,\"data\":{\"gid\":\"g-77\"}}") : "{}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // This has to come before getApplication below, because the device upload is sent while
        // the application is created.
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        try {
            // the application starts now: GidInitHelper's DeviceInfoHelper sends the device
            RuntimeEnvironment.getApplication();
            String gidRequest;
            // Other start-up requests may arrive first, so entries are skipped until the gid path
            // appears; a poll that times out gives null, which ends the test with an exception.
            do {
                gidRequest = received.poll(10, TimeUnit.SECONDS);
            } while (!gidRequest.startsWith("/stat/app/gid "));
            assertTrue(gidRequest, gidRequest.contains("data={\"pid\":\"YOUR_PID\"") && gidRequest.contains("\"device_id\":"));
            // the answer is parsed on the client's thread (the first parse loads Jackson: slow here)
            for (int i = 0; i < 400 && !"g-77".equals(GidHelper.getCachedGid()); i++) {
                Thread.sleep(50);
            }
            // The waiting loop above gives up on its own after 20 seconds (400 times 50 ms), so
            // this assertion is what fails when the gid never arrives.
            assertEquals("g-77", GidHelper.getInstance(RuntimeEnvironment.getApplication()).getGid());

            // the app's client sends it with every request
            OkHttpClientProvider.getClient().newCall(new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/ping").build()).execute().close();
            String ping;
            do {
                ping = received.poll(10, TimeUnit.SECONDS);
            } while (!ping.startsWith("/ping "));
            assertTrue(ping, ping.startsWith("/ping g-77 "));

            // an answer that can't be read still frees the upload, so the loop's next round sends again
            unreadable.set(true);
            DeviceInfoHelper helper = DeviceInfoHelper.getInstance(RuntimeEnvironment.getApplication());
            Field uploading = DeviceInfoHelper.class.getDeclaredField("uploading");
            uploading.setAccessible(true);
            AtomicBoolean flag = (AtomicBoolean) uploading.get(helper);
            flag.set(true);   // as the loop takes it before it sends
            Method upload = DeviceInfoHelper.class.getDeclaredMethod("uploadDeviceInfo", GidParam.class);
            upload.setAccessible(true);
            // The server now answers "not json", so the flag returning to false within 10 seconds
            // (200 times 50 ms) shows that the failed parse releases it.
            upload.invoke(helper, new GidParam());
            for (int i = 0; i < 200 && flag.get(); i++) {
                Thread.sleep(50);
            }
            assertFalse(flag.get());
        } finally {
            server.stop(0);
        }
    }
}
