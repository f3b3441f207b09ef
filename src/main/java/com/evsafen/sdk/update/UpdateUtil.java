/*
 * Runs the app update flow: it asks the version-check service for update info, then either shows a
 * native dialog that can download and install the package or stores the info in static fields to
 * be read later. A silent variant downloads the package into the external cache and reports its
 * path once its MD5 matches. Static state is shared by every instance: the pending info and flag,
 * the last dialog and its activity, the shared HTTP client, the retry task and the silent-check
 * flag. Each instance holds one activity reference and the progress dialog and listener for a
 * single download.
 */
package com.evsafen.sdk.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApkInstaller;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceIdUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.Md5Util;
import com.evsafen.sdk.utils.ObjectMapperHolder;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;
import com.evsafen.sdk.utils.ValueCallback2;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * App update util
 */
public class UpdateUtil {

    public static final String TAG = "UpdateUtil";

    /**
     * Chosen once, when the class loads, from GlobalEnv.isProduct; String.format fills the
     * placeholders with pid, vid and gid in that order.
     */
    static final String CHECK_URL =
            GlobalEnv.isProduct()
            ? "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s"
            : "http://update-beta.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    /**
     * Same check with udid and deviceId added; requestUpdateInfo uses it instead of CHECK_URL when
     * useDeviceUrl is true.
     */
    static final String CHECK_URL_WITH_DEVICE =
            GlobalEnv.isProduct()
            ? "https://update.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s"
            : "http://update-beta.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s";


    /**
     * Built on the first check request from the shared client plus a PartialInterceptor, then
     * reused for all later checks.
     */
    private static OkHttpClient httpClient;

    private WeakReference<Activity> activityRef;
    /**
     * Static and overwritten by checkUpdateWithCallback, startNativeUpdate and every constructor,
     * while the dialog listeners and download callback read it, so the latest assignment decides
     * what they see.
     */
    public static NewAppInfo pendingAppInfo;
    public static boolean hasPendingUpdate = false;
    public static boolean useDeviceUrl = false;

    /**
     * Kept so a later startNativeUpdate can remove a task that is still queued or still retrying
     * before it posts its own.
     */
    private static Runnable pendingCheckTask = null;

    /**
     * Allows one silent check at a time; each completion path of checkUpdateSilently sets it back
     * to false.
     */
    private static AtomicBoolean silentCheckRunning = new AtomicBoolean(false);

    /**
     * Weak references to the last update dialog and the activity it came from, so an older dialog
     * can be closed before a new one appears.
     */
    private static WeakReference<UpdateDialog> dialogRef;
    private static WeakReference<Activity> dialogActivityRef;

