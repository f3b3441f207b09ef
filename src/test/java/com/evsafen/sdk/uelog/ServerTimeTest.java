package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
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
        final int port = server.getAddress().getPort();
        OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                        return chain.proceed(chain.request().newBuilder().url(url).build());
                    }
                }).build();
            }
        });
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
