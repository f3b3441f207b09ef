/*
 * Buffers JavaScript-side logs in memory and uploads them in batches, and writes them to encrypted
 * files when the buffer grows. writeLog queues filtered logs in pendingLogs; past 30 entries,
 * flushToFile appends them, one encrypted line each, to a new numbered file under the app's
 * external uelogs directory. A Timer runs sendLogs, which uploads the logs loaded from one stored
 * file (oldLogs) before the in-memory ones, posting them gzip-compressed as {"data": [...]}. After
 * each attempt, reschedule picks the period: busyDelay while stored logs remain and idleDelay
 * otherwise. The lock field guards pendingLogs, oldLogs and fileNames, and the sending flag lets
 * only one upload run at a time.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.core.FileUtils;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.http.GzipRequestBody;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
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

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UELogHelperJSImpl extends UELogHelper {
    private static final String TAG = "UELogHelperJSImpl";
    //max file count
    private static final int MAX_FILE_COUNT = 5000;
    //How many logs trigger flushToFile()
    private static final int MAX_PENDING_LOGS = 30;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static String uploadUrl;
    private static UELogHelperJSImpl instance2;
    private Context context;
    private File logDirectory;
    /**
     * Set to true when sendLogs claims a batch, and back to false when the upload callback ends or
     * building the request fails.
     */
    private AtomicBoolean sending;
    /**
     * Set by UELogHelper.init before create is called; start and reschedule read them to choose
     * the timer period.
     */
    static long idleDelay;
    static long busyDelay;
    /**
     * Names of stored files not yet loaded; each entry is removed as it is read, and the list is
     * reloaded from disk once it is empty.
     */
    private List<String> fileNames;
    private List<JSONObject> pendingLogs;
    /**
     * Logs of the stored file now being uploaded; that file's name is kept in oldFileName so it
     * can be deleted after a successful upload.
     */
    private List<JSONObject> oldLogs;
    private long fileCounter;
    private final Object lock;
    private Timer timer;
    private TimerTask flushTask;
    private boolean started = false;
    private String oldFileName = "";



    /**
     * The order matters: the directory is needed for the file list, and the list is needed for the
     * counter and for the first file load.
     */
    UELogHelperJSImpl(Context appContext) {
        context = appContext;
        lock = new Object();
        pendingLogs = new ArrayList<>();
        logDirectory = getLogDirectory();
        fileNames = listLogFiles(logDirectory);
        // Starting past the largest numeric name keeps new files from reusing a name: with files 3
        // and 7 the counter becomes 8, and the first flush writes file 9.
        fileCounter = findMaxFileId(fileNames) + 1;
        // Loads the first non-empty stored file, so uploads resume with logs written in an earlier
        // run.
        readNextOldFile();
        sending = new AtomicBoolean();
    }

    private void reloadFileList() {
        fileNames = listLogFiles(logDirectory);
    }

    /**
     * Loads into oldLogs the next stored file that yields at least one log. Names are taken in
     * list order and removed as they are scanned, and files that yield nothing are deleted along
     * the way. If every file is empty, oldLogs ends up empty; if there are no names even after a
     * reload, oldLogs keeps its current contents.
     */
    public void readNextOldFile() {
        if (logDirectory == null) {
            LogDog.recordUeLog(TAG, "mLogDirectory is null");
            return;
        }
        if (fileNames == null || fileNames.size() == 0) {
            // Files written by flushToFile after the list was built only show up through this
            // reload.
            reloadFileList();
            if (fileNames == null || fileNames.size() == 0) {
                return;
            }
        }

        synchronized (lock) {
            Iterator<String> iterator = fileNames.iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                File file = new File(logDirectory, fileName);
                oldLogs = readLogFile(file);

                //如果扫描的文件有数据则停止扫描,如果没有数据则删除扫描完的文件
                if (!oldLogs.isEmpty()) {
                    oldFileName = fileName;
                    iterator.remove();
                    Logger.debug(TAG, "readNextOldFile: fileName: " + oldFileName + " ListSize= " + fileNames.size());
                    break;
                } else {
                    iterator.remove();
                    Logger.debug(TAG, "readNextOldFile: " + fileName + "is empty");
                    FileUtils.deleteFile(file);
                }
            }
        }
    }

    /**
     * Returns the names in the directory, or null when the directory or its listing is null. With
     * more than 5000 entries, every entry is deleted and null is returned, so all stored logs are
     * dropped.
     */
    private List<String> listLogFiles(File directory) {
        if (directory != null) {
            String[] list = directory.list();
            if (list != null && list.length > MAX_FILE_COUNT) {
                for (String gg : list) {
                    File ggFile = new File(directory, gg);
                    ggFile.delete();
                }
            } else {
                Logger.debug(TAG, "getLogFiles: " + (list == null ? "null" : Arrays.toString(list)));
                return toList(list);
            }
        }
        return null;
    }

    /**
     * Creates one shared instance bound to the application context on the first call; later calls
     * ignore their context argument.
     */
    public static UELogHelperJSImpl create(Context context) {
        if (instance2 == null) {
            synchronized (UELogHelperJSImpl.class) {
                if (instance2 == null) {
                    instance2 = new UELogHelperJSImpl(context.getApplicationContext());
                }
            }
        }
        return instance2;
    }

    @Override
    public void saveKeyValue(String key, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("native_key", key);
            jsonObject.put("native_value", value);
            // The key/value record is turned into a string and wrapped as the native_value of an
            // rnx_msg record, which also receives the common fields.
            writeLog(wrapMessage(jsonObject.toString()));
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }


    private JSONObject wrapMessage(String message) {
        JSONObject jsonObject = new JSONObject();
        JSONObject withNative = jsonObject;
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", message);
            // If a put fails, the bare object is returned without the common fields.
            withNative = addCommonFields(jsonObject);
        } catch (JSONException e) {
            //do nothing
        }
        return withNative;
    }

    @Override
    public JSONObject addCommonFields(JSONObject jsonObject) {
        // Changes and returns the given object, and a JSONException stops the remaining puts and
        // collectors; collectors run under the list's monitor, which addCollector also takes when
        // it adds.
        try {
            String date = formatTime(System.currentTimeMillis());
            jsonObject.put("client_time", date);
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");
            synchronized (UELogHelper.registry.collectors) {
                for (LogCollector collector : UELogHelper.registry.collectors) {
                    collector.collect(jsonObject);
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, "addNativeKVError:" + e);
        }
        Logger.debug(TAG, "add native后的log:" + jsonObject.toString());
        return jsonObject;
    }

    @Override
    public void saveJson(JSONObject jsObject) {
        // saveJson adds the common fields first, because writeLog does not add them.
        JSONObject withNative = addCommonFields(jsObject);
        writeLog(withNative);
    }

    @Override
    public void writeLog(JSONObject jsObject) {
        if (jsObject == null) {
            return;
        }

        // A filter whose accept returns true drops the log.
        for (LogFilter filter : UELogHelper.registry.filters) {
            if (filter.accept(jsObject)) {
                return;
            }
        }

        synchronized (lock) {
            pendingLogs.add(jsObject);
            // The size is checked after adding, so the flush happens when the 31st log arrives,
            // and it empties the buffer.
            if (pendingLogs.size() > MAX_PENDING_LOGS) {
                flushToFile();
            }
        }
    }


    /**
     * Called from writeLog while lock is held, and writes each pending log as one line of a fresh
     * file. Line breaks are stripped so a record stays on one line, and logs of 1047552 characters
     * or more (1 MiB minus 1024) are reported and skipped. The rest are encrypted before they are
     * written. The buffer is only cleared once every line has been written; if an exception
     * occurs, the logs stay pending.
     */
    public void flushToFile() {
        BufferedSink buffer = null;
        File file = nextFile();
        if (file == null) {
            return;
        }

        try {
            buffer = Okio.buffer(Okio.appendingSink(file));
            for (JSONObject jsonObject : pendingLogs) {
                String replace = jsonObject.toString().replaceAll("\r|\n", "");
                if (!TextUtils.isEmpty(replace)) {
                    if (replace.length() >= (1 * 1024 * 1024 - 1024)) {
                        // 过长的单条log不写入文件
                        MonitorUtils.warning("UELog", "uelog_logsize_exceed1M", "单条log大于1MB,截取前200字符: " + replace.substring(0, 200));
                    } else {
                        String encrypted = EncryptionHelper.getInstance(context).encryptDefault(replace);
                        if (!TextUtils.isEmpty(encrypted)) {
                            buffer.writeUtf8(encrypted).writeUtf8("\n");
                        }
                    }
                }
            }
            pendingLogs.clear();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(buffer);
        }

    }

    @Override
    public void saveRnxMessage(String message) {
        JSONObject jsonObject = wrapMessage(message);
        writeLog(jsonObject);
    }

    @Override
    public void flush() {
        throw new RuntimeException("Unsupported operation!");
    }

    @Override
    public Handler createHandler() {
        return new Handler(Looper.myLooper());
    }

    @Override
    public HttpUrl getUploadUrl() {
        return HttpUrl.get(uploadUrl);
    }

    /**
     * Runs on the timer thread. Under the lock it chooses the source, stored-file logs first,
     * claims the sending flag and copies the chosen list; the network work then runs outside the
     * lock. If an upload is already running, the call returns without doing anything.
     */
    public void sendLogs() {

        JSONArray array = new JSONArray();
        final List<JSONObject> sentBatch = new ArrayList<>();
        boolean isOldFiles = false;
        synchronized (lock) {
            if (isOldQueueEmpty() && pendingLogs.isEmpty()) {
                return;
            }

            isOldFiles = !isOldQueueEmpty();
            List<JSONObject> pending = isOldFiles ? oldLogs : pendingLogs;
            if (pending.size() == 0) {
                sending.set(false);
                return;
            }

            // compareAndSet lets only one caller change the flag from false to true, so
            // overlapping timer runs cannot send the same batch twice.
            if (!sending.compareAndSet(false, true)) {
                return;
            }

            // sentBatch is what gets removed later, so logs added to pendingLogs during the upload
            // are kept.
            for (JSONObject jsonObject : pending) {
                array.put(jsonObject);
                sentBatch.add(jsonObject);
            }
        }

        Logger.debug(TAG, "sendLogs: isOldFiles: " + isOldFiles + "ArraySize:" + array.length());

        JSONObject json = new JSONObject();
        try {
            json.put("data", array);
            RequestBody requestBody = GzipRequestBody.gzipBody(RequestBody.create(MediaType.parse("application/json"), json.toString()));
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .header("Content-Encoding", "gzip")
                    .header("Content-Type", "application/json")
                    .post(requestBody)
                    .build();

            // The anonymous callback needs an effectively final copy of isOldFiles.
            boolean finalIsOldFiles = isOldFiles;
            OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure nothing is removed, so the same logs are sent again on
                    // a later run.
                    sending.set(false);
                    reschedule();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A response that is not successful also keeps the logs; only a success
                        // deletes the stored file or removes the batch.
                        if (response.isSuccessful()) {
                            if(finalIsOldFiles) {
                                // After the stored file is deleted, the next one is loaded, so the
                                // following run goes on with older logs.
                                discardOldFile();
                                readNextOldFile();
                            } else{
                                synchronized (lock) {
                                    // Only the logs of this batch are removed; logs added after the
                                    // batch was copied stay pending.
                                    pendingLogs.removeAll(sentBatch);
                                }
                                // Loading here lets files flushed in the meantime be picked up
                                // once the old queue is empty.
                                readNextOldFile();
                            }
                        }
                    } finally {
                        response.close();
                        sending.set(false);
                        // reschedule runs after every response, so the period follows whether
                        // stored logs remain.
                        reschedule();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The flag is cleared here too, so a failure while building the request does not block
            // later uploads.
            sending.set(false);
        }
    }

    /**
     * Deletes the file that oldLogs came from and empties oldLogs, so the next sendLogs uses
     * pending logs unless readNextOldFile loads another file.
     */
    private void discardOldFile() {
        synchronized (lock) {
            if (logDirectory != null && !TextUtils.isEmpty(oldFileName)) {
                FileUtils.deleteFile(new File(logDirectory, oldFileName));
            }
            oldLogs.clear();
        }
    }

    /**
     * Each line is decrypted and parsed on its own. Lines that decrypt to empty or fail to parse
     * are skipped, and an IOException ends the reading with the logs collected so far.
     */
    private List<JSONObject> readLogFile(File file) {
        List<JSONObject> list = new ArrayList<>();
        BufferedSource buffer = null;
        synchronized (lock) {
            try {
                buffer = Okio.buffer(Okio.source(file));
                String line;
                while ((line = buffer.readUtf8Line()) != null) {
                    String decrypted = EncryptionHelper.getInstance(context).decryptDefault(line);
                    try {
                        if (!TextUtils.isEmpty(decrypted)) {
                            list.add(new JSONObject(decrypted));
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                FileUtils.closeQuietly(buffer);
            }
        }
        return list;
    }

    private boolean isOldQueueEmpty() {
        synchronized (lock) {
            return oldLogs == null || oldLogs.isEmpty();
        }
    }

    @Override
    public synchronized void start() {
        // started makes repeated start calls schedule only one task, and the first run happens at
        // once.
        if (!started) {
            started = true;
            ensureTimer();
            timer.schedule(flushTask, 0L, isOldQueueEmpty() ? idleDelay : busyDelay);
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so ensureTimer makes a new one. With a
     * 10000 ms interval, the next run comes after 5000 ms while stored logs remain and after 10000
     * ms otherwise.
     */
    private synchronized void reschedule() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        ensureTimer();

        long delay = isOldQueueEmpty() ? idleDelay : busyDelay;
        timer.schedule(flushTask, delay, delay);
    }

    private void ensureTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (flushTask == null) {
            flushTask = new TimerTask() {
                @Override
                public void run() {
                    sendLogs();
                }
            };
        }
    }

    @Override
    public synchronized void stop() {
        // Cancels the task and then the Timer, which also ends the Timer's thread.
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private File nextFile() {
        // The counter is incremented before use, so each call gives a new number.
        fileCounter++;
        String name = Long.toString(fileCounter);
        return new File(logDirectory, name);
    }

    private File getLogDirectory() {
        File external = context.getExternalFilesDir(null);
        File file = new File(external, "uelogs");
        // A plain file named uelogs is deleted so the directory can be created; if that delete or
        // mkdir fails, null is returned, and readNextOldFile then returns without loading
        // anything.
        if (file.isFile()) {
            boolean delete = file.delete();
            if (!delete) {
                return null;
            }
        }

        if (file.exists() || file.mkdir()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Names that are not numbers are logged and ignored, and an empty or null list gives 0.
     */
    private long findMaxFileId(List<String> files) {
        long max = 0;
        if (files == null || files.size() == 0) {
            return max;
        }
        for (String name : files) {
            try {
                long number = Long.parseLong(name);
                if (max < number) {
                    max = number;
                }
            } catch (NumberFormatException error) {
                Logger.error(TAG, error.getMessage(), error);
            }
        }
        return max;
    }

    private static String formatTime(long time) {
        // A time of zero gives "-".
        if (time == 0) {
            return "-";
        }

        Date date = new Date(time);
        return DATE_FORMAT.format(date);
    }


    /**
     * Copies the array into a new list and passes null through, so an unreadable directory stays
     * distinct from an empty one.
     */
    private List toList(String[] a) {
        if (a == null) {
            return null;
        }
        List list = new ArrayList<String>();
        for (String str : a) {
            list.add(str);
        }
        return list;
    }
}
