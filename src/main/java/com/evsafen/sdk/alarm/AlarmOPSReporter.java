/*
 * Entry point for reporting alarms. report validates the key and device id, wraps the arguments in
 * an AlarmRecord and passes it to AlarmOPSCalculator for strategy handling. reportNow skips the
 * calculator and the sender's pending queue and posts a single alarm right away. Both log and do
 * nothing else when the key or udid is empty.
 */
package com.evsafen.sdk.alarm;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报警上报工具类
 */
public class AlarmOPSReporter {
    private String TAG = "AlarmOPSReporter";

    private static final class InstanceHolder {
        public static AlarmOPSReporter INSTANCE = new AlarmOPSReporter();
    }
    private AlarmOPSReporter() {}

    public static AlarmOPSReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the calculator's verdict: true only when the record was handed to the sender during
     * this call. The threshold argument becomes the record's sampled value; the comparison
     * threshold comes from strategy.
     */
    public boolean report(String key, String udid, String message, double threshold, AlarmOPSStrategy strategy) {
        boolean result = false;
        if (TextUtils.isEmpty(key)) {
            LogDog.info(TAG, "发送报警信息有误，key不能为空！");
        } else if (TextUtils.isEmpty(udid)) {
            LogDog.info(TAG, "发送报警信息有误，udid不能为空！");
        } else {
            if (strategy == null) {
                // A null strategy becomes DEFAULT with zero period and threshold, so with no open
                // period for this key the event is enqueued at once.
                strategy = AlarmOPSStrategy.createDefault();
            }
            LogDog.info(TAG, "收到事件：key=" + key + "，value=" + threshold + "，threshold=" + strategy.getThreshold());
            AlarmRecord record = new AlarmRecord(key, "alarm", udid, message);
            record.setValue(threshold);
            record.setStrategy(strategy);
            result = AlarmOPSCalculator.getInstance().offerEvent(record);
        }

        return result;
    }

    /**
     * Builds the same alarm_ops entry as a flush, but without a computed message, and sends it
     * through AlarmOPSSender.send, which shares its retry counter with flushes.
     */
    public void reportNow(String key, String udid, String message, double threshold) {
        if (TextUtils.isEmpty(key)) {
            LogDog.error(TAG, "发送报警信息有误，key不能为空！");
        } else if (TextUtils.isEmpty(udid)) {
            LogDog.error(TAG, "发送报警信息有误，udid不能为空！");
        } else {
            JSONArray jsonArray = new JSONArray();
            LogDog.info(TAG, "收到立即发送事件：key=" + key + "，value=" + threshold);
            try {
                JSONObject rootJson = new JSONObject();
                JSONObject json1 = new JSONObject();
                json1.put("key", key);
                json1.put("action", "alarm");
                JSONArray deviceJsonArray = new JSONArray();
                deviceJsonArray.put(udid);
                json1.put("deviceList", deviceJsonArray);
                json1.put("message", message);
                rootJson.put("alarm_ops", json1);
                // Adds client time, boot time, app version, pid, coordinate system and udid beside
                // the alarm_ops entry.
                AlarmOPSSender.fillCommonFields(rootJson);
                jsonArray.put(rootJson);

                AlarmOPSSender.getInstance().send(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static class Placeholder {}
}
