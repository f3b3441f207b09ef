/*
 * Collects alarm records and uploads them in batches to a statistics endpoint chosen by
 * GlobalEnv.isProduct(). enqueue stores records by key in pendingAlarms. A Timer started from the
 * constructor runs flushTask every flushInterval; the task drains the map into a JSON array under
 * the instance lock and then posts it with send. send gzips a {"data": [...]} body through OkHttp
 * and resends the same array on any failure until the shared retryCount stops it.
 */
package com.evsafen.sdk.alarm;

import android.os.SystemClock;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.http.GzipRequestBody;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存和上传活动报警事件的工具类
 */
public class AlarmOPSSender {
    private String TAG = "AlarmOPSSendUtils";
    /**
     * Two minutes in milliseconds (120000), used as both the first delay and the repeat period.
     */
    private long flushInterval = 2 * 60 * 1000L;
    private TimerTask flushTask;
    /**
     * Shared by every upload in flight, including reportNow calls; each flush resets it to 0
     * before sending.
     */
    private int retryCount;
    private OkHttpClient httpClient;
    private static final String serverUrl = GlobalEnv.isProduct() ? "https://ms.prod-stats.example/stat/app/log/v2" : "http://ms.test-stats.example/stat/app/log/v2";
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Keyed by alarm key: enqueuing the same key again replaces the pending record but keeps its
     * original position in iteration order. Guarded by this instance's monitor.
     */
    private LinkedHashMap<String, AlarmRecord> pendingAlarms = new LinkedHashMap<>();

    private static final class InstanceHolder {
        public static AlarmOPSSender INSTANCE = new AlarmOPSSender();
    }

    /**
     * Constructing the singleton starts the timer, so the first getInstance call begins periodic
     * flushing.
     */
    private AlarmOPSSender() {
        init();
    }

    public static AlarmOPSSender getInstance() {
        return AlarmOPSSender.InstanceHolder.INSTANCE;
    }

    private void init() {
        httpClient = OkHttpClientProvider.getClient();
        flushTask = new TimerTask() {
            @Override
            public void run() {
                JSONArray jsonArray;
                // Draining and clearing hold the same lock as enqueue, so no record can be added
                // between them and lost; the network call happens outside the lock.
                synchronized (AlarmOPSSender.this) {
                    jsonArray = drainPending();
                    // 不管成功还是失败，都应该清零
                    pendingAlarms.clear();
                }
                // drainPending returns null for an empty map or a JSON error; in both cases
                // nothing is sent this round.
                if (jsonArray != null && jsonArray.length() > 0) {
                    retryCount = 0;
                    LogDog.info(TAG, "准备发送报警事件，当前size=" + jsonArray.length());
                    send(jsonArray);
                } else {
                    LogDog.info(TAG, "准备发送报警事件时，事件为空，继续轮询！");
                }
            }
        };
        scheduleFlush();
    }

    /**
     * Synchronized with the flush, so the map is never iterated while it is being modified. Null
     * records are ignored.
     */
    public synchronized void enqueue(AlarmRecord alarmRecord) {
        if (alarmRecord != null) {
            LogDog.info(TAG, "收到要发送的报警事件，key=" + alarmRecord.getKey());
            LogDog.info(TAG, buildBackupJson(alarmRecord));
            pendingAlarms.put(alarmRecord.getKey(), alarmRecord);
        }
    }

    /**
     * Runs on a new Timer thread; flushInterval is read once here.
     */
    private void scheduleFlush() {
        (new Timer()).schedule(flushTask, flushInterval, flushInterval);
    }

    /**
     * Ignores zero and negative values.
     */
    public void setFlushInterval(long interval) {
        if (interval > 0) {
            this.flushInterval = interval;
        }
    }

    /**
     * The counter is checked before each attempt. Starting from 0, the calls at counts 0, 1 and 2
     * post the data; the fourth call sees 3, resets the counter and stops, so a flush makes at
     * most three attempts. Every failure path calls send again with the same array.
     */
    public void send(final JSONArray jsonArray) {
        try {
            JSONObject rootJson = new JSONObject();
            rootJson.put("data", jsonArray);
            if (retryCount >= 3) {
                retryCount = 0;
            } else {
                retryCount ++;
                Logger.info(TAG, "即将上传的json=" + rootJson.toString());
                // The JSON text is gzip-wrapped to match the Content-Encoding header.
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), rootJson.toString());
                Request request = (new Request.Builder()).url(serverUrl)
                        .header("Content-Encoding", "gzip")
                        .header("Content-Type", "application/json")
                        .post(GzipRequestBody.gzipBody(requestBody))
                        .build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogDog.info(TAG, "发送报警信息失败，当前失败次数：" + retryCount + "，本次失败原因：" + e.toString());
                        // Retried immediately from OkHttp's callback thread, with no delay.
                        send(jsonArray);
                    }

