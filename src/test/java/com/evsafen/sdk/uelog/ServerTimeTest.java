package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.tinker.BaseApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Test
    public void serverTimeFromTheServerIsRecordedAgainstBootTime() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "1700000000000".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        try {
            // ServerTimeInitHelper's request waits on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            long diff = 0;
            for (int i = 0; i < 100 && diff == 0; i++) {
                Thread.sleep(50);
                diff = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                        .getLong("diff_time", 0);
            }
            assertEquals(1700000000000L - SystemClock.elapsedRealtime(), diff);
        } finally {
            server.stop(0);
        }
    }
}
