/*
 * Asks an update service, asynchronously, whether a newer native library version exists for the
 * given param, and reports the outcome through SoUpdateCallback. checkVersion formats the param's
 * pid, vid and gid into the test or production template chosen by GlobalEnv. It enqueues the
 * request on the shared OkHttp client and hands any HTTP response to handleResponse.
 * handleResponse parses the body into SoUpdateResult and picks onSuccess or onError. The callbacks
 * run on an OkHttp dispatcher thread, not on the caller's thread.
 */
package com.evsafen.soupdate;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求so库是否更新
 */

public class SoUpdateChecker {
    private static final String testUrlTemplate = "http://ms.test-env.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";
    private static final String productUrlTemplate = "https://ms.prod-env.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";
    /**
     * Shared by every SoUpdateChecker instance and set once in the static block below.
     */
    private static final OkHttpClient httpClient;

    static {
        httpClient = OkHttpClientProvider.getClient();
    }

    /**
     * onError gets null when the request failed, the status was not 2xx, or the body could not be
     * parsed. It gets the parsed result when the server answered with ret false or a non-zero
     * status.
     */
    public interface SoUpdateCallback {
        void onSuccess(SoUpdateResult.SoInfo soInfo);

        void onError(SoUpdateResult soUpdateResult);
    }

    public void checkVersion(SoUpdateParam param, final SoUpdateCallback callback) {
        // A null param ends the call without notifying the callback.
        if (param == null) {
            return;
        }
        String url = String.format(getUrlTemplate(), param.pid, param.vid, param.gid);
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, callback);
            }
        });
    }

    /**
     * Success needs both ret true and status 0, so a reply with ret true and status 3 goes to the
     * error branch with the parsed result. The response is closed directly on the non-2xx path and
     * in finally on the parsing path.
     */
    private void handleResponse(Response response, SoUpdateCallback callback) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            if (callback != null)
                callback.onError(null);
            return;
        }
        // The body is read outside the try, so an IOException while reading it propagates to
        // OkHttp instead of becoming onError.
        String responseStr = response.body().string();
        try {
            SoUpdateResult soUpdateResult = ObjectMapperHolder.getMapper().readValue(responseStr, SoUpdateResult.class);
            if (soUpdateResult.ret && soUpdateResult.status == 0) {
                if (callback != null) {
                    callback.onSuccess(soUpdateResult.data);
                }
            } else {
                // The failure is saved to the UE log under so_update_info and also written to
                // Logger, with a null msg replaced by an empty string.
                UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveKeyValue("so_update_info", String.format("升级接口错误 错误码:%s msg:%s", soUpdateResult.status, soUpdateResult.msg == null ?
                        "" : soUpdateResult.msg));
                Logger.error("so_update_info", String.format("升级接口错误 错误码:%s msg:%s", soUpdateResult.status, soUpdateResult.msg == null ?
                        "" : soUpdateResult.msg));
                if (callback != null) {
                    callback.onError(soUpdateResult);
                }
            }
        } catch (Exception ex) {
            // Any exception from parsing or from the callbacks lands here, including one thrown
            // inside onSuccess, and is reported as onError(null).
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveRnxMessage("so_update_info:onResponse" + ex.toString());
            Logger.error("so_update_info", "onResponse: ", ex);
            if (callback != null) {
                callback.onError(null);
            }
        } finally {
            response.close();
        }
    }

    private String getUrlTemplate() {
        // The template is chosen on every call, so a change in GlobalEnv takes effect on the next
        // check.
        return GlobalEnv.isProduct() ? productUrlTemplate : testUrlTemplate;
    }
}
