/*
 * Singleton CRHelper for the "ueLogs" log that turns messages into JSON records and reads them
 * back. logPair and logNativeMessage wrap text in a native_key/native_value object, logJsMessage
 * wraps it under js_log, and logJsonObject takes the caller's object. All of them add the common
 * fields and hand the result to writeJson. LogFileManager reports its own errors through
 * logNativeMessage, so those messages become records of this log. needsEncryption returns true, so
 * loadLogs decrypts each stored record before parsing it and tags it with its id. removeCommonKeys
 * strips the key/value pairs shared by every element of an array.
 */
package com.evsafen.sdk.cutandroll;

import android.os.SystemClock;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UeLogHelper extends CRHelper {
    public static final String LOG_NAME = "ueLogs";
    private static final String TAG2 = "CRErrorHelper";
    private static UeLogHelper instance = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private UeLogHelper(String name) {
        super(name);
    }

    public static UeLogHelper getInstance() {
        if (instance == null) {
            synchronized (UeLogHelper.class) {
                if (instance == null) {
                    instance = new UeLogHelper(LOG_NAME);
                }
            }
        }

        return instance;
    }

    /**
     * For example, key "a" and value "b" are logged as the text "a,b".
     */
    public void logPair(String k, String v) {
        logNativeMessage(k + "," + v);
    }

    public void logNativeMessage(String message) {
        JSONObject tmp = buildNativeJson(message);
        writeJson(tmp);
    }

    public void logJsonObject(JSONObject jsonObject) {
        // The common fields are added into the caller's object itself.
        writeJson(addCommonFields(jsonObject));
    }

    public void logJsMessage(String message) {
        JSONObject jsonObject = buildJsJson(message);
        writeJson(jsonObject);
    }

    @Override
    protected boolean needsEncryption() {
        return true;
    }

    public JSONArray getLogs() {
        return loadLogs(1);
    }

    public JSONArray loadLogs(int num) {
        Map<Integer, byte[]> logs = read(num);
        JSONArray result;
        // Returns null, not an empty array, when nothing was read.
        if (logs.size() == 0) {
            result = null;
        } else {
            result = new JSONArray();
            for (Map.Entry<Integer, byte[]> entry : logs.entrySet()) {
                int logIdTmp = entry.getKey();
                byte[] dataTmp = entry.getValue();
                try {
                    JSONObject jsonObject;
                    if (needsEncryption()) {
                        // Bytes become a String in the platform default charset, are decrypted
                        // with the default key of EncryptionHelper, and are then parsed.
                        jsonObject = new JSONObject(EncryptionHelper.getInstance(UELogHelper.registry.context).decryptDefault(new String(dataTmp)));
                    } else {
                        jsonObject = new JSONObject(new String(dataTmp));
                    }
                    // log_id comes from the record id stored in the file header.
                    jsonObject.put("log_id", logIdTmp);
                    result.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A record that fails to parse is skipped and its raw text is written back as
                    // a new native message.
                    logNativeMessage("出现一次json解析异常:异常logId=" + logIdTmp + ",getJsonLogs:," + new String(dataTmp));
                }
            }
        }

        return result;
    }

    private JSONObject buildNativeJson(String message) {
        JSONObject jsonObject = new JSONObject();
        JSONObject ret;
        try {
            jsonObject.put("native_key", "rnx_msg");
            jsonObject.put("native_value", message);
            ret = addCommonFields(jsonObject);
        } catch (JSONException e) {
            logNativeMessage(e.getMessage());
            // If building the object fails, it is returned without the common fields.
            ret = jsonObject;
        }

        return ret;
    }

    private JSONObject addCommonFields(JSONObject jsonObject) {
        try {
            jsonObject.put("client_time", formatTime(System.currentTimeMillis()));
            // Milliseconds since boot, counting deep sleep; unlike client_time it is not affected
            // by changes to the wall clock.
            jsonObject.put("boot_time", SystemClock.elapsedRealtime());
            jsonObject.put("app_version", GlobalEnv.getVid());
            jsonObject.put("pid", GlobalEnv.getPid());
            jsonObject.put("coordinate_system", "BD09");

            // Each registered collector adds its own fields to the object while the collectors
            // list is locked.
            synchronized (UELogHelper.registry.collectors) {
                for (UELogHelper.LogCollector collector : UELogHelper.registry.collectors) {
                    collector.collect(jsonObject);
                }
            }

        } catch (JSONException e) {
            logNativeMessage(e.getMessage());
        }

        return jsonObject;
    }

    private JSONObject buildJsJson(String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("js_log", message);
            // The return value is ignored because the fields are added to jsonObject itself.
            addCommonFields(jsonObject);
        } catch (JSONException e) {
            logNativeMessage(e.getMessage());
        }

        return jsonObject;
    }

    /**
     * The first pass trims a copy of the first element down to the key/value pairs that all elements
     * share. The second pass strips those keys from every element, the first element included.
     */
    public JSONArray removeCommonKeys(JSONArray jsonArray) {
        // Holds the candidate shared pairs, copied from the first element and narrowed by each
        // later element.
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        for (int k = 0; k < jsonArray.length(); k++) {
            try {
                if (k == 0) {
                    JSONObject first = (JSONObject) jsonArray.get(k);
                    Iterator<String> firstKeys = first.keys();
                    while (firstKeys.hasNext()) {
                        String firstKey = firstKeys.next();
                        jsonObject.put(firstKey, first.get(firstKey));
                    }
                }
                JSONArray names = jsonObject.names();
                for (int n = 0; names != null && n < names.length(); n++) {
                    String key = names.getString(n);
                    // A key missing from an element gives null from opt, which never equals, so
                    // that key is dropped. For example, [{a:1,b:2},{a:1,b:3}] keeps {a:1} as
                    // shared.
                    if (!jsonObject.get(key).equals(((JSONObject) jsonArray.get(k)).opt(key))) {
                        jsonObject.remove(key);
                    }
                }
            } catch (JSONException e) {

            }
        }
        // The array is changed in place. With one element, all of its keys count as shared, so it
        // ends up as an empty object.
        for (; i < jsonArray.length(); i++) {
            try {
                Iterator<String> iterator1 = jsonObject.keys();
                while (iterator1.hasNext()) {
                    String key = iterator1.next();
                    ((JSONObject) jsonArray.get(i)).remove(key);
                }
            } catch (JSONException e) {

            }
        }
        return jsonArray;
    }


    public static String formatTime(long l) {
        // Zero is shown as "-"; any other value is formatted in the default time zone as
        // "yyyy-MM-dd HH:mm:ss.SSS".
        if (l == 0)
            return "-";

        return dateFormat.format(new Date(l));
    }
}
