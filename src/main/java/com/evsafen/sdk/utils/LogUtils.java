/*
 * Copies every public String and String[] field of android.os.Build into the given JSON object by
 * reflection, keyed by field name. It returns that same object, with matching keys overwritten.
 */
package com.evsafen.sdk.utils;

import android.os.Build;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    public static JSONObject addNativeInfoToJsonLog(JSONObject jsonObject) {
        // getFields() lists only public fields; nested classes such as Build.VERSION are not
        // fields, so their values are not included.
        Field[] mFields = Build.class.getFields();
        for (int i = 0; i < mFields.length; i++) {
            try {
                if (mFields[i].getType().equals(String[].class)) {
                    String[] fff = (String[]) mFields[i].get(Build.class);
                    StringBuffer info = new StringBuffer();
                    for (String ff : fff) {
                        // Array elements are comma-joined, for example {"arm64-v8a",
                        // "armeabi-v7a"} becomes "arm64-v8a,armeabi-v7a"; the trailing comma is
                        // removed below.
                        info.append(ff + ",");
                    }
                    if (info.length() > 0) {
                        info.deleteCharAt(info.length() - 1);
                    }
                    try {
                        jsonObject.put(mFields[i].getName(), info.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (mFields[i].getType().equals(String.class)) {
                    try {
                        // The fields are static, so the argument to get() is ignored; String
                        // values are stored as they are.
                        jsonObject.put(mFields[i].getName(), mFields[i].get(Build.class).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