                    @Override
                    public void onResponse(Call call, Response rawResponse) {
                        try {
                            if (!rawResponse.isSuccessful()) {
                                LogDog.info(TAG, "发送报警信息失败，当前失败次数：" + retryCount + "，本次失败原因：网络原因");
                                send(jsonArray);
                            } else {
                                JSONObject res = new JSONObject(rawResponse.body().string());
                                // Success needs both an HTTP 2xx and a body whose status field is
                                // 0; anything else counts as a failure and is resent.
                                if (res.has("status") && res.getInt("status") == 0) {
                                    LogDog.info(TAG, "发送报警信息成功！");
                                } else {
                                    if (res.has("msg")) {
                                        LogDog.info(TAG, "发送报警信息失败，当前失败次数：" + retryCount + "，本次失败原因：" + res.getString("msg"));
                                    } else {
                                        LogDog.info(TAG, "发送报警信息失败，当前失败次数：" + retryCount + "，本次失败响应体为：" + res.toString());
                                    }
                                    send(jsonArray);
                                }
                            }
                        } catch (Exception e) {
                            LogDog.info(TAG, "发送报警信息失败，当前失败次数：" + retryCount + "，本次失败原因：" + e.toString());
                            send(jsonArray);
                        } finally {
                            // Closed in finally so the response is released on every path.
                            rawResponse.close();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogDog.info(TAG, "发送报警信息失败，当前失败次数：" + retryCount + "，本次失败原因：" + e.toString());
            send(jsonArray);
        }
    }

    /**
     * Mutates and returns the given object; a JSONException skips the remaining fields without
     * reporting. boot_time is milliseconds since boot from SystemClock.elapsedRealtime.
     */
    protected static JSONObject fillCommonFields(JSONObject json) {
        try {
            json.put("client_time", formatTime(System.currentTimeMillis()));
            json.put("boot_time", SystemClock.elapsedRealtime());
            json.put("app_version", GlobalEnv.getVid());
            json.put("pid", GlobalEnv.getPid());
            json.put("coordinate_system", "BD09");
            json.put("udid", GlobalEnv.getEnvironment("UDID"));
        } catch (JSONException ignored) {
        }

        return json;
    }

    /**
     * A zero timestamp is written as "-".
     */
    private static String formatTime(long ts) {
        return ts == 0L ? "-" : timeFormat.format(new Date(ts));
    }

    /**
     * Turns every pending record into {"alarm_ops": {...}} plus common fields. The map is left as
     * is; the flush task clears it. Returns null when the map is empty or on any exception,
     * dropping the whole batch.
     */
    private synchronized JSONArray drainPending() {
        if (pendingAlarms.size() == 0) {
            return null;
        }
        JSONArray array = null;
        try {
            array = new JSONArray();
            for (String k : pendingAlarms.keySet()) {
                AlarmRecord t = pendingAlarms.get(k);
                JSONObject rootJson = new JSONObject();
                JSONObject json = new JSONObject();
                json.put("key", k);
                json.put("action", t.getAction());
                JSONArray deviceJsonArray = new JSONArray();
                deviceJsonArray.put(t.getDeviceId());
                json.put("deviceList", deviceJsonArray);
                // The computed statistic message, when present, goes first, joined to the caller's
                // message with a full-width comma.
                if (TextUtils.isEmpty(t.message)) {
                    json.put("message", t.getAlarmMessage());
                } else {
                    json.put("message", t.message + "，" + t.getAlarmMessage());
                }
                rootJson.put("alarm_ops", json);
                fillCommonFields(rootJson);
                array.put(rootJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            array = null;
        }

        return array;
    }

    /**
     * Same entry shape as drainPending, but under alarm_backup and without common fields; used
     * only for the log line in enqueue. Returns null for a null record or a JSON error.
     */
    private String buildBackupJson(AlarmRecord alarmRecord) {
        String backupJson = null;
        if (alarmRecord == null) return backupJson;
        try {
            JSONObject rootJson = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("key", alarmRecord.getKey());
            json.put("action", alarmRecord.getAction());
            JSONArray deviceJsonArray = new JSONArray();
            deviceJsonArray.put(alarmRecord.getDeviceId());
            json.put("deviceList", deviceJsonArray);
            if (TextUtils.isEmpty(alarmRecord.message)) {
                json.put("message", alarmRecord.getAlarmMessage());
            } else {
                json.put("message", alarmRecord.message + "，" + alarmRecord.getAlarmMessage());
            }
            rootJson.put("alarm_backup", json);
            backupJson = rootJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backupJson;
    }
}
