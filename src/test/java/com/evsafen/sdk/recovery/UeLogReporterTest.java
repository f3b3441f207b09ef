package com.evsafen.sdk.recovery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UeLogReporterTest {

    @Test
    public void reportedExceptionIsUploadedAsAFilePart() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.offer(exchange.getRequestURI() + "\n"
                    + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            byte[] answer = "{\"status\":0}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // the reporter's own connection: the JVM's proxy setting routes it to the loopback server
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            // the upload address a beta build's start gives it
            UeLogReporter.init(RuntimeEnvironment.getApplication(), false);
            UeLogReporter.reportException("recovery_event", "crash-3");
            shadowOf(Looper.getMainLooper()).idle();
            String request = received.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("http://log-upload-beta.example/logging/upload?decode=0&gzip=0\n"));
            assertTrue(request, request.contains("name=\"file\"") && request.contains("\"pid\":\"YOUR_PID\"")
                    && request.contains("crash-3"));
        } finally {
            ProxySelector.setDefault(old);
            server.stop(0);
        }
    }
}
