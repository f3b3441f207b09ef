/*
 * Holds back ordinary OkHttp traffic while a static switch is on. Requests without the
 * Essential-Request header wait five seconds and then fail with an IOException, while those
 * carrying it pass straight through. install registers a customizer on OkHttpClientProvider that
 * adds this interceptor to the client it builds. setEnabled(true) also cancels running calls that
 * lack the header on the client OkHttpClientProvider returns.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Okhttp request interceptor for controlling traffic
 */
public class TrafficControlInterceptor implements Interceptor {
    /**
     * the header name of essential request
     */
    public static final String ESSENTIAL_REQUEST_HEADER = "Essential-Request";

    /**
     * 是否阻止流量
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
        if (enabled) {
            // cancel all running requests when setEnabled(true), exclude essential requests
            for (Call call : OkHttpClientProvider.getClient().dispatcher().runningCalls()) {
                // Only the header's presence counts; any value, even an empty one, marks a call as
                // essential.
                if (call.request().header(ESSENTIAL_REQUEST_HEADER) == null)
                    call.cancel();
            }
        }
    }

    public static void install() {
        OkHttpClientProvider.setCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(new TrafficControlInterceptor())
                        .build();
            }
        });
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // The switch is read as each request enters the chain, so turning it off lets later
        // requests through, while requests already sleeping still fail when their wait ends.
        if (enabled && original.header(ESSENTIAL_REQUEST_HEADER) == null) {
            try {
                Thread.sleep(5000);
                throw new IOException("Network traffic control timeout after 5000 ms");
            } catch (InterruptedException e) {
            }
        }
        return chain.proceed(original);
    }
}
