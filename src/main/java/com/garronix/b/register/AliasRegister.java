/*
 * Binds the current user and device identifiers on a server and keeps retrying until the server
 * reports success or stop is called. The setters collect identifiers and clear the success flag
 * when a non-null value differs from the stored one. start checks that deviceId, userId and pid
 * are present and that no success is recorded, then posts retryTask on the handler from
 * MainThreadHandler. retryTask calls register, which sends the fields through HttpApi.bindAlias.
 * Only an HTTP 200 whose body parses with success true sets success; every other outcome posts
 * retryTask again ten seconds later.
 */
package com.garronix.b.register;

import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AliasRegister {
    private static final String TAG = "AliasRegister";
    private String pid;
    private String appCode;
    private String userId;
    private String deviceId;
    private String pushType;
    /**
     * retryTask checks this flag when it runs, so a retry queued before stop, or posted by a late
     * failure after stop, does nothing.
     */
    private boolean stopped = false;
    /**
     * Set only by onRegisterSuccess and cleared by the setters; while it is true, start does not
     * post anything.
     */
    private boolean success = false;
    private Handler handler = MainThreadHandler.getMainHandler();
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                register();
            }
        }
    };

    public void setPid(String pid) {
        // A null argument never clears success but still replaces the field. For example, after
        // "a" registered successfully, setPid(null) leaves success true with pid null.
        if (pid != null && !pid.equals(this.pid)) {
            success = false;
        }
        this.pid = pid;
    }

    public void setAppCode(String appCode) {
        if (appCode != null && !appCode.equals(this.appCode)) {
            success = false;
        }
        this.appCode = appCode;
    }

    public void setUserId(String userId) {
        if (userId != null && !userId.equals(this.userId)) {
            success = false;
        }
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId != null && !deviceId.equals(this.deviceId)) {
            success = false;
        }
        this.deviceId = deviceId;
    }

    public void setPushType(String pushType) {
        if (pushType != null && !pushType.equals(this.pushType)) {
            success = false;
        }
        this.pushType = pushType;
    }

    private void register() {
        // OkHttp runs this callback on one of its own worker threads, not on the handler's thread,
        // so the success flag and retry scheduling are reached from there.
        HttpApi.bindAlias(pid, appCode, userId, deviceId, pushType, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onRegisterFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // Reading the body can throw IOException, and Jackson parse errors are
                        // IOExceptions too; both land in the catch below and retry like any other
                        // failure.
                        String string = response.body().string();
                        LogDog.recordUeLog(TAG, "onResponse:" + string);
                        AliasResponse aliasResponse = ObjectMapperHolder.getMapper().readValue(string, AliasResponse.class);
                        // A body without a success field parses to false, because the property
                        // defaults to false, and is treated as a failure.
                        if (aliasResponse != null && aliasResponse.success) {
                            onRegisterSuccess();
                        } else {
                            onRegisterFailure(new Exception("返回结果失败"));
                        }
                    } catch (IOException e) {
                        onRegisterFailure(e);
                    }
                } else {
                    // Any status other than 200, including other 2xx codes, counts as a failure
                    // and schedules a retry.
                    onRegisterFailure(new IllegalStateException("http 错误 code:" + response.code()));
                }
            }
        });
    }

    private void onRegisterSuccess() {
        LogDog.recordUeLog(TAG, "设置别名成功:" + this);
        success = true;
    }

    private void onRegisterFailure(Exception e) {
        LogDog.recordUeLog(TAG, "设置别名失败:" + this + "#error:" + e.getMessage());
        // retry after 10 seconds
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 10000);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AliasRegister###");
        sb.append("pid:").append(pid)
                .append(" appCode:").append(appCode)
                .append(" userId:").append(userId)
                .append(" deviceId:").append(deviceId)
                .append(" pushType:").append(pushType);
        return sb.toString();
    }

    public void start() {
        LogDog.recordUeLog(TAG, "startIfNotSet");
        if (shouldStart()) {
            stopped = false;
            // The first attempt is posted rather than called, so it runs on the handler's thread
            // through the same stopped check as later retries.
            handler.post(retryTask);
        }
    }

    private boolean shouldStart() {
        // The checks run in this order and stop at the first that fails, logging it and returning
        // false; empty appCode or pushType does not block a start.
        if (TextUtils.isEmpty(deviceId)) {
            LogDog.recordUeLog(TAG, "checkShouldStart mDeviceId:" + deviceId);
        } else if (TextUtils.isEmpty(userId)) {
            LogDog.recordUeLog(TAG, "checkShouldStart mUserId:" + userId);
        } else if (TextUtils.isEmpty(pid)) {
            LogDog.recordUeLog(TAG, "checkShouldStart mPid:" + pid);
        } else if (success) {
            LogDog.recordUeLog(TAG, "checkShouldStart mSuccess:" + success);
        } else {
            return true;
        }
        return false;
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(retryTask);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AliasResponse {
        public boolean success;
        public int code;
        public String message;
        public String data;
    }
}
