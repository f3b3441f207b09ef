/*
 * Runs one asynchronous GET on the shared React Native OkHttpClient and reports through
 * NetworkCallback on OkHttp's callback thread. A successful response hands over the body stream.
 * Non-2xx responses and transport errors both end in onFailure.
 */
package com.obdetro.react.utils;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.obdetro.react.devsupport.log.Lg;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {

    private final static String TAG = "NetworkUtils";
    public interface NetworkCallback {

        void onSuccess(InputStream inputStream);

        void onFailure();
    }

    public static void request(String url, final NetworkCallback networkCallback) {

        OkHttpClient okHttpClient = OkHttpClientProvider.getOkHttpClient();


        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Lg.e(TAG, "network failed", e);
                networkCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The response is left open here; the callback receives the live stream, and
                    // closing it releases the response.
                    networkCallback.onSuccess(response.body().byteStream());
                    return;
                }
                // A non-2xx status is logged, and the response is closed before failure is
                // reported.
                Lg.d(TAG, "response status code:" + response.code());
                response.close();
                networkCallback.onFailure();
            }

        });
    }
}
