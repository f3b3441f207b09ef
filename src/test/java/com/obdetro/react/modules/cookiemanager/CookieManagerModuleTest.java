/*
 * Checks CookieManagerModule against a JDK HttpServer on a free loopback port. getFromResponse on
 * /login answers an array whose first map holds the Set-Cookie pair, so sid maps to abc=1, while a
 * path with no handler answers code 404. setFromResponse followed by get on the same URL answers
 * the stored lang cookie.
 */
package com.obdetro.react.modules.cookiemanager;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.modules.Answer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CookieManagerModuleTest {

    @Test
    public void cookiesFromAResponseAndFromTheStore() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            // The value itself holds an = sign, so only the first = may split name from value to
            // give sid → abc=1.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc=1; Path=/; HttpOnly");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            CookieManagerModule module = new CookieManagerModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
            Answer fromResponse = new Answer();
            module.getFromResponse(base + "/login", fromResponse);
            Answer missing = new Answer();
            module.getFromResponse(base + "/none", missing);
            // Both requests are answered off this thread; wait until one has args and the other a
            // code, at most about 5 s.
            for (int i = 0; i < 100 && (fromResponse.args == null || missing.code == null); i++) {
                Thread.sleep(50);
            }
            ReadableArray cookies = (ReadableArray) fromResponse.value();
            assertEquals("abc=1", cookies.getMap(0).getString("sid"));
            assertEquals("404", missing.code);

            module.setFromResponse(base + "/", "lang=zh", new Answer());
            Answer stored = new Answer();
            module.get(base + "/", stored);
            assertEquals("zh", stored.map().getString("lang"));
        } finally {
            // The port is freed even when an assert fails.
            server.stop(0);
        }
    }
}
