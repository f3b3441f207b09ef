/*
 * Posts one acknowledgement per message id and receipt type to a receipt URL, skipping an empty
 * URL or id and repeats among the last 100 keys. The form field "data" carries JSON keyed by
 * message id with type, push type, targets and a pid/vid string. RequestRetryHandler sends it, and
 * the outcome is only logged.
 */
package com.garronix.push;

import android.content.Context;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.RequestRetryHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PushReceipt {
    private static final String TAG = "MiPushMessageReceipt";

    /**
     * Passed as type and part of the duplicate key, so arrived and clicked receipts for one
     * message are both sent.
     */
    public static final int RECEIPT_ARRIVED = 1;
    public static final int RECEIPT_CLICKED = 2;

    // Ids and receipt types of recently acknowledged messages, used to skip duplicate receipts.
    public static final Queue<String> RECENT_MESSAGE_IDS = new ArrayDeque<>(100);

    public static void sendReceipt(final Context context, final String receiptUrl,
                                   String messageId, int type, String pushType, String targets) {
        // Without a URL it returns silently, before the id is recorded.
        if (TextUtils.isEmpty(receiptUrl)) return;
        if (TextUtils.isEmpty(messageId)) {
            Logger.warn("PushMessageReceipt", "msgId empty");
            return;
        }
        // Checked and marked in one step: the Xiaomi receiver (main thread) and the push handler
        // (its own thread) both acknowledge the same message. A repeat is the same message and type.
        String receiptKey = messageId + ":" + type;
        synchronized (RECENT_MESSAGE_IDS) {
            if (RECENT_MESSAGE_IDS.contains(receiptKey)) {
                Logger.info(TAG, "repeat " + messageId);
                return;
            }
            // The deque's 100 is only an initial capacity; the loop caps it, so the 101st key
            // evicts the oldest and a very old repeat is sent again.
            RECENT_MESSAGE_IDS.add(receiptKey);
            while (RECENT_MESSAGE_IDS.size() > 100) RECENT_MESSAGE_IDS.poll();
        }
        OkHttpClient httpClient = OkHttpClientProvider.getClient();
        try {
            JSONObject root = new JSONObject();
            JSONObject item = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("pid", GlobalEnv.getPid());
            param.put("vid", GlobalEnv.getVid());
            // param is nested as a JSON string, not an object, inside the entry keyed by
            // messageId.
            item.put("param", param.toString());
            item.put("type", type);
            item.put("pushType", pushType);
            item.put("targets", targets);
            root.put(messageId, item);
            final String json = root.toString();
            FormBody requestBody = new FormBody.Builder()
                    .add("data", json)
                    .build();
            Request request = new Request.Builder()
                    .url(receiptUrl)
                    .post(requestBody)
                    .build();
            new RequestRetryHandler(httpClient, request, 30 * 1000L, 10 * 60 * 1000L, true,
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.warn(TAG, "MiPushReceiptFailure:" + json);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx status is logged with the payload; the response is closed
                            // either way.
                            if (!response.isSuccessful()) {
                                Logger.warn(TAG, "MiPushReceiptFailure:" + json);
                            }
                            response.close();
                        }
                    })
                    .start();
        } catch (Exception e) {
            // The key is already recorded, so after a failure here a later call for the same
            // message and type is skipped.
            Logger.error(TAG, e.getMessage(), e);
        }
    }

}
