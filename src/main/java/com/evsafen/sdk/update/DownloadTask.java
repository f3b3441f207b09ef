/*
 * Downloads one file over HTTP on a background thread into a temporary name, then renames it and
 * reports through a DownloadListener. configure must run before execute, because doInBackground
 * reads the file name from the DownloadInfo. execute takes the URL and the target directory as its
 * two string parameters. The worker thread streams the body to disk and publishes throttled
 * progress, and onProgressUpdate and onPostExecute then forward to the listener on the main
 * thread. The state field is static, so the last finished task's result is shared by all
 * instances.
 */
package com.evsafen.sdk.update;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = -1;
    String logTag = "DownloadTask";
    private Context context;
    private String filePath;
    private DownloadInfo apkInfo;
    private boolean clearOldApks = false;
    private String downloadUrl;
    private DownloadListener listener;
    /**
     * Shared by every instance; only onDownloadFinished writes it, and only with STATE_SUCCESS or
     * STATE_FAILED.
     */
    private static int state = STATE_IDLE;

    public DownloadTask() {
    }

    public DownloadListener getListener() {
        return this.listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the shared state is STATE_RUNNING; otherwise it executes a fresh task,
     * which carries none of this instance's listener or configuration.
     */
    public void startDownload(String url, String filePath) {
        if (state != STATE_RUNNING)
            new DownloadTask().execute(url, filePath);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String url = params[0];
        // params[1] is joined to the name with no separator, so it must end with one; for
        // "/sdcard/dl/" and "app.apk" the download goes to "/sdcard/dl/app.tmp".
        String filePath = params[1] + toTempName(apkInfo.getFileName());
        boolean success = false;
        InputStream is = null;
        FileOutputStream os = null;

        try {
            File file = new File(filePath);
            File fileParent = file.getParentFile();
            if (!fileParent.exists()) {
                // 不存在就创建文件夹
                if (!fileParent.mkdirs()) {
                    Logger.reportError(logTag, "Cannot create path: " + fileParent.getPath());
                    return false;
                }
            }
            // With clearOldApks set, every file in the target directory whose name ends in .apk,
            // in any letter case, is deleted before the download; each delete result is logged as
            // true or false next to the name.
            if (clearOldApks && fileParent.listFiles() != null) {
                // 清除覆盖安装的老文件
                StringBuilder sb = new StringBuilder();
                for (File oldApk : fileParent.listFiles()) {
                    if (oldApk.getName().toLowerCase().endsWith(".apk")) {
                        sb.append("\n").append(oldApk.delete()).append(":").append(oldApk.getName());
                    }
                }
                if (sb.length() > 0) {
                    Logger.reportError(logTag, "delete apk file:" + sb.toString());
                }
            }
            // The output file is opened, and so created empty, before the connection is made, so a
            // failed request leaves an empty temp file behind.
            os = new FileOutputStream(file);

            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // Any code other than 200 ends the task with false.
            if (conn.getResponseCode() != 200) {
                Logger.reportError(logTag, "Access " + url + " failed. Code:" + conn.getResponseCode());
                return false;
            }

            int length = conn.getContentLength();
            Logger.info(logTag, "get length" + length);
            is = conn.getInputStream();
            byte[] b = new byte[1024];
            int temp = 0;
            int preProgress = 0;
            int loaded = 0;
            while ((temp = is.read(b)) != -1) {
                os.write(b, 0, temp);
                loaded += temp;
                // Publishes roughly once per 4 percent: preProgress counts publishes, and the next
                // publish needs progress of at least 4 times that count. For example, 0% is
                // published, then 3% is skipped because 4 is needed, then 5% is published and the
                // next one needs 8. An unknown length of -1 makes progress negative, so nothing is
                // published.
                int progress = (int) ((loaded / (float) length) * 100);
                if (progress >= preProgress * 4) {
                    Logger.debug(logTag, "publish got progress:" + progress + " loaded:" + loaded + " total:" + length);
                    preProgress++;
                    // Passes raw byte counts, loaded then total, not the percentage, and the
                    // listener receives them in this order.
                    publishProgress(loaded, length);
                }
            }

            os.flush();
            success = true;
            Logger.info(logTag, "Succeed to save to " + filePath);
            // This field is set only here, so a failed task reports its earlier value to the
            // listener, which is null for a new task.
            this.filePath = filePath;
            this.filePath = this.filePath + this.apkInfo.getFileName();
            file.renameTo(new File(this.filePath));
        } catch (IOException e) {
            // IO failures are logged and leave success false; the finally block still closes both
            // streams.
            Logger.reportError(logTag, "Download app failed: " + e.getMessage());
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                Logger.reportError(logTag, "Download app failed: " + e.getMessage());
            }
        }

        return success;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notifyProgress(values);
    }

    protected void notifyProgress(Integer... values) {
        if (listener != null) {
            listener.onProgress(values);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        onDownloadFinished(aBoolean);
    }

    /**
     * Runs on the main thread after doInBackground; it records the shared state and hands the
     * listener the stored path plus STATE_SUCCESS or STATE_FAILED.
     */
    protected void onDownloadFinished(Boolean success) {
        if (success) {
            state = STATE_SUCCESS;
            Logger.info(logTag, "Download over.");
        } else {
            state = STATE_FAILED;
        }

        if (listener != null) {
            listener.onFinish(filePath, state);
        }
    }

    /**
     * Must be called before execute, because doInBackground needs apkInfo for the file name.
     */
    public void configure(DownloadInfo apkInfo, boolean clearOldApks) {
        this.apkInfo = apkInfo;
        this.clearOldApks = clearOldApks;
    }

    /**
     * Swaps a trailing lowercase ".apk" for ".tmp", so "app.apk" becomes "app.tmp"; other names,
     * including "APP.APK", are returned unchanged, so in that case the temp file shares the final
     * name.
     */
    private String toTempName(@NonNull String fileName) {
        String temp;
        if (fileName.endsWith(".apk")) {
            temp = fileName.substring(0, fileName.length() - 4) + ".tmp";
        } else {
            temp = fileName;
        }
        return temp;
    }
}
