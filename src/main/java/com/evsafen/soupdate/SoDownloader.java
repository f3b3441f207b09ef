/*
 * Downloads a native library file into the app's files directory on OkHttp's background threads.
 * download enqueues the request and retries every 10 seconds on network failure. On a successful
 * HTTP status it hands the body to saveResponse, which writes a temporary file and renames it over
 * the target. The callback receives the final File only when that rename succeeded.
 */
package com.evsafen.soupdate;

import android.content.Context;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class SoDownloader {
    private Context context;
    /**
     * Built from the shared client with PartialInterceptor added, so every request goes through
     * that interceptor.
     */
    private OkHttpClient client = OkHttpClientProvider.getClient().newBuilder().addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication())).build();

    public interface DownloadCallback {
        void onDownloadSuccess(File so);
    }

    public SoDownloader(Context context) {
        this.context = context;
    }

    public void download(final String url, final String fileName, final DownloadCallback callback) {
        Request request = new Request.Builder().url(url).addHeader("is-partical", "true").build();
        client.newCall(request).enqueue(new Callback() {
            // Reposts the whole download through the main handler. There is no retry limit, so a
            // request that keeps failing is retried every 10 seconds.
            @Override
            public void onFailure(Call call, IOException e) {
                // 失败后10秒重试
                MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        download(url, fileName, callback);
                    }
                }, 10000);
            }

            // Non-2xx responses end the attempt silently, with no callback and no retry. The
            // callback runs on OkHttp's thread, not on the main thread.
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    File so = saveResponse(response, fileName);
                    if (callback != null && so != null) {
                        callback.onDownloadSuccess(so);
                    }
                }
            }
        });
    }

    /**
     * Writing to so.temp first means the target is replaced only once the full body is on disk;
     * any existing target is deleted just before the rename. An IOException or a failed rename
     * returns null. The response is closed in finally in every case.
     */
    private File saveResponse(Response response, String fileName) {
        File soFile = null;
        boolean isSuccess = false;
        BufferedSink bufferedSink = null;
        try {
            soFile = new File(context.getFilesDir(), fileName);
            File tempSoFile = new File(context.getFilesDir(), "so.temp");
            if (!tempSoFile.getParentFile().exists()) {
                tempSoFile.mkdirs();
            }
            if (tempSoFile.exists()) {
                tempSoFile.delete();
            }
            BufferedSource bufferedSource = response.body().source();
            bufferedSink = Okio.buffer(Okio.sink(tempSoFile));
            bufferedSink.writeAll(bufferedSource);
            bufferedSink.flush();
            if (soFile.exists()) {
                soFile.delete();
            }
            isSuccess = tempSoFile.renameTo(soFile);
        } catch (IOException e) {
            Logger.error("","",e);
        } finally {
            try {
                response.close();
                Logger.debug(SoUpdateManager.LOG_TAG, "close response");
                if (bufferedSink != null) {
                    bufferedSink.close();
                }
            } catch (IOException e1) {
                Logger.error("","",e1);
            }
        }
        if (isSuccess) {
            return soFile;
        }
        return null;
    }


}
