/*
 * Performs two asynchronous HTTP calls on a shared OkHttp client. One is a GET that fetches a
 * video capture configuration, and the other is a multipart POST that uploads a file with device
 * identifiers. Both parse a JSON envelope of ret, status, msg and data through the shared Jackson
 * mapper, and both treat ret false or a non-zero status as failure. Callbacks run on OkHttp worker
 * threads, not the caller's thread, and failure paths report the message and call onError when a
 * callback is given.
 */
package com.obdetro.react.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * Derived from the provider's client, so it shares that client's connection pool and
     * dispatcher while adding its own timeouts and interceptor; it is built once at class load.
     */
    private static final OkHttpClient client = OkHttpClientProvider.getClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication()))
            .build();

    /**
     * Payload under data in the configuration response; unknown JSON fields are ignored rather
     * than failing the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Keep
    public static class VideoCaptureInfo {
        public String pid;
        public String vid;
        public String gid;

        public boolean shouldRecord;
        public boolean shouldUpload;
        public boolean wifi;
        public int recordTimeInterval;
        public int sendTimeInterval;
        public int maxCount;

        /**
         * When the JSON omits these fields they stay at -1, so an absent value reads differently
         * from zero.
         */
        public int invalidImageFrame = -1;
        public int locationImageIncludeSuccessMs = -1;
        public int locationImageExcludeSuccessMs = -1;
        public int maxUploadVideoOneDay = -1;

        @Override
        public String toString() {
            return "VideoCaptureInfo{" +
                    "pid='" + pid + '\'' +
                    ", vid='" + vid + '\'' +
                    ", gid='" + gid + '\'' +
                    ", shouldRecord=" + shouldRecord +
                    ", shouldUpload=" + shouldUpload +
                    ", wifi=" + wifi +
                    ", recordTimeInterval=" + recordTimeInterval +
                    ", sendTimeInterval=" + sendTimeInterval +
                    ", maxCount=" + maxCount +
                    ", invalidImageFrame=" + invalidImageFrame +
                    ", locationImageIncludeSuccessMs=" + locationImageIncludeSuccessMs +
                    ", locationImageExcludeSuccessMs=" + locationImageExcludeSuccessMs +
                    '}';
        }
    }

    /**
     * Envelope for the configuration call, with data parsed straight into VideoCaptureInfo.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Keep
    public static class UpdateInfo {
        public boolean ret;
        public int status;
        public String msg;
        public String wtid;
        public VideoCaptureInfo data;
    }

    /**
     * Envelope for the upload call, where data is a plain string handed to StringCallback.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Keep
    private static class ResponseResult {
        public boolean ret;
        public int status;
        public String msg;
        public String wtid;
        public String data;
    }

    public interface VideoInfoCallback {
        void onSuccess(VideoCaptureInfo videoCaptureInfo);
        void onError();
    }

    public interface StringCallback {
        void onSuccess(String result);
        void onError();
    }

    /**
     * The callback may be null, in which case the request still runs and only logs. onSuccess
     * receives data, which is null if the response had no data field.
     */
    public static void  fetchUpdateInfo(final String url,
                                        final VideoInfoCallback callback) {
        final ObjectMapper mapper = ObjectMapperHolder.getMapper();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.reportMessage(TAG + "connect fail: " + e.getMessage());
                Logger.error(TAG, "connect fail: " + e.getMessage());
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status counts as failure without reading the body.
                if (!response.isSuccessful()) {
                    Logger.reportMessage(TAG + ":connect fail: " + response.code());
                    Logger.error(TAG, "connect fail: " + response.code());
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    ResponseBody body = response.body();
                    // The whole body is read into memory as one string before parsing.
                    String result = body.string();
                    UpdateInfo updateInfo;
                    try {
                        updateInfo = mapper.readValue(result, UpdateInfo.class);
                        // Example: {"ret":true,"status":0,"data":{...}} succeeds, while ret false
                        // or a status of 3 goes to onError with the logged code and msg.
                        if (!updateInfo.ret || updateInfo.status != 0) {
                            Logger.reportMessage(TAG + String.format("HttpUtils " + "错误码:%s msg:%s"
                                    , updateInfo.status
                                    , updateInfo.msg == null ? "" : updateInfo.msg));
                            Logger.error(TAG, String.format(
                                    " 错误码:%s msg:%s"
                                    , updateInfo.status
                                    , updateInfo.msg == null ? "" : updateInfo.msg));
                            if (callback != null) {
                                callback.onError();
                            }
                            // The finally block still closes the body after this early return.
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(updateInfo.data);
                        }
                    } catch (Exception e) {
                        Logger.reportMessage(TAG + ":onResponse" + e.toString());
                        Logger.error(TAG, "onResponse: ", e);
                        if (callback != null) {
                            callback.onError();
                        }
                    } finally {
                        try {
                            if (body != null) {
                                body.close();
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the file as part "file" with filename "file" and octet-stream type, plus pid, vid and
     * gid form fields read at call time.
     */
    public static void uploadFile(String url, File file, final StringCallback callback) {
        final ObjectMapper mapper = ObjectMapperHolder.getMapper();
        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody requestBody = RequestBody.create(mediaType, file);

        RequestBody fileBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file", requestBody)
                .addFormDataPart("pid", GlobalEnv.getPid())
                .addFormDataPart("vid", GlobalEnv.getVid())
                .addFormDataPart("gid", GidHelper.getInstance(ApplicationUtil.getApplication()).getGid())
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(fileBody)
                .build();
        // Response handling follows fetchUpdateInfo, except that data is a string.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure here is reported but not passed to Logger.error.
                Logger.reportMessage(TAG + " onFailure : " + e.getMessage());
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Logger.reportMessage(TAG + ":connect fail: " + response.code());
                    Logger.error(TAG, "connect fail: " + response.code());
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    ResponseBody body = response.body();
                    String result = body.string();
                    ResponseResult updateInfo;
                    try {
                        updateInfo = mapper.readValue(result, ResponseResult.class);
                        if (!updateInfo.ret || updateInfo.status != 0) {
                            Logger.reportMessage(TAG + String.format("Tinker补丁接口错误 " + "错误码:%s msg:%s"
                                    , updateInfo.status
                                    , updateInfo.msg == null ? "" : updateInfo.msg));
                            Logger.error(TAG, String.format(
                                    "Tinker补丁接口错误 错误码:%s msg:%s"
                                    , updateInfo.status
                                    , updateInfo.msg == null ? "" : updateInfo.msg));
                            if (callback != null) {
                                callback.onError();
                            }
                            return;
                        }
                        // A successful envelope with empty or missing data triggers neither
                        // callback.
                        if (callback != null && !TextUtils.isEmpty(updateInfo.data)) {
                            callback.onSuccess(updateInfo.data);
                        }
                    } catch (Exception e) {
                        Logger.reportMessage(TAG + ":onResponse" + e.toString());
                        Logger.error(TAG, "onResponse: ", e);
                        if (callback != null) {
                            callback.onError();
                        }
                    } finally {
                        try {
                            // Closing is best-effort, and exceptions thrown by close are
                            // swallowed.
                            if (body != null) {
                                body.close();
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }
        });
    }

}
