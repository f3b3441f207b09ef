/*
 * Sends bind and unbind requests for an alias as JSON POST bodies through the shared OkHttp
 * client, handing the result to the caller's Callback. Both methods build the body in the same
 * way, leaving out optional identifiers that are empty. The endpoint for each call is fixed when
 * the class loads, according to GlobalEnv.isProduct(). The two push-type constants are provided
 * for callers to pass as pushType.
 */
package com.garronix.b.register;

import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {
    private static final String TAG = "HttpApi";
    public static final String PUSH_TYPE_MI = "MI_PUSH";
    public static final String PUSH_TYPE_B = "B_PUSH";
    /**
     * These are evaluated once at class initialization, so a later change in what
     * GlobalEnv.isProduct() returns does not switch endpoints.
     */
    private static final String BIND_URL = GlobalEnv.isProduct() ? "https://notify.example/notify/bind" : "http://test.notify.example/notify/bind";
    private static final String UNBIND_URL = GlobalEnv.isProduct() ? "https://notify.example/notify/unbind" : "http://test.notify.example/notify/unbind";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static void bindAlias(String pid, String appCode, String userId, String deviceId, String pushType, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            // pId, appCode and pushType are left out when null or empty. userId and deviceId go
            // through putOpt alone, which skips a null value but writes an empty string, so userId
            // "" is sent as "userId":"".
            if (!TextUtils.isEmpty(pid)) {
                json.putOpt("pId", pid);
            }
            if (!TextUtils.isEmpty(appCode)) {
                json.putOpt("appCode", appCode);
            }
            if (!TextUtils.isEmpty(pushType)) {
                json.putOpt("pushType", pushType);
            }
            json.putOpt("userId", userId);
            json.putOpt("deviceId", deviceId);
            json.putOpt("deviceType", "ANDROID");
        } catch (JSONException e) {
            LogDog.recordUeLog(TAG, "setAlias:" + e.getMessage());
        }
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(BIND_URL)
                .post(requestBody)
                .build();
        Call call = OkHttpClientProvider.getClient().newCall(request);
        // enqueue returns at once; later OkHttp calls either onResponse or onFailure on a worker
        // thread.
        call.enqueue(callback);
    }

    /**
     * Unlike bindAlias, this body carries no deviceId, pushType or deviceType, only the user
     * identification.
     */
    public static void unbindAlias(String pid, String appCode, String userId, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(pid)) {
                json.putOpt("pId", pid);
            }
            if (!TextUtils.isEmpty(appCode)) {
                json.putOpt("appCode", appCode);
            }
            json.putOpt("userId", userId);
        } catch (JSONException e) {
            LogDog.recordUeLog(TAG, "unsetAlias:" + e.getMessage());
        }
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(UNBIND_URL)
                .post(requestBody)
                .build();
        Call call = OkHttpClientProvider.getClient().newCall(request);
        call.enqueue(callback);
    }

}
