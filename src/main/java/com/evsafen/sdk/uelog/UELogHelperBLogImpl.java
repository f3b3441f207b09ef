/*
 * Writes user behaviour logs through BLog. Each log gets the common fields and passes the registry
 * filters. It then receives a persistent, rising log_id from an XKeepInt store and is written as
 * one JSON string at level 4. start must run first: until then writeLog drops everything, and
 * start also carries an older log counter into the store so that ids keep rising.
 */
package com.evsafen.sdk.uelog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.blog.BLogUpLoadImpl;
import com.evsafen.sdk.trace.TraceHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.xkeep.XKeepInt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class UELogHelperBLogImpl extends UELogHelper {

    public final static String TAG = "UELogHelperBLogImpl";

    /**
     * 单条大小上限 1M
     */
    private final static long MAX_LOG_BYTES = 1 * 1024 * 1024;
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized formatTime.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private Handler handler;
    private XKeepInt logStore;

    @Override
    public void saveKeyValue(String key, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The pair is stored as a native_key/native_value record; saveRnxMessage uses the same
            // shape with the key fixed to rnx_msg.
            jsonObject.put("native_key", key);
            jsonObject.put("native_value", value);
            writeLog(jsonObject);
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }

    @Override
    public void saveRnxMessage(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", message);
            writeLog(jsonObject);
        } catch (JSONException e) {
            Logger.error(TAG, "Error while save log", e);
        }
    }

    @Override
    public void saveJson(JSONObject jsObject) {
        writeLog(jsObject);
    }

    @Override
    public void writeLog(JSONObject jsObject) {
        if (jsObject == null || logStore == null) {
            return;
        }
        TraceHelper.beginSection("UELOG_addNativeKey");
        // addCommonFields changes the caller's object in place, so the passed JSONObject also
        // gains these fields.
        JSONObject withNative = addCommonFields(jsObject);
        TraceHelper.endSection();

        TraceHelper.beginSection("UELOG_filter");
        // The first filter whose accept returns true drops the log before any id is taken.
        for (LogFilter filter : registry.filters) {
            if (filter.accept(withNative)) {
                return;
            }
        }
        TraceHelper.endSection();

        TraceHelper.beginSection("UELOG_increment");
        // An id is only taken for logs that pass the filters, so dropped logs use no ids.
        int id = logStore.autoIncrementInt();
        TraceHelper.endSection();

        try {
            withNative.put("log_id", id);
        } catch (JSONException e) {
            //do nothing
        }

        TraceHelper.beginSection("UELOG_toString");
        String message = withNative.toString();
        TraceHelper.endSection();

        // The limit compares the character count with 1048576; an oversized log is reported with
        // its first 200 characters and never written, although its id has already been used.
        if (message.length() >= MAX_LOG_BYTES) {
            MonitorUtils.warning("UELog", "uelog_logsize_exceed1M", "单条log大于1MB,截取前200字符: " + message.substring(0, 200));
            return;
        }

        TraceHelper.beginSection("UELOG_writeBLog");
        BLog.write(4, message);
        TraceHelper.endSection();
    }

    @Override
    public JSONObject addCommonFields(JSONObject original) {
        // Returns the same object it was given; a JSONException stops the remaining puts and
        // collectors, but the partly filled object is still returned.
        JSONObject jsonObject = original;
        try {
            TraceHelper.beginSection("UELOG_formatDate");
            String date = formatTime(System.currentTimeMillis());
            TraceHelper.endSection();

            TraceHelper.beginSection("UELOG_extraNativeKey");
            jsonObject.put("client_time", date);
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            // coordinate_system添加在这里
            jsonObject.put("coordinate_system", "BD09");
            TraceHelper.endSection();

            TraceHelper.beginSection("UELOG_collector");
            List<LogCollector> collectors = registry.collectors;
            // Iterating under the list's monitor keeps addCollector from changing the list in the
            // middle of the loop.
            synchronized (collectors) {
                for (LogCollector collector : collectors) {
                    collector.collect(jsonObject);
                }
            }
            TraceHelper.endSection();
        } catch (JSONException e) {
            Logger.debug(TAG, "addNativeKVError:" + e);
        }
        return jsonObject;

    }

    @Override
    public void start() {
        BLog.init();
        logStore = new XKeepInt("uelog");
        // Migrates the older counter: with an old count of 120 and a stored 50, the store is
        // raised to 120, while a stored 200 is kept; the old counter is reset whenever it was
        // positive, so the migration runs once.
        int oldId = UelogCompatHelper.getUeLogCount();
        if (oldId > 0) {
            int saved = logStore.getInt();
            if (oldId > saved) {
                logStore.putInt(oldId);
            }
            UelogCompatHelper.resetShopLogId();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {

    }

    // 创建handler线程
    @Override
    public Handler createHandler() {
        // The handler thread is created on the first call and reused after that.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("blog-handler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    @Override
    public HttpUrl getUploadUrl() {
        return BLogUpLoadImpl.getHttpUrl();
    }

    private static synchronized String formatTime(long time) {
        // A time of zero gives "-" instead of the epoch date.
        if (time == 0) {
            return "-";
        }
        Date date = new Date(time);
        return DATE_FORMAT.format(date);
    }
}
