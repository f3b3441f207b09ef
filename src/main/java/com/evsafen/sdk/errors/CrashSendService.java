/*
 * Uploads crash reports from a started service: each start Intent names a crash by path,
 * onStartCommand turns it into a parameter map and queues it, and a one-second ticker posts one
 * multipart report at a time. All queue state (pendingReports, sending, the tryCount and sendAt
 * entries) is changed only on the service's HandlerThread, because network callbacks post back to
 * it. A successful upload deletes the source file, a failed one is backed off exponentially, and
 * an empty queue stops the service and ends its process. sendFileToService and saveAndSendCrash
 * build those Intents, and a timestamp history in SharedPreferences drops the optional log parts
 * when crashes are frequent.
 */
package com.evsafen.sdk.errors;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.util.CrashFileUtils;
import com.evsafen.sdk.errors.util.StackTraceUtils;
import com.evsafen.sdk.network.WsHeaderInterceptor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CrashSendService extends Service{
    private static final String TAG = "CrashSendService";

    /**
     * Intent extras: the crash path, whether it came from a directory scan (true) or a fresh crash
     * (false), and whether the fresh crash was written to disk. Both booleans default to true when
     * read.
     */
    private static final String FILE_PATH_EXTRA = "file_path";
    private static final String FROM_FILE_EXTRA = "from_file";
    private static final String IN_BCP_FILE_EXTRA = "in_bcp_file";

    private static final String CLIENT_TYPE_KEY = "clientType";
    /**
     * Epoch millis before which a queued report must not be retried; absent until the first
     * failure, which means send at once.
     */
    private static final String SEND_AT_KEY = "sendAt";
    private static final String TRY_COUNT_KEY = "tryCount";

    /**
     * Used both as the preferences file name and as the key holding the comma-separated crash
     * timestamps.
     */
    private static final String CRASH_LOG_PREFS_KEY = "crash_log";

    /**
     * Three or more recorded crashes within the last hour switch uploads to limited mode; the
     * stored history never keeps more than three timestamps.
     */
    private static final long RETRY_WINDOW_MS = 60 * 60 * 1000;
    private static final int RECENT_CRASH_LIMIT = 3;

    /**
     * Set in onCreate; volatile because the OkHttp callbacks read handler from their own threads.
     */
    private volatile Handler handler;
    private volatile Looper looper;

    private SharedPreferences prefs;

    /**
     * True while an HTTP call is in flight; sendNextPending returns early then, so at most one
     * upload runs at once.
     */
    private boolean sending = false;
    /**
     * Queue of (file path, form values); the path is both the dedup key and the file deleted after
     * success.
     */
    private ArrayList<Pair<String, Map<String, Object>>> pendingReports = new ArrayList<>();
    private ArrayList<String> sentFiles = new ArrayList<>();

    /**
     * Reposts itself every second while sendNextPending returns true; the chain ends only on an
     * empty queue, which also ends the process.
     */
    private Runnable sendTicker = new Runnable() {
        @Override
        public void run() {
            if (sendNextPending()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private static ObjectMapper mapper = new ObjectMapper();
    /**
     * Redirects are not followed, so a redirect response counts as unsuccessful and is retried.
     */
    private OkHttpClient httpClient
            = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(new WsHeaderInterceptor())
            .build();

    private static String reportUrl;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        reportUrl = GlobalEnv.isProduct() ? "https://crash-report.example/crashPlatform/client/v2/report" : "http://crash-report-dev.example/crashPlatform/client/v2/report";

        // A dedicated looper thread serializes start handling, the ticker and network results.
        HandlerThread handlerThread = new HandlerThread("[CrashService]");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);

        prefs = getSharedPreferences(CRASH_LOG_PREFS_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        looper.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Work is posted to the worker thread so it runs in order with the ticker instead of
        // touching the queue from the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (intent == null || !intent.hasExtra(FILE_PATH_EXTRA)) {
                    return;
                }

                String path = intent.getStringExtra(FILE_PATH_EXTRA);

                // A path already queued is ignored, so repeated directory scans do not queue the
                // same file twice; this return also skips restarting the ticker.
                for (Pair<String, Map<String, Object>> pending : pendingReports) {
                    if (pending.first.equals(path)) {
                        return;
                    }
                }

                // Null params (read or parse failure) are not queued, but the ticker is still
                // restarted below, so an otherwise empty queue still ends the service.
                Map<String, Object> params = buildCrashParams(path, intent);
                if (params != null) {
                    Log.d(TAG, "enqueue: " + path);
                    pendingReports.add(new Pair<>(path, params));
                    // Only fresh crashes count toward the hourly limit; rescanned files are not
                    // counted again.
                    if (!intent.getBooleanExtra(FROM_FILE_EXTRA, true)) {
                      recordCrashTime();
                    }
                }

                // Removing before posting keeps a single ticker chain when several starts arrive
                // together.
                handler.removeCallbacks(sendTicker);
                handler.post(sendTicker);
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Counts stored timestamps newer than one hour. Example: history "1000,2000,3000" with now =
     * 603000 puts the cutoff below zero, so all 3 count and the result is true. An empty history
     * splits to [""], which is skipped.
     */
    private boolean hasTooManyRecentCrashes() {
        String history = prefs.getString(CRASH_LOG_PREFS_KEY, "");
        String[] ts = history.split(",");

        long now = System.currentTimeMillis();
        long oneHourBefore = now - RETRY_WINDOW_MS;
        int recentCount = 0;

        for (String t : ts) {
            if (!TextUtils.isEmpty(t) && Long.valueOf(t) > oneHourBefore) {
                recentCount += 1;
            }
        }
        return recentCount >= RECENT_CRASH_LIMIT;
    }

    /**
     * Example: stored "a,b,c" plus the current time d becomes "b,c,d"; with no stored value the
     * history is just d.
     */
    private void recordCrashTime() {
        String crashLog = prefs.getString(CRASH_LOG_PREFS_KEY, null);
        if (crashLog == null) {
            crashLog = "" + System.currentTimeMillis();
        } else {
            crashLog += "," + System.currentTimeMillis();
        }
        String[] ts = crashLog.split(",");

        // 只保留最近的几条记录
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(ts.length - RECENT_CRASH_LIMIT, 0); i < ts.length; ++i) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(ts[i]);
        }

        prefs.edit().putString(CRASH_LOG_PREFS_KEY, sb.toString()).apply();
    }

    /**
     * Returns false only for an empty queue, after killSelf; true keeps the ticker alive while an
     * upload is in flight or every report still waits for its sendAt.
     */
    private boolean sendNextPending() {
        Log.d(TAG, "ticktock");
        if (sending) {
            return true;
        } else if (pendingReports.isEmpty()) {
            killSelf();
            return false;
        }

        // 找到一个可以发送的
        Pair<String, Map<String, Object>> pending = null;
        final long currentTick = System.currentTimeMillis();
        // The first report whose sendAt has passed wins, so queue order decides among ready
        // reports.
        for (Pair<String, Map<String, Object>> kv : pendingReports) {
            Long sendAt = (Long) kv.second.get(SEND_AT_KEY);
            if (sendAt == null || currentTick > sendAt) {
                pending = kv;
                break;
            }
        }
        if (pending == null) {
            return true;
        }

        sending = true;

        final Pair<String, Map<String, Object>> finalPending = pending;
        Integer tryCount = (Integer) pending.second.get(TRY_COUNT_KEY);
        if (tryCount == null) {
            tryCount = 0;
        }
        // The count is raised before the call, so scheduleRetry sees 1 after the first failure.
        pending.second.put(TRY_COUNT_KEY, tryCount + 1);

        // Checked at send time, so a burst of new crashes also trims retries of older reports.
        boolean isLimited = hasTooManyRecentCrashes();
        postCrashReport(pending.second, isLimited, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls back on its own threads; posting back keeps every change to sending
                // and the queue on the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sending = false;
                        Log.d(TAG, "sendFail: " + finalPending.first + "\n" + e.getMessage());
                        scheduleRetry((HashMap)finalPending.second);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sending = false;
                        if (response.isSuccessful()) {
                            // The entry leaves the queue after a 2xx response even if deleting the
                            // file fails.
                            boolean success = CrashFileUtils.deleteFiles(new String[] {finalPending.first});
                            pendingReports.remove(finalPending);
                            sentFiles.add(finalPending.first);
                            Log.d(TAG, "sendSuccess: " + finalPending.first + "\ndeleteFile: " + success);
                        } else {
                            // Non-2xx responses are retried the same way as network errors.
                            Log.d(TAG, "sendFail: " + finalPending.first + "\ncode: " + response.code() + " msg: " + response.message());
                            scheduleRetry((HashMap)finalPending.second);
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Sets sendAt to now plus 2^tryCount seconds, tryCount capped at 7. Example: first failure
     * gives 2 s, third 8 s, seventh and later 128 s. The report stays queued meanwhile.
     */
    private void scheduleRetry(HashMap<String, Object> params) {
        Integer tryCount = (Integer) params.get(TRY_COUNT_KEY);
        if (tryCount == null || tryCount < 0) {
            tryCount = 0;
        }

        tryCount = tryCount > 7 ? 7 : tryCount; // 最多退避2分钟
        long delay = (long) Math.pow(2, tryCount) * 1000;
        long nextTick = System.currentTimeMillis() + delay;
        params.put(SEND_AT_KEY, nextTick);

        Log.d(TAG, "tryCount: " + tryCount + " delay: " + delay / 1000 + "s nextAt: " + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(nextTick)));
    }

    /**
     * Since both booleans default to true, any Intent lacking either extra is loaded from disk;
     * only an unsaved fresh crash takes params and crash stack from the extras. Any throwable
     * yields null.
     */
    private Map<String, Object> buildCrashParams(String path, Intent intent) {
        Map<String, Object> params = null;
        try {
            boolean isCrashFile = intent.getBooleanExtra(FROM_FILE_EXTRA, true);
            boolean isBcpFile = intent.getBooleanExtra(IN_BCP_FILE_EXTRA, true);

            if (isCrashFile || isBcpFile) {
                params = loadCrashFromFile(path);
            } else {
                params = new HashMap<>();

                copyStringExtra(intent, params, "params");

                // A non-empty crashStack byte extra tags the report as native; otherwise it is
                // tagged as Java.
                boolean copied = copyBytesExtra(intent, params, "crashStack");
                if (copied) {
                    params.put(CLIENT_TYPE_KEY, "android_so");
                } else {
                    params.put(CLIENT_TYPE_KEY, "android_java");
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, StackTraceUtils.getStackTraceString(t));
            params = null;
        }

        return params;
    }

    private static boolean putStringOrBytesExtra(Intent intent, String key, String content, boolean isBinary) {
        if (intent == null || content == null) {
            return false;
        }

        if (isBinary) {
            intent.putExtra(key, content.getBytes());
        } else {
            intent.putExtra(key, content);
        }
        return true;
    }

    /**
     * An empty array counts as absent: false is returned and the map is unchanged.
     */
    private boolean copyBytesExtra(Intent intent, Map<String, Object> map, String key) {
        if (!intent.hasExtra(key)) {
            return false;
        }

        byte[] raw = intent.getByteArrayExtra(key);
        if (raw == null || raw.length == 0) {
            return false;
        } else {
            map.put(key, raw);
        }

        return true;
    }

    private boolean copyStringExtra(Intent intent, Map<String, Object> map, String key) {
        if (!intent.hasExtra(key)) {
            return false;
        }

        String content = intent.getStringExtra(key);
        if (TextUtils.isEmpty(content)) {
            return false;
        } else {
            map.put(key, content);
        }

        return true;
    }

    /**
     * Picks the parser by file name: a name matching the first pattern is a saved crash file,
     * tagged native if it holds crashStack; a name matching the .dmp pattern is a raw native dump;
     * any other file is sent whole as Java params text.
     */
    private Map<String, Object> loadCrashFromFile(String path) throws IOException {
        HashMap result = null;

        String fileName = new File(path).getName();

        if (fileName.matches("^[0-9_]{20}\\w+_\\d{4}.bcp")) {
            result = CrashFileUtils.readCrashFile(path);
            // A null from readCrashFile is returned as is, so buildCrashParams queues nothing for
            // this path.
            if (result != null) {
                if (result.containsKey("crashStack")) {
                    result.put(CLIENT_TYPE_KEY, "android_so");
                } else {
                    result.put(CLIENT_TYPE_KEY, "android_java");
                }
            }
        } else if (fileName.matches("^\\d{14}--[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{8}-[a-z0-9]{8}\\.dmp")) {
            // 收集当前环境, 断定为native
            Application application = getApplication();
            // With no thread or throwable, collectCrashInfo describes the current device, which is
            // reported with the dump; only the listed keys are copied.
            Map<String, String> values = UncaughtExceptionManager.collectCrashInfo(null, null, application);
            HashMap<String, Object> newParams = new HashMap<>();
            newParams.put("pid", values.get("pid"));
            newParams.put("deviceId", values.get("deviceId"));
            newParams.put("gid", values.get("gid"));
            newParams.put("osVersion", values.get("osVersion"));
            newParams.put("platform", values.get("platform"));
            newParams.put("isRooted", values.get("isRooted"));
            newParams.put("mobileBrand", values.get("mobileBrand"));
            newParams.put("mobileModel", values.get("mobileModel"));
            newParams.put("buildType", values.get("buildType"));
            newParams.put("crashType", "3");
            String params = mapper.writeValueAsString(newParams);

            result = new HashMap<>();
            result.put("params", params);
            result.put(CLIENT_TYPE_KEY, "android_so");
            result.put("crashStack", CrashFileUtils.readBytes(path));
        } else {
            result = new HashMap<>();
            result.put(CLIENT_TYPE_KEY, "android_java");
            result.put("params", new String(CrashFileUtils.readBytes(path)));
        }

        return result;
    }


    /**
     * Queues an existing file; from_file true keeps it out of the crash count. Returns false for a
     * null context or empty path, otherwise true.
     */
    public static boolean sendFileToService(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        Log.d(TAG, "sendToSevice: " + path);
        Intent intent = new Intent(context, CrashSendService.class);
        intent.putExtra(FILE_PATH_EXTRA, (path));
        intent.putExtra(FROM_FILE_EXTRA, true);
        context.startService(intent);
        return true;
    }

    /**
     * Saves a fresh crash to a new log file and starts the service to upload it. The params carry
     * two placeholders: the prepare one is filled here with a save summary, the sending one later
     * by postCrashReport with part sizes. Returns false only for missing values or a JSON failure.
     */
    public static boolean saveAndSendCrash(
            Context context,
            Map<String, String> values,
            String javaDumpPath,
            String logcat,
            String events,
            String pageHistory,
            String threadInfo) {
        if (context == null || values == null || values.isEmpty()) {
            return false;
        }

        String params;
        try {
            values.put("__perpare_send_", "(__-_prepare_holder_-_----)");
            values.put("__sending_logger_", "(__-_place_holder_-_----)");
            params = new ObjectMapper().writeValueAsString(values);
        } catch (Exception ex) {
            // json序列化失败
            return false;
        }

        Log.d(TAG, params);

        // True only for a non-empty dump path; only then is the dump read and merged into the
        // saved file.
        boolean ignoreJavaDump = !TextUtils.isEmpty(javaDumpPath);
        final String filePath = CrashFileUtils.createLogFileName(context, ignoreJavaDump);
        boolean hasDump = javaDumpPath != null;
        // The summary ends with the prepare placeholder itself, so after the replace below params
        // still hold one copy for a save failure to fill.
        String dumpInfo = String.format("savaPath: %s dump: %s logcat: %s events: %s page: %s thread: %s saveCrash: %s",
                filePath,
                hasDump,
                logcat != null,
                events != null,
                pageHistory != null,
                threadInfo != null,
                "(__-_prepare_holder_-_----)"
        );
        params = params.replace("(__-_prepare_holder_-_----)", dumpInfo);

        boolean writeToFile = false;
        byte[] javaDump = null;
        try {
            if (ignoreJavaDump) {
                javaDump = CrashFileUtils.readBytes(javaDumpPath);
            }
            writeToFile = CrashFileUtils.writeCrashFile(filePath, params, javaDump, logcat, events, pageHistory, threadInfo);
            if (writeToFile) {
                // The source dump is deleted only once the combined file has been written.
                CrashFileUtils.deleteFiles(new String[] {javaDumpPath});
            }
        } catch (Throwable e) {
            String stackTrace = StackTraceUtils.getStackTraceString(e);
            // A save failure writes its stack trace where the summary's placeholder was, so the
            // report shows why no file was written.
            params = params.replace("(__-_prepare_holder_-_----)", stackTrace);
            Log.e(TAG, stackTrace);
        }
        Log.d(TAG, dumpInfo);

        Intent startCrashIntent = new Intent(context, CrashSendService.class);
        startCrashIntent.putExtra(FILE_PATH_EXTRA, filePath);
        startCrashIntent.putExtra(FROM_FILE_EXTRA, false);

        // When the file was written the service reads it back; otherwise params and dump travel
        // inside the Intent, and a dump over 950000 bytes is replaced by a short message.
        if (writeToFile) {
            startCrashIntent.putExtra(IN_BCP_FILE_EXTRA, true);
        } else {
            startCrashIntent.putExtra(IN_BCP_FILE_EXTRA, false);
            startCrashIntent.putExtra("params", params);
            if (javaDump != null) {
                byte[] data;
                if (javaDump.length > 950000) {
                    data = "file system not available and dump file to large. send fail".getBytes();
                } else {
                    data = javaDump;
                }

                startCrashIntent.putExtra("crashStack", data);
            }
        }

        // A failure to start the service is only logged; the method still returns true.
        try {
            context.startService(startCrashIntent);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
        }

        return true;
    }

    /**
     * Builds a multipart form with clientType, crashStack when present and, unless limited, the
     * logcat, event, page history and thread parts.
     */
    private void postCrashReport(Map<String, Object> values, boolean isLimited, Callback callback) {

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        multipartBuilder.addFormDataPart(CLIENT_TYPE_KEY, (String) values.get(CLIENT_TYPE_KEY));

        StringBuilder sendLogger = new StringBuilder();
        addPartIfPresent(multipartBuilder, values, "crashStack", "application/octet-stream", sendLogger);
        if (!isLimited) {
            addPartIfPresent(multipartBuilder, values, "androidLogcat", "text/plain", sendLogger);
            addPartIfPresent(multipartBuilder, values, "androidEvent", "text/plain", sendLogger);
            addPartIfPresent(multipartBuilder, values, "pageHistory", "text/plain", sendLogger);
            addPartIfPresent(multipartBuilder, values, "threadInfo", "text/plain", sendLogger);
        }

        String params = (String) values.get("params");
        // The recorded length is that of params before the placeholder is replaced. Example
        // summary: "crashStack: 2048, androidLogcat: 0, ..., isLimited: false, param: 512".
        sendLogger.append("isLimited: ").append(isLimited).append(", ")
                .append("param: ").append(params.length());
        params = params.replace("(__-_place_holder_-_----)", sendLogger.toString());
        multipartBuilder.addFormDataPart("params", params);

        Log.d(TAG, "limited: " + isLimited + " sendCrash: " + values.get("params"));

        RequestBody requestBody = multipartBuilder.build();
        Request request = new Request.Builder()
            .url(reportUrl)
            .post(requestBody)
            .build();
        httpClient.newCall(request).enqueue(callback);
    }

    private void addPartIfPresent(MultipartBody.Builder multipartBuilder, Map<String, Object> values, String key, String mediaType, StringBuilder sendLogger) {
        // Every present part must be a byte array; a missing one is logged as size 0 and left out.
        byte[] content = (byte[]) values.get(key);
        if (content == null) {
          sendLogger.append(key).append(": 0, ");
        } else {
          multipartBuilder.addFormDataPart(key, key, RequestBody.create(MediaType.parse(mediaType), content));
          sendLogger.append(key).append(": ").append(content.length).append(", ");
        }
    }

    /**
     * Stops the service and then kills the process it runs in, ending every other component in
     * that process as well.
     */
    private void killSelf() {
        Log.d(TAG, "kill crash process");
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
