package com.evsafen.sdk.http;

import okhttp3.OkHttpClient;

/**
 * Lets a caller take over building the OkHttpClient; the returned client is used instead of one
 * built from the given builder.
 */
public interface OkHttpClientCustomizer {
    /**
     * 实现这个方法，修改OkHttpClient的构建逻辑
     * @param builder
     * @return OkHttpClient
     */
    OkHttpClient replace(OkHttpClient.Builder builder);
}
