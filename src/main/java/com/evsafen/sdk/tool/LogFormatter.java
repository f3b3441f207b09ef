/*
 * Rewrites log text for tags whose switch is set to true and returns it unchanged otherwise. The
 * switches map starts empty, so nothing is rewritten until entries are supplied through
 * setSwitches or the map from getSwitches; okhttp_log JSON becomes a short success line and
 * wmonitor JSON a name and value pair. Text that does not parse as JSON comes back as it was.
 */
package com.evsafen.sdk.tool;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写日志的时候按照需求对日志进行格式化
 */
public class LogFormatter {
    public static final String OKHTTP_LOG = "okhttp_log";
    public static final String WMONITOR = "wmonitor";
    HashMap<String, Boolean> switches = new HashMap<>();

    private LogFormatter() {

    }

    public static LogFormatter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String format(String tag, String origin) {
        Boolean aBoolean = switches.get(tag);
        if (aBoolean != null && aBoolean) {
            switch (tag) {
                case OKHTTP_LOG:
                    return formatOkHttpLog(origin);
                case WMONITOR:
                    return formatMetric(origin);
            }
        }
        return origin;
    }

    private String formatOkHttpLog(String origin) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(origin);
        } catch (JSONException e) {
            return origin;
        }
        int code = jsonObject.optInt("code", 0);
        String url = jsonObject.optString("url", "");
        // Only code 200 is shortened: {"code":200,"url":"/a","callEnd":120} gives 请求接口成功: /a总耗时:
        // 120, a missing callEnd shows -1, and other codes keep the full text.
        if (code == HttpURLConnection.HTTP_OK) {
            return "请求接口成功: " + url + "总耗时: " + jsonObject.optLong("callEnd", -1);
        }
        return origin;
    }


    public String formatMetric(String origin) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(origin);
        } catch (JSONException e) {
            return origin;
        }
        String metricName = jsonObject.optString("metricName", "");
        // Missing fields fall back to an empty name and 0, so {} gives name:,v:0.
        int value = jsonObject.optInt("value", 0);
        return "name:" + metricName + ",v:" + value;
    }

    public HashMap<String, Boolean> getSwitches() {
        return switches;
    }

    public void setSwitches(HashMap<String, Boolean> switches) {
        this.switches = switches;
    }

    private static class InstanceHolder {
        private static LogFormatter INSTANCE = new LogFormatter();
    }

}
