package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class TrafficControlTest {

    @Test
    public void blockedTrafficLetsOnlyEssentialRequestsThrough() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
        try {
            // what SdkInitHelper does when the build enables traffic control
            TrafficControlInterceptor.install();
            TrafficControlInterceptor.setEnabled(true);
            try {
                OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute();
                throw new AssertionError("not blocked");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("traffic control"));
            }
            assertEquals(204, OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url)
                    .header(TrafficControlInterceptor.ESSENTIAL_REQUEST_HEADER, "1").build()).execute().code());

            TrafficControlInterceptor.setEnabled(false);
            assertEquals(204, OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).execute().code());
        } finally {
            server.stop(0);
        }
    }
}
