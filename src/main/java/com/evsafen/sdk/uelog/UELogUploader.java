/*
 * Buffers log entries in memory and writes them, encrypted one per line, to numbered files under
 * the "uelogs" directory once the buffer grows past its limit. It uploads them from a loop on its
 * own HandlerThread. Each file is read back into oldLogs one at a time, and uploadLogs sends
 * oldLogs first, or pendingLogs when no file data is loaded, as a gzipped JSON POST. On success it
 * deletes that file or removes the sent entries, then loads the next file. Every run reposts
 * itself with a delay that depends on whether file data remains. The lock guards pendingLogs,
 * oldLogs, logFileNames and currentOldFileName.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.core.FileUtils;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.http.GzipRequestBody;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.ShopLogger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UELog log发送器
 */
public class UELogUploader extends UELogHelper {

    public static String uploadUrl;
    private static final String TAG = "UELogHelperJSImpl";
    /**
     * If the directory holds more than 500 entries, listLogFiles deletes all of them instead of
     * listing them.
     */
    private static final int MAX_FILE_COUNT = 500;
    /**
     * The buffer is written to a file once its size exceeds 30, so on the 31st entry.
     */
    private static final int MAX_BUFFER_SIZE = 30;
    /**
     * Measured in characters of the entry's toString; entries at or above this length are left out
     * of an upload.
     */
    private static final int MAX_LOG_SIZE = 1 * 1024 * 1024;//单条日志最大限制
    private static UELogUploader instance3;
    static long onlineUploadDelay;//ms
    static long offlineUploadDelay;//ms

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private Context context;

    /**
     * Entries read from currentOldFileName; while it is non-empty, uploads come from this file
     * rather than from pendingLogs.
     */
    private List<JSONObject> oldLogs;
    private final Object lock;
    private List<JSONObject> pendingLogs;
    private File logDirectory;
    private String currentOldFileName = "";
    private List<String> logFileNames;
    /**
     * Set in the constructor to the highest numeric file name plus one, and pre-incremented by
     * nextLogFile. For example, files "3" and "7" give 8 here, so the first new file is "9".
     */
    private long lastFileId;
    private AtomicBoolean uploading;
    private Handler handler;
    /**
     * Starts at 1 for each instance and supplies log_id in addCommonFields.
     */
    private AtomicInteger logIdCounter = new AtomicInteger(1);

    private void reloadLogFileNames() {
        this.logFileNames = listLogFiles(logDirectory);
    }

