/*
 * Builds a form from tag, message and recipients and sends it through post, which the other alert
 * runnables reuse for their own bodies.
 */
package com.evsafen.sdk.tool;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * LogDog的告警：把tag、消息和收件人（逗号分隔）以表单发往邮件接口。
 */
class SendMailRunnable implements Runnable {
    private final String tag;
    private final String message;
    private final String recipients;

    SendMailRunnable(String tag, String message, String recipients) {
        this.tag = tag;
        this.message = message;
        this.recipients = recipients;
    }

    @Override
    public void run() {
        post(LogDog.MAIL_URL, new FormBody.Builder()
                .add("tag", tag)
                .add("content", message)
                .add("recipients", recipients)
                .build());
    }

    /**
     * Enqueues on the shared OkHttp client and returns at once; the thread calling run never waits
     * for the network.
     */
    static void post(String url, RequestBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged together with the URL; there is no retry.
                Logger.error("LogDog", "send alert failed: " + call.request().url(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read; closing releases the connection, and the status code is
                // not checked, so an error response is handled the same way as a success.
                response.close();
            }
        });
    }
}
