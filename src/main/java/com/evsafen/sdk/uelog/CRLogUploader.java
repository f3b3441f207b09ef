/*
 * Sends log entries to a shared UeLogHelper store under a common lock, and periodically uploads
 * the store's batched logs as a gzipped JSON POST. Uploads are started by two paths: a listener
 * registered in the constructor fires when the store reports the "ueLogs" directory, and a Timer
 * task fires on a repeating interval. The uploading flag lets only one request run at a time. Both
 * HTTP callbacks rearm the timer and then clear that flag. The interval is offlineUploadDelay
 * while the store still has data, and onlineUploadDelay otherwise.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.evsafen.sdk.cutandroll.CRHelper;
import com.evsafen.sdk.cutandroll.UeLogHelper;
import com.evsafen.sdk.uelog.http.GzipRequestBody;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UELog log发送器
 */
public class CRLogUploader extends UELogHelper {

    // 可写的logType
    private static final int LOG_TYPE = 1;
    /**
     * Singleton created on the first getInstance call; later calls ignore their Context argument.
     */
    private static CRLogUploader instance4 = null;
    /**
     * Shared store held statically; set by the first constructor and reused afterwards.
     */
    private static UeLogHelper cutAndRollManager = null;
    private static final String TAG = "CRHelper";
    public static String uploadUrl;
    /**
     * Both delays are read each time the timer is armed and chosen by hasPendingLogs.
     */
    static long onlineUploadDelay;//ms
    static long offlineUploadDelay;//ms

    private Context context;
    /**
     * True from a successful compareAndSet in uploadCachedLogs until a callback or the exception
     * path in upload clears it.
     */
    private AtomicBoolean uploading;
    private List<String> pendingNames;
    private Timer timer;
    /**
     * Serialises every write into the store across saveJson, saveKeyValue, saveLogString and
     * saveRnxMessage.
     */
    private final Object lock;
    private TimerTask timerTask;
    private Handler handler;

    private Callback uploadCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Logger.error(TAG, "Log发送失败", e);
            // The timer is rearmed before the flag is cleared; a task that fires in between
            // returns early at the compareAndSet.
            scheduleNext();
            uploading.set(false);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                if (response.isSuccessful()) {
                    Logger.info(TAG, "传输成功");
                    // Only a 2xx response marks the data as uploaded; any other status leaves it
                    // in the store for the next run.
                    cutAndRollManager.markUploaded(LOG_TYPE);
                }
            } finally {
                //关闭response
                response.close();
            }
            scheduleNext();
            uploading.set(false);
        }
    };
    private CRHelper.OnCheckHasSendListener logListener = new CRHelper.OnCheckHasSendListener() {
        @Override
        public void onHasSendFile(String dirName) {
            // Only the "ueLogs" directory triggers an upload; any other name is ignored.
            if (dirName.equals("ueLogs")) {
                uploadCachedLogs();
            }
        }
    };

    @Override
    public void flush() {
        cutAndRollManager.flushLogs();
    }

    @Override
    public Handler createHandler() {
        return this.handler;
    }

    @Override
    public HttpUrl getUploadUrl() {
        // HttpUrl.get throws IllegalArgumentException if uploadUrl is not a well-formed http or
        // https URL.
        return HttpUrl.get(CRLogUploader.uploadUrl);
    }

    public static CRLogUploader getInstance(Context context) {
        if (instance4 == null) {
            synchronized (CRLogUploader.class) {
                if (instance4 == null) {
                    instance4 = new CRLogUploader(context);
                }
            }
        }
        return instance4;
    }

    /**
     * Registers the send listener and starts a dedicated HandlerThread whose looper backs the
     * handler returned by createHandler.
     */
    CRLogUploader(Context context) {
        this.context = context;
        uploading = new AtomicBoolean();
        pendingNames = new ArrayList<>();
        lock = new Object();

        if (cutAndRollManager == null) {
            cutAndRollManager = UeLogHelper.getInstance();
        }
        cutAndRollManager.registerListener(this.logListener);

        HandlerThread ueLogThread = new HandlerThread("obtained_uelog_thread");
        ueLogThread.start();

        this.handler = new Handler(ueLogThread.getLooper());
    }

    @Override
    public void saveKeyValue(String key, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("native_key", key);
            jsonObject.put("native_value", value);
            writeLog(jsonObject);
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }

    @Override
    public JSONObject addCommonFields(JSONObject object) {
        // Returns the object unchanged, so no common fields are added on this path.
        return object;
    }

    @Override
    public void saveJson(JSONObject jsonObject) {
        writeLog(jsonObject);
    }

    @Override
    public void writeLog(JSONObject object) {
        if (object != null) {
            synchronized (lock) {
                cutAndRollManager.logJsonObject(object);
            }
        }
    }

    public void saveLogString(String str) {
        if (str != null) {
            synchronized (lock) {
                cutAndRollManager.logJsMessage(str);
            }
        }
    }

    @Override
    public void saveRnxMessage(String value) {
        if (!TextUtils.isEmpty(value)) {
            synchronized (lock) {
                cutAndRollManager.logNativeMessage(value);
            }
        }
    }

    private void uploadCachedLogs() {
        if (!uploading.compareAndSet(false, true)) {
            Logger.info(TAG, "请求正在发送");
            return;
        }

        JSONArray logs = cutAndRollManager.getLogs();

        // A null batch means nothing to send; the flag is cleared so the next trigger can proceed,
        // and the existing repeating timer keeps running.
        if (logs == null) {
            uploading.set(false);
            return;
        } else {
            upload(logs);
        }
    }

    /**
     * An exception is only printed and the uploading flag is cleared, so a later call can try
     * again.
     */
    private void upload(JSONArray logs) {
        JSONObject entity = new JSONObject();
        try {
            entity.put("data", logs);
            // The JSON body is wrapped in gzip, and the Content-Encoding header declares this to
            // the server.
            RequestBody requestBody = GzipRequestBody.gzipBody(
                    RequestBody.create(MediaType.parse("application/json"), entity.toString()));
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .header("Content-Encoding", "gzip")
                    .header("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            OkHttpClientProvider.getClient().newCall(request).enqueue(uploadCallback);
        } catch (Exception e) {
            // The timer is not rearmed here; the already scheduled repeating task retries at its
            // current period.
            e.printStackTrace();
            uploading.set(false);
        }
    }

    private boolean hasPendingLogs() {
        return CRLogUploader.cutAndRollManager.hasData();
    }

    @Override
    public synchronized void start() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        ensureTimer();
        // Runs once immediately (delay 0), then repeats at a period chosen once from
        // hasPendingLogs at this moment.
        this.timer.schedule(timerTask, 0, hasPendingLogs() ? offlineUploadDelay : onlineUploadDelay);
    }

    @Override
    public synchronized void stop() {
        throw new RuntimeException("Unsupported operation!");
    }

    private synchronized void scheduleNext() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        ensureTimer();

        long delay = hasPendingLogs() ? offlineUploadDelay : onlineUploadDelay;
        // The first run waits one full period. For example, with a delay of 30000 the task runs 30
        // s later and then every 30 s.
        this.timer.schedule(timerTask, delay, delay);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so callers set it to null first and a fresh
     * task is built here.
     */
    private void ensureTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    uploadCachedLogs();
                }
            };
        }
    }
}
