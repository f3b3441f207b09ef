/*
 * Posts a ready-made JSON body to one of two LogDog endpoints, chosen by isP2p.
 */
package com.evsafen.sdk.tool;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * LogDog的即时消息告警：JSON正文（收件人和内容）发往点对点或群接口。
 */
class SendFengRunnable implements Runnable {
    private final boolean isP2p;
    private final String body;

    SendFengRunnable(boolean isP2p, String body) {
        this.isP2p = isP2p;
        this.body = body;
    }

    @Override
    public void run() {
        // Uses the shared asynchronous post, so run returns before the request is sent.
        SendMailRunnable.post(isP2p ? LogDog.P2P_URL : LogDog.GROUP_URL,
                RequestBody.create(MediaType.parse("application/json"), body));
    }
}
