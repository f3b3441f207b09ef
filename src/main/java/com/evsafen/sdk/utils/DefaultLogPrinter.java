/*
 * Default LogBackend that writes to Android Logcat unless GlobalEnv.isProduct() returns true, and
 * forwards report calls to UELogHelper. Each level method is a guarded call to the matching
 * android.util.Log method. The report methods log at info level first, which is subject to that
 * guard, and then always hand the data to UELogHelper, so reports survive production builds while
 * Logcat output does not.
 */
package com.evsafen.sdk.utils;

import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.core.StackTraceFormatter;
import com.evsafen.sdk.uelog.UELogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultLogPrinter implements Logger.LogBackend {
    public static final String DEFAULT_NAME = "Default";


    @Override
    public void debug(String TAG, String message) {
        // The flag is read on each call rather than cached in a field.
        if (!GlobalEnv.isProduct()) {
            Log.d(TAG, message);
        }
    }

    @Override
    public void debug(String TAG, String message, Throwable throwable) {
        if (!GlobalEnv.isProduct()) {
            Log.d(TAG, message, throwable);
        }
    }

    @Override
    public void verbose(String TAG, String message) {
        if (!GlobalEnv.isProduct()) {
            Log.v(TAG, message);
        }
    }

    @Override
    public void verbose(String TAG, String message, Throwable throwable) {
        if (!GlobalEnv.isProduct()) {
            Log.v(TAG, message, throwable);
        }
    }

    @Override
    public void info(String TAG, String message) {
        if (!GlobalEnv.isProduct()) {
            Log.i(TAG, message);
        }
    }

    @Override
    public void info(String TAG, String message, Throwable throwable) {
        if (!GlobalEnv.isProduct()) {
            Log.i(TAG, message, throwable);
        }
    }

    @Override
    public void warn(String TAG, String message) {
        if (!GlobalEnv.isProduct()) {
            Log.w(TAG, message);
        }
    }

    @Override
    public void warn(String TAG, String message, Throwable throwable) {
        if (!GlobalEnv.isProduct()) {
            Log.w(TAG, message, throwable);
        }
    }

    @Override
    public void error(String TAG, String message) {
        if (!GlobalEnv.isProduct()) {
            Log.e(TAG, message);
        }
    }

    @Override
    public void error(String TAG, String message, Throwable throwable) {
        if (!GlobalEnv.isProduct()) {
            Log.e(TAG, message, throwable);
        }
    }

    @Override
    public void println(int level, String TAG, String message) {
        if (!GlobalEnv.isProduct()) {
            Log.println(level, TAG, message);
        }
    }

    @Override
    public void reportError(String TAG, String message) {
        // The info call is skipped in production, but saveKeyValue still runs, so reported errors
        // reach UELogHelper in every environment.
        info(TAG, message);
        UELogHelper.getInstance().saveKeyValue(TAG, message);
    }

    @Override
    public void reportError(String TAG, String message, Throwable throwable) {
        info(TAG, message, throwable);
        // The object has two keys: the TAG mapped to the message, and "throwInfo" mapped to the
        // formatted stack trace; e.g. TAG "FileUtils" gives {"FileUtils": message, "throwInfo":
        // trace}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TAG, message);
            jsonObject.put("throwInfo", StackTraceFormatter.getStackTraceString(throwable));
        } catch (JSONException e) {
        }
        // A JSONException from put is swallowed, so an object missing one or both keys is still
        // written.
        UELogHelper.getInstance().writeLog(jsonObject);
    }

    @Override
    public void reportJson(JSONObject jsonObject) {
        // "rnx_msg" is the fixed Logcat tag for both JSON and plain message reports; the tag
        // passed to info here is not part of the stored data.
        info("rnx_msg", jsonObject.toString());
        UELogHelper.getInstance().writeLog(jsonObject);
    }

    @Override
    public void reportMessage(String message) {
        info("rnx_msg", message);
        UELogHelper.getInstance().saveRnxMessage(message);
    }


}
