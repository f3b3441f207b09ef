/*
 * Stores error logs in the "ueLogs" roll directory through the CRHelper base and reads them back
 * as JSON. Native errors are wrapped as {"errorInfo": text}, while JS errors arrive as objects.
 * Both get an rnx_pid key and are turned into strings, then encrypted, before save. getJsonLogs
 * reads raw entries, decrypts them and tags each with its storage id, and pickCommon strips keys
 * whose values are shared by all logs.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRErrorHelper extends CRHelper {

    private static final String TAG = CRErrorHelper.class.getName();
    private static CRErrorHelper instance = null;
    private static final boolean USE_ENCRYPT = true;
    public static final String ERROR_LOG_DIR = "ueLogs";

    private CRErrorHelper(String baseDirName) {
        super(baseDirName);
    }

    /**
     * Creates the single instance lazily; the lock makes concurrent first calls build only one.
     */
    public static synchronized CRErrorHelper getInstance() {
        if (instance == null)
            instance = new CRErrorHelper(ERROR_LOG_DIR);
        return instance;
    }

    public void e(String className,String message) {
        // Joined as "className:message", e.g. "Net:timeout", and then stored like any native
        // error.
        saveErrorFromNative(new StringBuilder(className).append(":").append(message).toString());
    }

    public void saveErrorFromNative(String info) {
        Log.i(TAG, "保存CutAndRoll错误日至");
        super.save(createErrorDataByErrorMessage(info));
    }

    public void saveErrorFromJS(JSONObject errorInfo) {
        String data = addNativeKey(errorInfo).toString();
        if (USE_ENCRYPT)
            data = EncryptionHelper.getInstance(ApplicationUtil.getApplication()).encrypt(data);
        super.save(data);
    }

    /**
     * Removes, from every entry, the keys whose values are the same in all entries, e.g. a shared
     * rnx_pid is dropped from each log. Keys missing from any entry are not common and are left
     * alone.
     */
    public JSONArray pickCommon(JSONArray ueLogs) {
        int length = ueLogs.length(); //take the JSONArray's length
        JSONObject j1 = new JSONObject();
        for (int i = 0; i < length; i++) {
            try {
                if (i == 0) { // 把第一个值的副本作为基线值
                    // The first entry is copied through toString, so removing keys from the
                    // baseline leaves that entry untouched until the second loop.
                    j1 = new JSONObject(((JSONObject) ueLogs.get(i)).toString());
                }
                JSONObject cur = (JSONObject) ueLogs.get(i);
                JSONArray names = j1.names();
                for (int n = 0; names != null && n < names.length(); n++) {
                    String k = names.getString(n);
                    // For example, entries {a:1,b:2} and {a:1,b:3} leave only a in j1.
                    if (!cur.has(k) || !j1.get(k).equals(cur.get(k))) {
                        j1.remove(k); //拿基线值对比删除不一样的值
                    }
                }

            } catch (JSONException e) {}
        }
        // The surviving keys are removed from each entry in place, and the same array is returned,
        // so the caller's array changes. An empty array comes back unchanged.
        for (int i = 0; i < length; i++) {

            try {
                Iterator<String> ite = j1.keys();
                while (ite.hasNext()) {
                    String k = ite.next();
                    ((JSONObject) ueLogs.get(i)).remove(k);
                }
            } catch (JSONException e) {}
        }
        return ueLogs;
    }

    public JSONArray getJsonLogs() {
        // Reads a single entry by default.
        return getJsonLogs(1);
    }

    public JSONArray getJsonLogs(int length) {
        Map<Integer, byte[]> ylog = super.read(length);
        Context context = ApplicationUtil.getApplication();
        // Returns null, not an empty array, when nothing was read or no application context is
        // available.
        if (ylog.size() == 0 || context == null) return null;
        JSONArray errorLogs = new JSONArray();
        for (Map.Entry<Integer, byte[]> key : ylog.entrySet()) {
            int id = key.getKey();
            byte[] ylogValue = key.getValue();
            try {
                Log.i(TAG, "读取到的logID:" + id + ",log:" + new String(ylogValue));
                // Bytes become a string with the platform charset before decryption, and the
                // storage id is added under rnx_log_id.
                JSONObject jsonObject = new JSONObject(EncryptionHelper.getInstance(context).decrypt(new String(ylogValue)));
                jsonObject.put("rnx_log_id", id);
                errorLogs.put(jsonObject);
            } catch (JSONException e) {
                // A log that fails to parse is left out, and its parse error is saved as a new
                // native error log.
                saveErrorFromNative("jsonError" + e.getMessage());
            }
        }
        return errorLogs;
    }

    private String createErrorDataByErrorMessage(String crashMessage) {
        JSONObject errorInfo = new JSONObject();
        try {
            errorInfo.put("errorInfo", crashMessage);
            errorInfo = addNativeKey(errorInfo);

        } catch (JSONException e) {}

        // USE_ENCRYPT is fixed at true, so the encrypted form is the one that gets stored.
        return USE_ENCRYPT ?
                EncryptionHelper.getInstance(ApplicationUtil.getApplication()).encrypt(errorInfo.toString()) :
                errorInfo.toString();
    }

    /**
     * Adds the key in place and returns the same object; if the put fails, the object goes on
     * without the key.
     */
    private JSONObject addNativeKey(JSONObject errorJson) {
        try {
            errorJson.put("rnx_pid", GlobalEnv.getPid());
        } catch (JSONException e) {}
        Log.i(TAG, "add native后的log:" + errorJson.toString());
        return errorJson;
    }

}