    private void readNextOldFile() {

        if (logDirectory == null) {
            LogDog.recordUeLog(TAG, "mLogDirectory is null");
            return;
        }

        // The list is reloaded from disk only once every listed name has been consumed.
        if (logFileNames == null || logFileNames.size() == 0) {
            reloadLogFileNames();
            if (logFileNames == null || logFileNames.size() == 0) {
                return;
            }
        }

        synchronized (lock) {
            Iterator<String> iterator = logFileNames.iterator();
            // Loads the first file that yields entries and removes each name as it is visited;
            // files that yield nothing are deleted from disk. If every file is empty, oldLogs ends
            // up empty.
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                File oldFile = new File(logDirectory, fileName);
                oldLogs = readLogsFromFile(oldFile);
                if (!oldLogs.isEmpty()) {
                    currentOldFileName = fileName;
                    iterator.remove();
                    Logger.info(TAG, "readNextOldFile: fileName: " + currentOldFileName + " ListSize= " + logFileNames.size());
                    break;
                } else {
                    iterator.remove();
                    Logger.info(TAG, "readNextOldFile: " + fileName + "is empty");
                    FileUtils.deleteFile(oldFile);
                }
            }
        }
    }

    /**
     * Returns null when the directory is null, or when it had more than MAX_FILE_COUNT entries and
     * those were deleted.
     */
    private List<String> listLogFiles(File directory) {

        if (null != directory) {
            String[] logFileNames = directory.list();
            if (logFileNames != null && logFileNames.length > MAX_FILE_COUNT) {
                for (String name : logFileNames) {
                    new File(directory, name).delete();
                }
            } else {
                Logger.info(TAG, "getLogFiles: " + (logFileNames == null ? "null" : Arrays.toString(logFileNames)));
                return toList(logFileNames);
            }
        }
        return null;
    }

    public static UELogUploader getInstance(Context context) {
        if (instance3 == null) {
            synchronized (UELogUploader.class) {
                if (instance3 == null) {
                    // The application context is stored, so the singleton does not keep the
                    // caller's component alive.
                    instance3 = new UELogUploader(context.getApplicationContext());
                }
            }
        }
        return instance3;
    }

    UELogUploader(Context context) {
        this.context = context;
        lock = new Object();
        pendingLogs = new ArrayList<>();

        // The order matters: the directory is needed to list files, the list is needed for the
        // next file id, and the first old file is loaded before the upload loop starts.
        logDirectory = getLogDirectory();
        logFileNames = listLogFiles(logDirectory);
        lastFileId = maxFileId(logFileNames);
        lastFileId += 1;

        readNextOldFile();
        uploading = new AtomicBoolean();

        HandlerThread logThread = new HandlerThread(TAG);
        logThread.start();
        handler = new Handler(logThread.getLooper());
    }

    @Override
    public void saveKeyValue(String key, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("native_key", key);
            jsonObject.put("native_value", value);
            writeLog(addCommonFields(jsonObject));
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }

    private JSONObject buildRnxMessage(String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", value);
            jsonObject = addCommonFields(jsonObject);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    @Override
    public JSONObject addCommonFields(JSONObject object) {
        // If any filter accepts the entry, it is returned without common fields.
        for (LogFilter filter : registry.filters) {
            if (filter.accept(object)) {
                return object;
            }
        }

        try {
            //客户端时间
            object.put("client_time", formatTime(System.currentTimeMillis()));
            //系统启动时间，单位ms
            object.put("boot_time", SystemClock.elapsedRealtime());
            //应用版本号
            object.put("app_version", GlobalEnv.getVid());
            //pid
            object.put("pid", GlobalEnv.getPid());
            //序列号
            object.put("log_id", logIdCounter.getAndAdd(1));
            //坐标系 BD 百度09坐标系
            object.put("coordinate_system", "BD09");
            //公共参数填充
            synchronized (UELogHelper.registry.collectors) {
                for (LogCollector collector : UELogHelper.registry.collectors) {
                    collector.collect(object);
                }
            }
        } catch (JSONException e) {
            Logger.error("UELogHelperJSImpl", "addNativeKVError:" + e);
        }
        Logger.info(TAG, "add native后的log:" + object.toString());
        return object;
    }

    @Override
    public void saveJson(JSONObject jsonObject) {
        writeLog(addCommonFields(jsonObject));
    }

    @Override
    public void writeLog(JSONObject obj) {

        String jsonString = obj.toString();
        Logger.info(TAG, "start saveLog: " + jsonString);
        if (obj != null) {
            //过滤log
            boolean bFilter = false;
            for (LogFilter filter : registry.filters) {
                if (filter.accept(obj)) {
                    Logger.info(TAG, " but filter " + jsonString);
                    bFilter = true;
                    break;
                }
            }

            if (!bFilter) {
                synchronized (lock) {
                    Logger.info(TAG, "do saveLog: " + jsonString);
                    try {
                        // The buffer stores a copy parsed back from the string, so later changes
                        // to the caller's object do not reach it.
                        JSONObject object = new JSONObject(jsonString);
                        pendingLogs.add(object);
                    } catch (JSONException e) {
                        Logger.error(TAG, "Error while parse jsonString " + jsonString, e);
                    }

                    if (pendingLogs.size() > MAX_BUFFER_SIZE) {
                        selectImpl();
                    }
                }
            }
        }
    }

    /**
     * Appends the whole buffer to a new file named by nextLogFile; writeLog calls it while holding
     * the lock.
     */
    public void selectImpl() {

        BufferedSink bufferedSink = null;
        File curLogFile = nextLogFile();
        if (null != curLogFile) {
            try {
                bufferedSink = Okio.buffer(Okio.appendingSink(curLogFile));
                for (JSONObject jsonObject : pendingLogs) {

                    String encrypt = jsonObject.toString();
                    // Line breaks are stripped so each entry is exactly one line, which is how
                    // readLogsFromFile splits them with readUtf8Line.
                    encrypt = encrypt.replaceAll("\r|\n", "");

                    if (!TextUtils.isEmpty(encrypt)) {
                        encrypt = EncryptionHelper.getInstance(this.context).encryptDefault(encrypt);
                        // An entry whose encrypted form is empty is dropped instead of being
                        // written.
                        if (!TextUtils.isEmpty(encrypt)) {
                            bufferedSink.writeUtf8(encrypt).writeUtf8("\n");
                        }
                    }
                }

                if (ShopLogger.ENABLE_DEBUG_UELOG) {
                    Logger.debug("UELogHelperJSImpl", "wirteFile mNewLogs md5: " + md5Of(pendingLogs.toString()));
                }
                // The buffer is cleared only after every write succeeds; if an exception occurs it
                // is kept, and the next flush uses a new file id.
                pendingLogs.clear();

            } catch (Exception e) {
                Logger.error("UELogHelperJSImpl", e.getMessage(), e);
            } finally {
                // closeQuietly closes the buffered sink, which also writes its buffered bytes to
                // the file.
                FileUtils.closeQuietly(bufferedSink);
            }
        }
    }

    @Override
    public void saveRnxMessage(String value) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", value);

            // Add all common fields to log
            jsonObject = addCommonFields(jsonObject);
        } catch (JSONException ignored) {
        }

        writeLog(jsonObject);
    }

    private Timer timer;
    private TimerTask timerTask;

    @Override
    public void start() {
        // Removing before posting keeps at most one queued upload task.
        handler.removeCallbacks(uploadLogTask);
        handler.post(uploadLogTask);
    }

    Runnable uploadLogTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "run: uploadLogTask");
            uploadLogs();
        }
    };

    @Override
    public void flush() {
        // Only logs the call; buffered entries are not written to disk here.
        Log.e(TAG, "some one call saveForce function");
    }

    @Override
    public Handler createHandler() {
        return this.handler;
    }

    @Override
    public HttpUrl getUploadUrl() {
        return HttpUrl.get(UELogUploader.uploadUrl);
    }

    private void uploadLogs() {
        JSONArray dataArray = new JSONArray();
        synchronized (lock) {

            // With nothing to send, the loop only reposts itself.
            if (isOldLogsEmpty() && pendingLogs.isEmpty()) {
                scheduleUpload();
                return;
            }

            boolean isOldFiles;
            isOldFiles = !isOldLogsEmpty();
            // Data from an old file is sent before newer buffered entries.
            List<JSONObject> logs = isOldFiles ? oldLogs : pendingLogs;
            if (logs.size() == 0) {
                uploading.set(false);
                scheduleUpload();
                return;
            }
            // Only one request runs at a time; a run that finds one in flight reposts itself and
            // tries again after the delay.
            if (!uploading.compareAndSet(false, true)) {
                scheduleUpload();
                return;
            }

            for (JSONObject jsonObject : logs) {
                // An entry this large is left out of the request but stays in the list, so it is
                // removed along with the rest when the upload succeeds.
                if (jsonObject.toString().length() >= MAX_LOG_SIZE) {
                    Logger.debug(TAG, "日志超过1M，无法发送出去，详情：" + jsonObject.toString());
                    LogDog.recordUeLog(TAG, "日志超过1M，无法发送出去，详情查看offlineLog");
                    continue;
                }
                dataArray.put(jsonObject);
            }

            JSONObject entity = new JSONObject();
            try {
                entity.put("data", dataArray);

                if (ShopLogger.ENABLE_DEBUG_UELOG) {
                    Logger.debug(TAG, "isOldFiles: " + isOldFiles + "ArraySize:" + (dataArray.length()) + "md5: " + md5Of(entity.toString()));
                }
                RequestBody body = GzipRequestBody.gzipBody(
                        RequestBody.create(MediaType.parse("application/json"), entity.toString()));
                Request request = new Request.Builder()
                        .url(uploadUrl)
                        .header("Content-Encoding", "gzip")
                        .header("Content-Type", "application/json")
                        .post(body)
                        .build();

                // A snapshot of what was sent, so removeAll keeps any entries buffered after the
                // request was built.
                final List<JSONObject> sentLogs = new ArrayList<>(logs);
                OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.error(TAG, "logUpload error " + e.getMessage());
                        uploading.set(false);
                        scheduleUpload();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (response.isSuccessful()) {
                                // On success an old file is deleted and the next one loaded.
                                // Otherwise the sent entries are removed from pendingLogs, keeping
                                // any added after the request was built. A failed response keeps the
                                // data so it can be retried.
                                if (isOldFiles) {
                                    deleteOldFile();
                                    readNextOldFile();
                                } else {
                                    synchronized (lock) {
                                        pendingLogs.removeAll(sentLogs);
                                    }
                                    // If no file names are left, readNextOldFile lists the
                                    // directory again and picks up files written by selectImpl in
                                    // the meantime.
                                    readNextOldFile();
                                }
                            } else {
                                Logger.error(TAG, "response unsuccess code=" + response.code());
                            }
                        } finally {
                            // Runs for every response, whatever its status, so the flag is cleared
                            // and the loop continues.
                            response.close();
                            uploading.set(false);
                            scheduleUpload();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                uploading.set(false);
                scheduleUpload();
            }
        }
    }

    private void scheduleUpload() {
        handler.removeCallbacks(uploadLogTask);
        // Uses onlineUploadDelay when no file data is loaded, and offlineUploadDelay while old
        // logs remain.
        handler.postDelayed(uploadLogTask, isOldLogsEmpty() ? onlineUploadDelay : offlineUploadDelay);
    }

    /**
     * Clears oldLogs as well as deleting the file, so isOldLogsEmpty turns true and the next run
     * uses pendingLogs unless another file is loaded.
     */
    private void deleteOldFile() {
        synchronized (lock) {
            if (null != logDirectory && !TextUtils.isEmpty(currentOldFileName)) {
                FileUtils.deleteFile(new File(logDirectory, currentOldFileName));
            }
            oldLogs.clear();
        }
    }

    /**
     * Decrypts each line and parses it. Lines that decrypt to empty are skipped, lines that fail
     * to parse are logged and skipped, and an IOException returns the entries read so far.
     */
    private List<JSONObject> readLogsFromFile(File file) {
        List<JSONObject> logs = new ArrayList<>();
        BufferedSource bufferedSource = null;

        try {
            synchronized (lock) {
                bufferedSource = Okio.buffer(Okio.source(file));

                for (; ; ) {
                    String jsonString = bufferedSource.readUtf8Line();
                    if (jsonString == null) {
                        break;
                    }

                    jsonString = EncryptionHelper.getInstance(this.context).decryptDefault(jsonString);
                    try {
                        if (!TextUtils.isEmpty(jsonString)) {
                            logs.add(new JSONObject(jsonString));
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(bufferedSource);
        }
        return logs;
    }

    private boolean isOldLogsEmpty() {
        synchronized (lock) {
            return oldLogs == null || oldLogs.isEmpty();
        }
    }

    @Override
    public synchronized void stop() {
        handler.removeCallbacks(uploadLogTask);
    }

    /**
     * Pre-increment, so each call returns a file id not used before by this instance.
     */
    private File nextLogFile() {
        String fileId = Long.toString(++lastFileId);
        return new File(this.logDirectory, fileId);
    }

    private File getLogDirectory() {
        File ueLogDirectory = context.getExternalFilesDir(null);
        File logDirectory = new File(ueLogDirectory, "uelogs");

        // A plain file with the directory's name is deleted first, and the directory is created if
        // absent; null is returned if either step fails.
        if ((logDirectory.isFile() && !logDirectory.delete()) ||
            (!logDirectory.exists() && !logDirectory.mkdir())) {
            return null;
        }

        return logDirectory;
    }

    /**
     * Names that are not numbers are logged and skipped; an empty or null list gives 0.
     */
    private long maxFileId(List<String> logs) {
        long max = 0;
        if (null == logs || logs.size() == 0) {
            return max;
        }

        for (String log : logs) {
            try {
                long value = Long.parseLong(log);
                if (max < value) {
                    max = value;
                }
            } catch (NumberFormatException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
        return max;
    }

    /**
     * SimpleDateFormat is not thread-safe, so formatTime uses it only while holding its monitor.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private String formatTime(long time) {
        // A time of 0 is shown as "-".
        if (time == 0) {
            return "-";
        } else {
            synchronized (dateFormat) {
                return dateFormat.format(new Date(time));
            }
        }
    }

    private List toList(String[] array) {
        if (array == null) {
            return null;
        }

        List<String> list = new ArrayList<>();
        for (String str : array) {
            list.add(str);
        }
        return list;
    }

    /**
     * Returns the digest as lowercase hex, padded with leading zeros to 32 digits because
     * BigInteger.toString(16) drops them. The input is encoded with the platform's default
     * charset.
     */
    public static String md5Of(String source) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Exception while encrypting to md5", e);
        }
        byte[] bytes = source.getBytes();
        digest.update(bytes, 0, bytes.length);
        String md5 = new BigInteger(1, digest.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

}
