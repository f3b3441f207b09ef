/*
 * Contract for supplying an OkHttp Call.Factory and reporting, per wormholeId, whether it is
 * enabled.
 */
package com.evsafen.sdk.http2;

import okhttp3.Call;

/**
 * Http2Client供应商
 */
public interface HttpClientProvider {
    boolean isEnabled(String wormholeId);
    Call.Factory getCallFactory();
}
