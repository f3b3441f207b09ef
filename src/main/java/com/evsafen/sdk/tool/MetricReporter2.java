/*
 * Builds JSON payloads for three metric kinds (Gauge, Counter and Stats) and hands each one to
 * LogDog.recordWmonitorJson. Every short overload ends in the five-argument version of its kind: a
 * missing extra becomes null and write becomes false. buildMetric always fills the wmonitor object
 * with the name, type, value, a millisecond timestamp, tags and extra. When write is true,
 * buildEntry also adds a flat copy of the value, timestamp, tags and extra under entry_detail,
 * with the name under entry_key. No state is kept between calls apart from the constants.
 */
package com.evsafen.sdk.tool;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricReporter2 {

    private static final String TYPE_GAUGE = "Gauge";
    private static final String TYPE_COUNTER = "Counter";
    private static final String TYPE_STATS = "Stats";

    private static final String KEY_METRIC_NAME = "metricName";
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_WMONITOR = "wmonitor";
    private static final String KEY_ENTRY_KEY = "entry_key";
    private static final String KEY_ENTRY_DETAIL = "entry_detail";
    /**
     * One shared instance is placed in every payload whose tags or extra is null, so it has to
     * stay empty: anything that writes into a payload's tags or extra could change every later
     * payload.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();

    public static void reportGauge(String name, double value, JSONObject tags) throws JSONException {
        reportGauge(name, value, tags, null);
    }

    public static void reportGauge(String name, double value, JSONObject tags, JSONObject extra) throws JSONException {
        reportGauge(name, value, tags, extra, false);
    }

    /**
     * The root has the form {wmonitor: metric}, plus entry_key and entry_detail when write is
     * true. The metric and the entry each read System.currentTimeMillis on their own, so their
     * timestamps can differ.
     */
    public static void reportGauge(String name, double value, JSONObject tags, JSONObject extra, boolean write) throws JSONException {
        JSONObject jsonObj = buildMetric(TYPE_GAUGE, name, value, tags, extra);

        JSONObject root = new JSONObject();
        root.put(KEY_WMONITOR, jsonObj);

        if (write) {
            JSONObject entry = buildEntry(value, tags, extra);
            root.put(KEY_ENTRY_KEY, name);
            root.put(KEY_ENTRY_DETAIL, entry);
        }

        LogDog.recordWmonitorJson(root);
    }

    public static void reportCounter(String name, double value, JSONObject tags) throws JSONException {
        reportCounter(name, value, tags, null);
    }

    public static void reportCounter(String name, double value, JSONObject tags, JSONObject extra) throws JSONException {
        reportCounter(name, value, tags, extra, false);
    }

    /**
     * Same payload shape as reportGauge; only handleType differs, set to Counter.
     */
    public static void reportCounter(String name, double value, JSONObject tags, JSONObject extra, boolean write) throws JSONException {
        JSONObject jsonObj = buildMetric(TYPE_COUNTER, name, value, tags, extra);

        JSONObject root = new JSONObject();
        root.put(KEY_WMONITOR, jsonObj);

        if (write) {
            JSONObject entry = buildEntry(value, tags, extra);
            root.put(KEY_ENTRY_KEY, name);
            root.put(KEY_ENTRY_DETAIL, entry);
        }

        LogDog.recordWmonitorJson(root);
    }

    public static void reportStats(String name, double value, JSONObject tags) throws JSONException {
        reportStats(name, value, tags, null);
    }

    public static void reportStats(String name, double value, JSONObject tags, JSONObject extra) throws JSONException {
        reportStats(name, value, tags, extra, false);
    }

    /**
     * Same payload shape as reportGauge; only handleType differs, set to Stats.
     */
    public static void reportStats(String name, double value, JSONObject tags, JSONObject extra, boolean write) throws JSONException {
        JSONObject jsonObj = buildMetric(TYPE_STATS, name, value, tags, extra);

        JSONObject root = new JSONObject();
        root.put(KEY_WMONITOR, jsonObj);

        if (write) {
            JSONObject entry = buildEntry(value, tags, extra);
            root.put(KEY_ENTRY_KEY, name);
            root.put(KEY_ENTRY_DETAIL, entry);
        }

        LogDog.recordWmonitorJson(root);
    }

    /**
     * The entry gets value and timestamp first, then tags, then extra. mergeInto skips keys that
     * are already present, so the earlier writes win. A tag named value or timestamp is dropped,
     * and an extra key that repeats a tag keeps the tag's value. Example: tags {a:1} with extra
     * {a:2,b:3} gives {value, timestamp, a:1, b:3}.
     */
    private static JSONObject buildEntry(double value, JSONObject tags, JSONObject extra) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put(KEY_VALUE, value);
        entry.put(KEY_TIMESTAMP, System.currentTimeMillis());
        if (tags != null) {
            mergeInto(tags, entry);
        }
        if (extra != null) {
            mergeInto(extra, entry);
        }
        return entry;
    }

    /**
     * tags and extra are stored by reference through JSONObject.put, so the payload holds the
     * caller's own objects, not copies.
     */
    private static JSONObject buildMetric(String type, String name, double value, JSONObject tags, JSONObject extra) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(KEY_METRIC_NAME, name);
        jsonObj.put(KEY_HANDLE_TYPE, type);
        jsonObj.put(KEY_VALUE, value);
        jsonObj.put(KEY_TIMESTAMP, System.currentTimeMillis());
        jsonObj.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
        jsonObj.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);
        return jsonObj;
    }

    /**
     * 并不适合，只用于参数合并
     */
    private static void mergeInto(JSONObject source, JSONObject target) throws JSONException {
        // Walks the keys of source. A key that target already has is skipped as a whole, even when
        // both sides hold objects, so nested objects are never merged together. A nested
        // JSONObject gets a new child in target, filled by recursion, so it is copied, not shared.
        // Every other value, arrays included, is put into target as the same reference.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (target.has(key)) { // prevent overwriting
                continue;
            }
            if (value instanceof JSONObject) {
                JSONObject valueJson = (JSONObject) value;
                JSONObject child = new JSONObject();
                target.put(key, child);
                mergeInto(valueJson, child);
            } else {
                target.put(key, value);
            }
        }
    }
}
