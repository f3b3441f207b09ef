/*
 * Wraps an OkHttp request body so its bytes are gzip-compressed while being written, keeping the
 * original content type.
 */
package com.evsafen.sdk.uelog.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Gzip request body
 */
public class GzipRequestBody {

    public static RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return body.contentType();
            }

            // The compressed size is unknown until the body is written, so -1 is returned and
            // OkHttp sends the body without a fixed length.
            @Override public long contentLength() {
                return -1;
            }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the receiver would get
                // an incomplete stream.
                gzipSink.close();
            }
        };
    }
}
