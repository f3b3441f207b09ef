/*
 * Tests NetworkTestModule.sendRequest against a local HttpServer on a system-chosen port, whose
 * /echo context sends the request body back with status 200. Three calls are made. A POST with a
 * content-type header must reply with code 200 and responseString ping. One carrying only an
 * accept header is refused with "no content-type", and an ftp URL is rejected with code 1001. Only
 * the first call waits on a latch, so the other two must answer before sendRequest returns.
 */
package com.garronix.customer.android.modules;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.Answer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTestModuleTest {

    @Test
    public void aRequestIsAnsweredWithTheServersReplyAndOneWithoutContentTypeIsRefused() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The \A delimiter makes the whole body a single token; next() would throw on an empty
            // body, and every request reaching this context sends ping.
            byte[] answer = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8");
            // Passing the exact byte count makes the server send a fixed Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        NetworkTestModule module = new NetworkTestModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        final CountDownLatch done = new CountDownLatch(1);
        // resolve counts the latch down after Answer has stored the value, so the wait below ends
        // when the reply arrives.
        Answer reply = new Answer() {
            @Override
            public void resolve(Object value) {
                super.resolve(value);
                done.countDown();
            }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        module.sendRequest(url, "POST", JavaOnlyArray.of(JavaOnlyArray.of("content-type", "text/plain")), "ping", reply);
        // The wait lasts at most 5 seconds for the asynchronous reply.
        done.await(5, TimeUnit.SECONDS);
        ReadableMap map = reply.map();
        assertEquals(200, map.getInt("code"));
        assertEquals("ping", map.getString("responseString"));

        Answer untyped = new Answer();
        module.sendRequest(url, "POST", JavaOnlyArray.of(JavaOnlyArray.of("accept", "text/plain")), "ping", untyped);
        assertEquals("no content-type", untyped.message);

        Answer notHttp = new Answer();
        module.sendRequest("ftp://127.0.0.1/echo", "GET", JavaOnlyArray.of(JavaOnlyArray.of("content-type", "text/plain")), "", notHttp);
        assertEquals("1001", notHttp.code);
        server.stop(0);
    }
}
