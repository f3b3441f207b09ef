package com.obdetro.react.modules.alias;

import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class DeviceBaseInfoTest {

    @Test
    public void theAliasIsBoundAndUnboundForThisDeviceAndAnEmptyOneIsNotSent() throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/device-base-info/baseInfo/", exchange -> {
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            requests.add(exchange.getRequestURI().getPath() + " " + body);
            byte[] answer = "{}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        final int port = server.getAddress().getPort();
        // the bind/unbind hosts are placeholders: requests go to the loopback server
        OkHttpClientProvider.setCustomizer(builder -> builder.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build());
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        GidHelper.getInstance(context).setGid("g-1");
        DeviceBaseInfo module = new DeviceBaseInfo(context);

        module.setAlias("");
        module.setAlias("user-7");
        String bind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(bind, bind.startsWith("/device-base-info/baseInfo/bind {")
                && bind.contains("\"gid\":\"g-1\"") && bind.contains("\"alias\":\"user-7\""));
        module.unsetAlias("user-7");
        String unbind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(unbind, unbind.startsWith("/device-base-info/baseInfo/unbind {") && unbind.contains("\"alias\":\"user-7\""));
        server.stop(0);
    }
}
