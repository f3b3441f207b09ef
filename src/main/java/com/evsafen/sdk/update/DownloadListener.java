/*
 * Callback set for a download: start, progress values, and final outcome.
 */
package com.evsafen.sdk.update;

/**
 * 下载进度回调：status 2为成功，-1为失败。
 */
public interface DownloadListener {
    void onStart(String... s);

    void onProgress(Integer... values);

    void onFinish(String filePath, int status);
}