    /**
     * Response envelope; only ret true together with status 0 counts as success, and unknown JSON
     * fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Keep
    public static class UpdateInfo {
        public boolean ret;
        public int status;
        public String msg;
        public NewAppInfo data;
        public String wtid;
    }


    public interface CheckCallback {
        void onUpdateInfo(NewAppInfo newAppInfo);

        void onFailure();
    }

    public interface ProgressListener {
        void onStart();

        void onProgress(int progress);

        void onFinish(int installResult);
    }

    public interface ResultCallback {
        void onResult(boolean hasSuccess);
    }


    public static void checkUpdate(final Activity activity, String pid, String vid) {
        Logger.info(TAG, "checkUpdate pid=" + pid + ",vid=" + vid);
        checkUpdateWithCallback(activity, pid, vid, null);
    }


    public static void checkUpdateWithCallback(final Activity activity, String pid, String vid,
            final ResultCallback callback) {
        // onResult(true) means the check succeeded whether or not an update exists; false means a
        // network, HTTP, parse or service-status failure.
        requestUpdateInfo(pid, vid, new CheckCallback() {

            @Override
            public void onUpdateInfo(NewAppInfo newAppInfo) {
                if (newAppInfo == null) {
                    Logger.info(TAG, "checkUpdate() success, newAppInfo null");
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }
                // This runs on the HTTP callback thread; showUpdateDialog moves the dialog work
                // onto the main looper.
                if (newAppInfo.updateByNative) {
                    Logger.info(TAG, ":updateByNative");
                    UpdateUtil updateUtil = new UpdateUtil(activity, newAppInfo);
                    updateUtil.showUpdateDialog();
                } else {
                    Logger.info(TAG,
                            ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
                    // Nothing is shown in this branch; the info waits in static fields until
                    // something reads hasPendingUpdate.
                    pendingAppInfo = newAppInfo;
                    hasPendingUpdate = true;
                }
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onFailure() {
                Logger.info(TAG, ":checkUpdate() failed");
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });

    }

    /**
     * 启动 APP更新弹框
     */
    public static void startNativeUpdate(final NewAppInfo newAppInfo) {
        if (newAppInfo == null) {
            Logger.info(TAG, "checkUpdate() success, newAppInfo null");
            return;
        }

        if (newAppInfo.updateByNative) {
            // Drops a task from an earlier call, including one that is still retrying, so only the
            // latest info gets a dialog.
            MainThreadHandler.getMainHandler().removeCallbacks(pendingCheckTask);
            pendingCheckTask = new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityStackUtil.getTopActivity();
                    if (activity == null) {
                        // 等待有前台 Activity 后再弹框
                        MainThreadHandler.getMainHandler().postDelayed(this, 300);
                        return;
                    }
                    Logger.info(TAG, ":updateByNative");
                    UpdateUtil updateUtil = new UpdateUtil(activity, newAppInfo);
                    updateUtil.showUpdateDialog();
                }
            };
            MainThreadHandler.getMainHandler().post(pendingCheckTask);
        } else {
            Logger.info(TAG,
                    ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
            pendingAppInfo = newAppInfo;
            hasPendingUpdate = true;
        }
    }


    public static void checkUpdateSilently(
            String pid, String vid, final ValueCallback2<String> callback) {
        // Returns at once, without calling the callback, if another silent check has not finished.
        if (!silentCheckRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            requestUpdateInfo(pid, vid, new CheckCallback() {
                @Override
                public void onUpdateInfo(final NewAppInfo newAppInfo) {
                    if (newAppInfo == null) {
                        Logger.info(TAG, ":checkUpdate() success, newAppInfo null");
                        silentCheckRunning.set(false);
                        if (callback != null) {
                            // The callback gets null when there is no update and on every failure;
                            // a non-null value is the absolute path of a file whose MD5 matches
                            // the checksum.
                            callback.accept(null);
                        }
                        return;
                    }
                    File cacheDir = ApplicationUtil.getApplication().getExternalCacheDir();
                    if (cacheDir == null) {
                        Logger.info(TAG, "检测是否有预计下载的文件时获取cacheDir为空");
                        silentCheckRunning.set(false);
                        if (callback != null) {
                            callback.accept(null);
                        }
                        return;
                    }

                    // Any file already in the external cache whose MD5 equals the expected
                    // checksum is reused with no download; the first match wins.
                    File[] files = cacheDir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (Md5Util.verifyMd5(newAppInfo.checksum, file)) {
                                silentCheckRunning.set(false);
                                if (callback != null) {
                                    Logger.info(TAG, "检测有预计下载的文件" + file.getAbsolutePath());
                                    callback.accept(file.getAbsolutePath());
                                }
                                return;
                            }
                        }
                    }
                    Logger.info(TAG, "检测cache目录没有预计下载的文件，进行下载...");
                    Request request = new Request.Builder().url(newAppInfo.updateUrl)
                            .addHeader("is-partical", "").build();
                    // The download uses OkHttpClientProvider's client directly, not the httpClient
                    // built for the version check.
                    OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.info(TAG, ":onFailure " + e.toString());
                            silentCheckRunning.set(false);
                            if (callback != null) {
                                callback.accept(null);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx reply ends the check here, before any file is written.
                            if (!response.isSuccessful()) {
                                if (callback != null) {
                                    callback.accept(null);
                                }
                                Logger
                                        .info(TAG, ":onFailure code=" + response.code());
                                silentCheckRunning.set(false);
                                return;
                            }
                            ResponseBody body = response.body();
                            Application application = ApplicationUtil.getApplication();
                            if (application == null) {
                                Logger.info(TAG, ":checkUpdateSilent application is null");
                                silentCheckRunning.set(false);
                                if (callback != null) {
                                    callback.accept(null);
                                }
                                return;
                            }

                            BufferedSink buf = null;
                            try {
                                File cacheDir = application.getExternalCacheDir();
                                // Saved as the pid plus .apk in the external cache, overwriting an
                                // earlier download with that name, so the scan above finds it next
                                // time if the checksum still matches.
                                File file = new File(cacheDir, GlobalEnv.getPid() + ".apk");
                                buf = Okio.buffer(Okio.sink(file));
                                buf.writeAll(body.source());
                                // Flushed before hashing, so the whole body is on disk when the
                                // MD5 is computed.
                                buf.flush();

                                if (Md5Util.verifyMd5(newAppInfo.checksum, file)) {
                                    if (callback != null) {
                                        callback.accept(file.getAbsolutePath());
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.accept(null);
                                    }
                                    Logger.info(TAG, ":checkMD5 failure!!!!");
                                }
                            } catch (IOException e) {
                                Logger.info(TAG, ":onResponse error:" + e.toString());
                                if (callback != null) {
                                    callback.accept(null);
                                }
                            } finally {
                                // Reset in finally, so a later check can still run when writing or
                                // hashing throws.
                                silentCheckRunning.set(false);
                                if (body != null) {
                                    try {
                                        body.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (buf != null) {
                                    buf.close();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Logger.info(TAG, ":checkUpdate() failed");
                    silentCheckRunning.set(false);
                    if (callback != null) {
                        callback.accept(null);
                    }
                }
            });
        } catch (Exception e) {
            silentCheckRunning.set(false);
            Logger.info(TAG, ":Error when update app" + e.toString());
        }
    }


    /**
     * Builds the check URL, sends it asynchronously and reports the outcome through CheckCallback
     * on OkHttp's callback thread.
     */
    private static void requestUpdateInfo(String pid, String vid, final CheckCallback callback) {
        final ObjectMapper objectMapper = ObjectMapperHolder.getMapper();
        String url = null;

        // useDeviceUrl is read on every request, so changing it only affects checks made
        // afterwards.
        if (useDeviceUrl) {
            url = String.format(
                    CHECK_URL_WITH_DEVICE,
                    pid,
                    vid,
                    GidHelper.getInstance(ApplicationUtil.getApplication()).getGid(),
                    GlobalEnv.getEnvironment("UDID"),
                    DeviceIdUtils.getDeviceId2());
        } else {
            url = String
                    .format(CHECK_URL, pid, vid,
                            GidHelper.getInstance(ApplicationUtil.getApplication()).getGid());
        }

        final Request request = new Request.Builder().url(url).build();

        // Created only on the first request; later requests reuse the same client and its
        // interceptor.
        if (httpClient == null) {
            httpClient = OkHttpClientProvider.getClient().newBuilder().addInterceptor(
                    new PartialInterceptor(ApplicationUtil.getApplication())).build();
        }

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG, "connect fail: " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = null;
                try {
                    body = response.body();
                    if (response.isSuccessful()) {
                        String json = body.string();
                        UpdateInfo updateInfo = objectMapper.readValue(json, UpdateInfo.class);
                        // Success needs both ret true and status 0; data can still be null, which
                        // the callers treat as no update.
                        if (updateInfo.ret && updateInfo.status == 0) {
                            if (callback != null) {
                                // An exception thrown inside onUpdateInfo is caught below as well
                                // and is then followed by onFailure.
                                callback.onUpdateInfo(updateInfo.data);
                            }
                        } else {
                            Logger.info(
                                    TAG,
                                    String.format(
                                            "升级接口错误 错误码:%s msg:%s",
                                            updateInfo.status,
                                            (updateInfo.msg == null ? "" : updateInfo.msg)));
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    } else {
                        Logger.info(TAG, ":connect fail: " + response.code());
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                } catch (Exception e) {
                    Logger.info(TAG, ":onResponse" +  e.toString());
                    if (callback != null) {
                        callback.onFailure();
                    }
                } finally {
                    // Closing happens in finally, so the body is released on every path, including
                    // parse errors.
                    if (body != null) {
                        try {
                            body.close();
                        } catch (Exception e) {
                            //pass
                        }
                    }
                }
            }
        });
    }


    /**
     * Also overwrites the static pendingAppInfo, so the most recently created instance decides
     * what every listener and callback reads.
     */
    public UpdateUtil(Activity activity, NewAppInfo appInfo) {
        activityRef = new WeakReference<>(activity);
        pendingAppInfo = appInfo;
    }

    /**
     * 展示升级提示
     */
    void showUpdateDialog() {
        if (activityRef == null) {
            return;
        }
        final Context context = activityRef.get();
        if (context == null) {
            return;
        }
        // Posted to the context's main looper, because callers can be on an HTTP callback thread.
        Handler updateHandler = new Handler(context.getMainLooper());
        updateHandler.post(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                // The cancel button acknowledges and, for a forced update, quits the app; the
                // action button starts the download.
                UpdateDialog.Builder updateDialogBuilder = new UpdateDialog.Builder(context)
                        .setMessage(pendingAppInfo.updateMessage)
                        .setCancelButton("我知道了", acknowledgeListener)
                        .setActionButton("立即下载", downloadListener);
                if (pendingAppInfo.forceUpdate) {
                    updateDialogBuilder.setTitle("当前版本不再受支持,需要更新");
                } else {
                    updateDialogBuilder.setTitle("版本更新");
                }

                UpdateDialog lastDialog = null;
                if (dialogRef != null) {
                    lastDialog = dialogRef.get();
                }
                // An older dialog that is still showing is dismissed only while its activity is
                // neither finishing nor destroyed.
                if (lastDialog != null && lastDialog.isShowing()) {
                    Activity activity = null;
                    if (dialogActivityRef != null) {
                        activity = dialogActivityRef.get();
                    }
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        lastDialog.dismiss();
                    }
                }

                UpdateDialog updateDialog = updateDialogBuilder.create();
                // Not cancelable, so the back key and outside taps cannot close it; only the
                // buttons dismiss it.
                updateDialog.setCancelable(false);
                updateDialog.show();
                // Stored after show, so the next call can find and dismiss this dialog.
                dialogRef = new WeakReference<>(updateDialog);
                dialogActivityRef = activityRef;
            }
        });
    }

    BaseDialog.DialogListeners.AcknowledgeListener acknowledgeListener = new BaseDialog.DialogListeners.AcknowledgeListener() {

        @Override
        public void onClick() {
            // For a forced update, acknowledging quits the app; otherwise the button handler only
            // closes the dialog.
            if (pendingAppInfo.forceUpdate && activityRef != null) {
                AppLifecycleUtils.quitApp(activityRef.get());
            }
        }
    };

    BaseDialog.DialogListeners.ConfirmListener downloadListener = new BaseDialog.DialogListeners.ConfirmListener() {

        @Override
        public void onClick() {
            downloadUpdate(pendingAppInfo.updateUrl);
        }
    };


    /**
     * 更新apk
     */
    public void downloadUpdate(String updateUrl) {
        downloadUpdateWithListener(updateUrl, null);
    }

    public void downloadUpdateWithListener(String updateUrl, ProgressListener listener) {
        progressListener = listener;
        // The progress dialog is posted before the URL and activity checks run.
        showProgressDialog();
        if (TextUtils.isEmpty(updateUrl)) {
            return;
        }
        if (activityRef == null) {
            return;
        }
        // The name is the text after the last slash: a URL ending in /app-2.apk gives app-2.apk,
        // and a URL with no slash gives the whole URL, because lastIndexOf returns -1 and the
        // substring starts at 0.
        String fileName =
                updateUrl.substring(updateUrl.lastIndexOf("/") + 1, updateUrl.length());
        // isForce is always true on this path.
        DownloadManager.getInstance(activityRef.get())
                .startDownload(updateUrl, fileName, true, downloadCallback);
    }

    private ProgressListener progressListener = null;

    DownloadListener downloadCallback = new DownloadListener() {

        @Override
        public void onStart(String... s) {
            if (progressListener != null) {
                progressListener.onStart();
            }
        }

        @Override
        public void onProgress(Integer... values) {
            // values[0] over values[1] as a whole percentage, using float division so that small
            // ratios do not truncate to 0; for example 512 and 2048 give 25.
            int progress = (int) (((float) values[0] / values[1]) * 100f);
            progressDialog.setProgress(progress);
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onFinish(final String filePath, final int status) {
            if (progressListener != null) {
                progressListener.onFinish(status);
            }
            // progressListener.onFinish runs first on the calling thread; the toast, install and
            // dismiss work is posted to the main thread.
            MainThreadHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        // On failure during a forced update, the activity is finished rather than
                        // left running the old version.
                        if (status == -1) {
                            ToastUtils.show(Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT));
                            if (pendingAppInfo.forceUpdate) {
                                activity.finish();
                            }
                        } else if (status == 2) {
                            File apkFile = new File(filePath);
                            // The file is installed only when its MD5 matches the expected
                            // checksum; a mismatch gets the same toast and forced-update finish as
                            // a failed download.
                            if (pendingAppInfo != null
                                    && Md5Util.verifyMd5(pendingAppInfo.checksum, apkFile)) {
                                Logger.info(TAG, ":download start install");
                                Logger.reportError("download", "start install");
                                ApkInstaller.installApk(activity, apkFile);
                            } else {
                                Logger.info(TAG, ":checkMD5 failure!!!!");
                                ToastUtils.show(Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT));
                                if (pendingAppInfo != null && pendingAppInfo.forceUpdate) {
                                    activity.finish();
                                }
                            }
                        }

                        // Dismissed only while the activity is still alive, and any exception from
                        // dismiss is caught.
                        if (progressDialog != null && progressDialog.isShowing() && !activity
                                .isFinishing() && !activity.isDestroyed()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });

        }

    };
    private ProgressDialog progressDialog;

    /**
     * Each call builds a new horizontal progress dialog on the main thread, with a maximum of 100
     * and no way to cancel it.
     */
    void showProgressDialog() {
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activityRef != null) {
                        progressDialog = new ProgressDialog(activityRef.get());
                        progressDialog.setMax(100);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle("下载进度");
                        // Subtracting the current progress puts the bar back to 0.
                        progressDialog.incrementProgressBy(-progressDialog.getProgress());
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns 1 when the package lookup throws.
     */
    private static int getVersionCode(Context context) {
        int version = 1;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return version;
    }

}
