package com.garronix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.garronix.b.store.PushMessageStore;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    @Test
    public void pushMessageIsInterceptedStoredAcknowledgedAndHandedOnAndTheAliasIsBound() throws Exception {
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the app's other requests are turned away; bind, unbind and receipts are recorded
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        HttpHandler record = exchange -> {
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            requests.add(exchange.getRequestURI().getPath() + " " + body);
            byte[] answer = "{\"success\":true}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        };
        server.createContext("/notify/", record);
        server.createContext("/receipt", record);
        server.start();
        final int port = server.getAddress().getPort();
        // the bind/unbind hosts are placeholders: requests go to the loopback server
        OkHttpClientProvider.setCustomizer(builder -> builder.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build());

        Application app = RuntimeEnvironment.getApplication();
        MessageCenter center = MessageCenter.getInstance();
        final List<String> seen = new ArrayList<>();
        center.addInterceptor((type, pushType, msg) -> seen.add("intercept " + type + " " + pushType) && false);
        center.addPushListener(new PushListener() {
            public void onMessageReceived(String alias, PushMessage msg) { seen.add("received " + msg.getMessageId()); }
            public void onCommandResult(String alias, CommandResult result) { seen.add("command " + result.isSuccess()); }
            public void onMessageClicked(String alias, PushMessage msg) { seen.add("clicked"); }
            public void onMessageArrived(String alias, PushMessage msg) { seen.add("arrived"); }
        });

        // the push service answers the registration; the session started at launch takes the id
        MiPushClient.registerPush(app, MiPushIniter.getAppId(), MiPushIniter.getAppKey());
        shadowOf(Looper.getMainLooper()).idle();
        String regId = MiPushClient.getRegId(app);
        assertEquals(regId, center.getAliasResult("MI_PUSH"));

        HashMap<String, String> extra = new HashMap<>();
        extra.put("notifyId", "n-1");
        extra.put("clientCallback", "http://127.0.0.1:" + port + "/receipt");
        Intent message = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("mipush_kind", "pass_through").putExtra("messageId", "m-1").putExtra("extra", extra);
        app.sendBroadcast(message);
        // the same message announced again is stored already: interceptors see it, listeners don't
        app.sendBroadcast(new Intent(message).putExtra("mipush_kind", "arrived"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[command true, intercept 1 MI_PUSH, received m-1, intercept 2 MI_PUSH]", seen.toString());
        PushMessage stored = new PushMessage();
        stored.getExtra().put("notifyId", "n-1");
        assertTrue(new PushMessageStore(app).exists(stored));
        // acknowledged once with the device's token (both Xiaomi receivers report it; the next request is the bind)
        String receipt = URLDecoder.decode(requests.poll(5, TimeUnit.SECONDS), "UTF-8");
        assertTrue(receipt, receipt.startsWith("/receipt data={\"m-1\":") && receipt.contains("\"targets\":\"" + regId + "\""));

        // the account is bound as alias of this device, then unbound
        center.setAlias("user-7");
        shadowOf(Looper.getMainLooper()).idle();
        String bind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(bind, bind.startsWith("/notify/bind {") && bind.contains("\"userId\":\"user-7\"")
                && bind.contains("\"deviceId\":\"" + regId + "\"") && bind.contains("\"pushType\":\"MI_PUSH\""));
        center.unsetAlias("user-7");
        String unbind = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(unbind, unbind.startsWith("/notify/unbind {") && unbind.contains("\"userId\":\"user-7\""));
        server.stop(0);
    }
}
