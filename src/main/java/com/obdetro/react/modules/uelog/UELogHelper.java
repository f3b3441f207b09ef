/*
 * Buffers user event JSON logs in memory and in an encrypted file, then uploads them in batches.
 * Each saved log is encrypted and appended as one line, and the constructor decrypts those lines
 * back, so unsent logs survive a restart. An upload starts when ten logs have gathered or when the
 * timer fires each minute. A successful response drops the sent count from the front of the list
 * and rewrites the file with the rest. mLogLock guards the list and the file, and an atomic flag
 * allows only one upload in flight.
 */
package com.obdetro.react.modules.uelog;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.EncryptionHelper;
import com.obdetro.react.GlobalEnv;
import com.obdetro.react.devsupport.log.Lg;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UELogHelper {

    private static final String TAG = "UELogHelper";

    /**
     * Number of buffered logs at which saveLog uploads at once instead of waiting for the timer.
     */
    private static final int MAX_COUNT = 10;
    /**
     * In milliseconds, so sixty seconds between timer runs.
     */
    private static final int TIME_INTERVAL = 60 * 1000;
    /**
     * Upload endpoint, chosen by GlobalEnv.isProduct().
     */
    private static final String URL = (GlobalEnv.isProduct() ?
            "https://stat.shop.example/app/log" : "http://10.0.64.14:8000/app/log");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static UELogHelper sInstance;

    private Context mContext;

    private final Object mLogLock;
    /**
     * Oldest first. The file mirrors this list line by line in the same order, which is what lets
     * clearLogs drop a prefix by count.
     */
    private List<JSONObject> mLogs;
    private Timer mTimer;
    private TimerTask mTask;

    private OkHttpClient mOkHttpClient; //okhttp
    /**
     * True from the moment an upload is enqueued until either OkHttp callback runs.
     */
    private AtomicBoolean mIsOnRequest;


    private UELogHelper(Context context) {
        mContext = context;
        mLogLock = new Object();
        // readAllLogs synchronizes on mLogLock, so the lock must already exist before this call.
        mLogs = readAllLogs();

        mOkHttpClient = OkHttpClientProvider.getOkHttpClient();
        mIsOnRequest = new AtomicBoolean();
    }

    /**
     * Double-checked creation. Only the application context is kept, so the singleton does not
     * hold on to an Activity.
     */
    public static UELogHelper getInstance(Context context) {

        if (sInstance == null) {
            synchronized (UELogHelper.class) {
                if (sInstance == null) {
                    sInstance = new UELogHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public void saveLog(JSONObject ueLog) {
        if (ueLog == null) {
            return;
        }
        BufferedSink logSink = null;
        try {
            String log = ueLog.toString();
            if (TextUtils.isEmpty(log)) {
                return;
            }
            // Only encrypted text goes to disk. If encryption yields an empty string, the log is
            // dropped from both the list and the file.
            log = EncryptionHelper.getInstance(mContext).encrypt(log);
            if (TextUtils.isEmpty(log)) {
                return;
            }
            // The list add and the file append share one lock, so the two stay in the same order.
            synchronized (mLogLock) {
                mLogs.add(ueLog);
                logSink = Okio.buffer(Okio.appendingSink(getLogFile()));
                logSink.writeUtf8(log).writeUtf8("\n");
            }
        } catch (IOException e) {
            Lg.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(logSink);
        }
        // Checked after the file is closed. For example, the tenth saved log triggers an upload
        // and restarts the timer, so the next periodic send is a full 60000 ms later.
        synchronized (mLogLock) {
            if (mLogs.size() >= MAX_COUNT) {
                sendLogs();
                restartTimer();
            }
        }
    }

    private void sendLogs() {
        // Nothing is sent until GidHelper has a gid, so logs stay buffered. The compareAndSet
        // makes a second caller return at once while an upload is pending.
        if (mLogs.isEmpty() || TextUtils.isEmpty(GidHelper.getInstance(mContext).getGid())) return;
        if (!mIsOnRequest.compareAndSet(false, true)) return;

        JSONArray logsJsonArray = new JSONArray();
        for (JSONObject log : mLogs) {
            try {
                // Writes into the buffered objects themselves, so the gid is also kept in what
                // clearLogs rewrites to disk.
                log.put("gid", GidHelper.getInstance(mContext).getGid());
            } catch (JSONException e) {
                Lg.e(TAG, e.getMessage(), e);
            }
            logsJsonArray.put(log);
        }
        // The count is taken now so that logs added during the request survive. For example, if 12
        // are sent and 3 arrive meanwhile, clearLogs(12) keeps those 3.
        final int sendingNum = mLogs.size();

        String logsStr = logsJsonArray.toString();
        // Sent as a form field named data that carries the JSON array text, not as a JSON body.
        RequestBody body = new FormBody.Builder().add("data", logsStr).build();
        Request request = new Request.Builder().url(URL).post(body).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure the flag is only released; the logs stay for the next threshold or
                // timer run.
                mIsOnRequest.set(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    clearLogs(sendingNum);
                }
                response.close();
                mIsOnRequest.set(false);
            }
        });
    }

    private void clearLogs(int number) {
        synchronized (mLogLock) {
            // A count at or above the current size empties the list; otherwise only the first
            // number entries are removed.
            if (number >= mLogs.size()) {
                mLogs.clear();
            } else {
                mLogs = new ArrayList<>(mLogs.subList(number, mLogs.size()));
            }
            BufferedSink logSink = null;
            try {
                // Okio.sink truncates the file, so it is rewritten with only the remaining logs,
                // each one encrypted again.
                logSink = Okio.buffer(Okio.sink(getLogFile()));
                for (JSONObject log : mLogs) {
                    String logStr = log.toString();
                    if (TextUtils.isEmpty(logStr)) continue;
                    logStr = EncryptionHelper.getInstance(mContext).encrypt(logStr);
                    if (TextUtils.isEmpty(logStr)) continue;
                    logSink.writeUtf8(logStr).writeUtf8("\n");
                }
            } catch (IOException e) {
                Lg.e(TAG, e.getMessage(), e);
            } finally {
                closeQuietly(logSink);
            }
        }
    }

    private List<JSONObject> readAllLogs() {
        List<JSONObject> logs = new ArrayList<>();
        BufferedSource logSource = null;
        try {
            synchronized (mLogLock) {
                logSource = Okio.buffer(Okio.source(getLogFile()));
                String logStr;
                // Each line holds one encrypted log. Lines that decrypt to empty text or to
                // invalid JSON are skipped.
                while ((logStr = logSource.readUtf8Line()) != null) {
                    String log = null;
                    log = EncryptionHelper.getInstance(mContext).decrypt(logStr);
                    try {
                        if (TextUtils.isEmpty(log)) continue;
                        JSONObject jsonObject = new JSONObject(log);
                        logs.add(jsonObject);
                    } catch (JSONException e) {
                        Lg.e(TAG, e.getMessage(), e);
                    }
                }
            }
        } catch (IOException e) {
            Lg.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(logSource);
        }
        return logs;
    }

    public synchronized void startTimer() {
        init();
        // The first send runs immediately, then one runs every minute.
        mTimer.schedule(mTask, 0, TIME_INTERVAL);
    }

    /**
     * Cancels the current task and schedules a fresh one whose first run is one interval away. The
     * Timer itself is kept.
     */
    private synchronized void restartTimer() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        init();
        mTimer.schedule(mTask, TIME_INTERVAL, TIME_INTERVAL);
    }

    /**
     * A new TimerTask is built whenever mTask is null, because java.util.Timer cannot reschedule a
     * task once it has been cancelled.
     */
    private void init() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (mLogLock) {
                        sendLogs();
                    }
                }
            };
        }
    }


    /**
     * Both the task and the timer are discarded, so the next startTimer builds new ones.
     */
    public synchronized void stopTimer() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }

    private File getLogFile() {
        // The file lives in the app's external files directory. It is created when missing so that
        // reads and appends find a file.
        File dir = mContext.getExternalFilesDir(null);
        File file = new File(dir, "uelog");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Lg.e(TAG, "create file error", e);
            }
        }
        return file;
    }

    /**
     * Closes each non-null argument and ignores IOException, so cleanup in finally blocks never
     * throws.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
