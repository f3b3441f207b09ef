/*
 * Gzip-compresses outgoing OkHttp request bodies and marks them with a Content-Encoding: gzip
 * header before passing them on down the chain.
 */
package com.evsafen.sdk.uelog.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class GzipInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Requests with no body, or that already declare an encoding, go through untouched, so a
        // body is never compressed twice.
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), GzipRequestBody.gzipBody(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }
}
