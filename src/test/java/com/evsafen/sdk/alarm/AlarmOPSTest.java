/*
 * Checks alarm reporting end to end against a local HTTP server. The report must arrive
 * gzip-encoded with the alarm's JSON, a refusal must cause exactly one resend, and an acceptance
 * must stop the sending. The handler records only alarm bodies, so other logs posted to the same
 * path do not disturb the queue.
 */
package com.evsafen.sdk.alarm;

import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class AlarmOPSTest {

    @Test
    public void alarmIsSentGzippedAndResentUntilTheServerAccepts() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        final AtomicInteger alarms = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is then handed to redirectTo.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stat/app/log/v2", exchange -> {
            // Each recorded entry is the Content-Encoding header, a space and the gunzipped body;
            // the \A delimiter reads the whole stream as one token.
            String body = exchange.getRequestHeaders().getFirst("Content-Encoding") + " "
                    + new Scanner(new GZIPInputStream(exchange.getRequestBody()), "UTF-8").useDelimiter("\\A").next();
            // the UE logs share the path; the first alarm is refused: the sender tries again
            boolean alarm = body.contains("alarm_ops");
            if (alarm) {
                received.offer(body);
            }
            // Only the first alarm gets status 1; later alarms and every other request get status
            // 0.
            byte[] answer = (alarm && alarms.incrementAndGet() == 1 ? "{\"status\":1,\"msg\":\"busy\"}" : "{\"status\":0}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        try {
            AlarmOPSReporter.getInstance().reportNow("printer_offline", "udid-1", "no paper", 3);
            // Waits up to ten seconds for each delivery; the resend after the refusal is the
            // second entry.
            String first = received.poll(10, TimeUnit.SECONDS);
            assertTrue(first, first.startsWith("gzip {\"data\":[{\"alarm_ops\":{\"key\":\"printer_offline\",\"action\":\"alarm\","
                    + "\"deviceList\":[\"udid-1\"],\"message\":\"no paper\"}") && first.contains("\"pid\":\"YOUR_PID\""));
            String second = received.poll(10, TimeUnit.SECONDS);
            assertTrue(second, second.contains("printer_offline"));
            // accepted: nothing more is sent
            assertTrue(received.poll(1, TimeUnit.SECONDS) == null);
        } finally {
            server.stop(0);
        }
    }
}
