package com.evsafen.sdk.heartbeat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    @Test
    public void heartbeatPostsTheDeviceInfo() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(20);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/device/heartBeat", exchange -> {
            received.offer(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        try {
            HeartBeatExecutor.getInstance().startSendHeartBeatLog();
            shadowOf(Looper.getMainLooper()).idle();
            String body = received.poll(10, TimeUnit.SECONDS);
            assertTrue(body, body.contains("\"appPid\":\"YOUR_PID\"") && body.contains("\"model\":\"robolectric\"")
                    && body.contains("\"id\":\"1\""));
            for (int i = 0; i < 100 && !HeartBeatExecutor.getInstance().isNetworkAvailable(); i++) {
                Thread.sleep(50);
            }
            assertTrue(HeartBeatExecutor.getInstance().isNetworkAvailable());
        } finally {
            server.stop(0);
        }
    }
}
