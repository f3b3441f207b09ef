package com.evsafen.sdk.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadManager {

    private Context context;
    private DownloadTask downloadTask;
    File downloadDir;

    private static DownloadManager instance;

    private DownloadManager(Context context) {
        this.context = context;
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept, and its download directory is resolved
            // once; contexts passed on later calls are ignored.
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public void startDownload(String updateUrl, String fileName, boolean isForce,
            DownloadListener downloadCallback) {
        DownloadInfo downloadInfo = new DownloadInfo(updateUrl, fileName);
        // Every call creates a fresh task and replaces the stored reference.
        downloadTask = new DownloadTask();
        downloadTask.configure(downloadInfo, isForce);
        downloadTask.setListener(downloadCallback);
        downloadTask.execute(updateUrl, getDownloadDirPath());
    }

    public String getDownloadDirPath() {
        // Gives the directory with a trailing slash, or an empty string when external storage
        // returned no directory.
        return downloadDir != null ? downloadDir.toString() + "/" : "";
    }
}
