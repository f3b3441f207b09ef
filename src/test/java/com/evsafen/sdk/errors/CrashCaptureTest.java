package com.evsafen.sdk.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evsafen.BuildEnvConfig;
import com.evsafen.sdk.errors.util.CrashFileUtils;
import com.evsafen.sdk.tinker.BaseApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
public class CrashCaptureTest {

    @Test
    public void uncaughtExceptionIsRecordedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker"), new IllegalStateException("boom-42"));

        File[] records = CrashFileUtils.getLogDir(app).listFiles();
        assertEquals(1, records.length);
        assertTrue(new Scanner(records[0], "UTF-8").useDelimiter("\\A").next().contains("boom-42"));

        // the crash service sends to the test endpoint outside production; the JVM's proxy
        // setting routes it to a loopback server
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                received.offer(exchange.getRequestURI() + "\n" + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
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
        BuildEnvConfig.buildEnv = 1; // GlobalEnv.BETA
        try {
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(records[0].getAbsolutePath(), sent.getStringExtra("file_path"));
            Robolectric.buildService(CrashSendService.class, sent).create().startCommand(0, 1);
            String request = received.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.contains("crash-report-dev.example/crashPlatform/client/v2/report"));
            assertTrue(request, request.contains("boom-42"));
        } finally {
            BuildEnvConfig.buildEnv = 0; // GlobalEnv.PRODUCT
            ProxySelector.setDefault(old);
            server.stop(0);
        }
    }
}
