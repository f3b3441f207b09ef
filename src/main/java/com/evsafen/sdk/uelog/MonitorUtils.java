/*
 * Reports leveled events and metrics to a monitoring pipeline. The error, exception, warning and
 * info overloads each call report, which builds a tags object and a content object and passes them
 * to recordCounter under the app_exception metric, then echoes the message to Logger. The three
 * record methods post work to a UELogHelper handler, where they build a root JSON holding a
 * wmonitor entry and an entry_key and pass it to sendWithRetry. sendWithRetry writes through
 * UELogHelper and reposts itself after each failed write.
 */
package com.evsafen.sdk.uelog;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.core.StackTraceFormatter;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorUtils {

    public static final String TAG = "WmonitorUtils";

    /**
     * Level strings written into the errorType tag by report; each public overload picks one of
     * them.
     */
    public static final String INFO = "info";//普通信息
    public static final String WARNING = "warning";//警告
    public static final String ERROR = "error";//错误
    public static final String EXCEPTION = "exception";//异常

    /**
     * Key names of the wmonitor object built by the record methods; handleType is Counter for
     * recordCounter and recordPercent and Stats for recordAverage.
     */
    private static final String KEY_METRIC_NAME = "metricName";
    private static final String KEY_HANDLE_TYPE = "handleType";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_EXTRA = "extra";
    private static final String TYPE_COUNTER = "Counter";
    private static final String TYPE_STATS = "Stats";

    /**
     * Metric name report uses for every leveled event; when a record method gets this type it also
     * adds package_info to the root.
     */
    private static final String APP_EXCEPTION = "app_exception";

    /**
     * Shared empty object put in place of a null tags or extra, so those keys still appear in
     * wmonitor when the caller passes null.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();


    /**
     * The report goes out later through the handler posted by recordCounter, while the Logger line
     * is written at once on the calling thread.
     */
    public static void error(@NonNull String module, String moduleType, String errorInfo) {
        report(ERROR, module, moduleType, errorInfo, null, null);
        Logger.error(module, errorInfo);
    }

    public static void error(@NonNull String module, String moduleType, String errorInfo, Throwable t) {
        report(ERROR, module, moduleType, errorInfo, t, null);
        Logger.error(module, errorInfo, t);
    }

    /**
     * @param extra 扩展信息
     */
    public static void error(@NonNull String module, String moduleType, String errorInfo, Throwable t, JSONObject extra) {
        report(ERROR, module, moduleType, errorInfo, t, extra);
        Logger.error(module, errorInfo, t);
    }

    /**
     * Exception-level events are reported with errorType exception but echoed to Logger at info
     * level.
     */
    public static void exception(@NonNull String module, String moduleType, String errorInfo) {
        report(EXCEPTION, module, moduleType, errorInfo, null, null);
        Logger.info(module, errorInfo);
    }

    public static void exception(@NonNull String module, String moduleType, String errorInfo, Throwable t) {
        report(EXCEPTION, module, moduleType, errorInfo, t, null);
        Logger.info(module, errorInfo, t);
    }

    public static void exception(@NonNull String module, String moduleType, String errorInfo, Throwable t, JSONObject extra) {
        report(EXCEPTION, module, moduleType, errorInfo, t, extra);
        Logger.info(module, errorInfo, t);
    }

    public static void warning(@NonNull String module, String moduleType, String errorInfo) {
        report(WARNING, module, moduleType, errorInfo, null, null);
        Logger.warn(module, errorInfo);
    }

    public static void warning(@NonNull String module, String moduleType, String errorInfo, Throwable t) {
        report(WARNING, module, moduleType, errorInfo, t, null);
        Logger.warn(module, errorInfo, t);
    }

    public static void warning(@NonNull String module, String moduleType, String errorInfo, Throwable t, JSONObject extra) {
        report(WARNING, module, moduleType, errorInfo, t, extra);
        Logger.warn(module, errorInfo, t);
    }

    public static void info(@NonNull String module, String moduleType, String errorInfo) {
        report(INFO, module, moduleType, errorInfo, null, null);
        Logger.info(module, errorInfo);
    }

    public static void info(@NonNull String module, String moduleType, String errorInfo, Throwable t) {
        report(INFO, module, moduleType, errorInfo, t, null);
        Logger.info(module, errorInfo, t);
    }

    public static void info(@NonNull String module, String moduleType, String errorInfo, Throwable t, JSONObject extra) {
        report(INFO, module, moduleType, errorInfo, t, extra);
        Logger.info(module, errorInfo, t);
    }


    /**
     * Builds one app_exception counter event with value 1. Tags carry module, moduleType, the
     * result of GlobalEnv.getPid() and errorType; content carries the message, the formatted stack
     * trace and extra. A JSONException while building is logged under TAG, and then recordCounter
     * is never reached, so nothing is sent.
     */
    private static void report(@NonNull String errorType,
                               @NonNull String module, String moduleType,
                               String errorInfo, Throwable throwable, JSONObject extra) {
        try {
            JSONObject tagsObj = new JSONObject();
            JSONObject contentObj = new JSONObject();
            tagsObj.put("module", module); //必填 模块名称
            tagsObj.put("moduleType", moduleType); //此模块的功能入口，方便发现bug，如需要上报多个类型 一行行上报
            tagsObj.put("pid", GlobalEnv.getPid()); //必填 人员pin
            tagsObj.put("errorType", errorType); //必填 错误类型
            // A null or empty message is left out of content instead of being written.
            if (!TextUtils.isEmpty(errorInfo)) {
                contentObj.put("errorInfo", errorInfo);
            }
            if (throwable != null) {
                contentObj.put("crashStack", StackTraceFormatter.getStackTraceString(throwable));
            }
            // extra is stored under the same errorInfo key, so when both are given the extra
            // object replaces the message text in content.
            if (extra != null) {
                contentObj.put("errorInfo", extra);
            }
            // For example, error("net", "login", "timeout") sends tags {module: net, moduleType:
            // login, pid: ..., errorType: error} and content {errorInfo: timeout} as one count of
            // app_exception.
            recordCounter(APP_EXCEPTION, 1, tagsObj, contentObj);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * 记录百分比型
     *
     * @param type  describe module info e.g:recordPercent("io_file_size",1,{ key1:1,key2:2},{content_key:123})
     * @param value value of describe
     * @param tags  key for index
     * @param extra content info
     */
    public static void recordPercent(final String type, final double value, final JSONObject tags, final JSONObject extra) {
        // The work is posted to a UELogHelper handler, so this call returns before the event is
        // built or written.
        UELogHelper.getInstance().createHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "percent: " + type + "__" + value + "__" + tags + "__" + extra);
                JSONObject root = new JSONObject();
                try {
                    JSONObject object = new JSONObject();
                    // The value is folded into the metric name and the counter increment is fixed
                    // at 1, so each distinct value is counted on its own;
                    // recordPercent("io_file_size", 1, ...) adds one to metric io_file_size_1.0,
                    // because a double concatenates as 1.0.
                    object.put(KEY_METRIC_NAME, type + "_" + value);
                    object.put(KEY_HANDLE_TYPE, TYPE_COUNTER);
                    object.put(KEY_VALUE, 1);
                    object.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    object.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);

                    // package_info sits beside wmonitor in root, not inside it, and is added only
                    // for app_exception, which means every event from report carries it.
                    if (APP_EXCEPTION.equals(type)) {
                        appendPackageInfo(root);
                    }
                    root.put("wmonitor", object);
                    root.put("entry_key", type);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while save monitor data: " + type);
                }
                // root is sent even when a put above threw, holding whichever keys were set before
                // the exception.
                sendWithRetry(root);
            }
        });
    }

    /**
     * 记录计数型
     *
     * @param type  describe module info e.g:recordCounter("io_file_size",1,{ key1:1,key2:2},{content_key:123})
     * @param value value of describe
     * @param tags  key for index
     * @param extra content info
     */
    public static void recordCounter(final String type, final double value, final JSONObject tags, final JSONObject extra) {
        UELogHelper.getInstance().createHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "counter: " + type + "__" + value + "__" + tags + "__" + extra);
                JSONObject root = new JSONObject();
                try {
                    JSONObject object = new JSONObject();
                    object.put(KEY_METRIC_NAME, type);
                    object.put(KEY_HANDLE_TYPE, TYPE_COUNTER);
                    // Unlike recordPercent, the caller's value is sent as the increment and the
                    // metric name is type unchanged.
                    object.put(KEY_VALUE, value);
                    object.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    object.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);
                    if (APP_EXCEPTION.equals(type)) {
                        appendPackageInfo(root);
                    }
                    root.put("wmonitor", object);
                    root.put("entry_key", type);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while save monitor data: " + type);
                }
                sendWithRetry(root);
            }
        });
    }


    /**
     * 记录平均值型
     *
     * @param type  describe module info e.g:recordAverage("io_file_size",1,{ key1:1,key2:2},{content_key:123})
     * @param value value of describe
     * @param tags  key for index
     * @param extra content info
     */
    public static void recordAverage(final String type, final double value, final JSONObject tags, final JSONObject extra) {
        UELogHelper.getInstance().createHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "average: " + type + "__" + value + "__" + tags + "__" + extra);
                JSONObject root = new JSONObject();
                try {
                    JSONObject object = new JSONObject();
                    object.put(KEY_METRIC_NAME, type);
                    // Stats in handleType is the only difference from the event recordCounter
                    // builds; the value is sent as given.
                    object.put(KEY_HANDLE_TYPE, TYPE_STATS);
                    object.put(KEY_VALUE, value);
                    object.put(KEY_TAGS, tags == null ? EMPTY_JSON : tags);
                    object.put(KEY_EXTRA, extra == null ? EMPTY_JSON : extra);

                    if (APP_EXCEPTION.equals(type)) {
                        appendPackageInfo(root);
                    }
                    root.put("wmonitor", object);
                    root.put("entry_key", type);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error while save monitor data: " + type);
                }
                sendWithRetry(root);
            }
        });
    }


    /**
     * Adds a package_info object with project_id and version to root; any failure is printed and
     * logged, and root goes on without it.
     */
    private static void appendPackageInfo(JSONObject root) {
        try {
            JSONObject obj = new JSONObject();
            // 工程id
            obj.put("project_id", "YOUR_PROJECT_ID");
            // 版本
            obj.put("version", 0);
            root.put("package_info", obj);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "Error while append package info: " + e.getMessage());
        }
    }

    // 写入失败时，1秒后重试
    private static void sendWithRetry(final JSONObject data) {
        try {
            UELogHelper.getInstance().writeLog(data);
        } catch (Throwable e) {
            Logger.error(TAG, StackTraceFormatter.getStackTraceString(e));
            UELogHelper.getInstance().createHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWithRetry(data);
                }
            }, 1000);
        }
    }
}
