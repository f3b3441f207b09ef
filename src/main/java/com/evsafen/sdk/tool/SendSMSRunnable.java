/*
 * Converts any map into a form body and sends it to the SMS endpoint.
 */
package com.evsafen.sdk.tool;

import java.util.Map;

import okhttp3.FormBody;

/**
 * LogDog的短信告警：参数（pid、udid、vid、sendTime、content）以表单发往短信接口。
 */
class SendSMSRunnable implements Runnable {
    private final Map<?, ?> params;

    SendSMSRunnable(Map<?, ?> params) {
        this.params = params;
    }

    @Override
    public void run() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // String.valueOf turns null keys or values into the text "null"; form fields follow
            // the map's iteration order.
            builder.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        SendMailRunnable.post(LogDog.SMS_URL, builder.build());
    }
}
