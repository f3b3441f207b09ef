/*
 * Copies every public String and String[] field of android.os.Build into the JSONObject the caller
 * passes in, using each field's name as the key, and returns that same object. Array values are
 * joined with commas, and fields of any other type are skipped. A failed access or put is printed
 * and skipped, so the remaining fields are still added.
 */
package com.evsafen.sdk.utils;

import android.os.Build;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildInfoJson {
    public static JSONObject addBuildFields(JSONObject jsonObject) {

        // getFields returns only public fields. Because the Build fields are static, the argument
        // given to get is ignored.
        Field[] fields = Build.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                if (fields[i].getType().equals(String[].class)) {
                    String[] abis = (String[]) (fields[i].get(Build.class));
                    StringBuffer stringBuffer = new StringBuffer();
                    for (String abi : abis) {
                        stringBuffer.append(abi + ",");
                    }
                    // Drops the trailing comma, so {"a","b"} becomes "a,b". An empty array is
                    // stored as "".
                    if (stringBuffer.length() > 0) {
                        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                    }
                    try {

                        jsonObject.put(fields[i].getName(), stringBuffer.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (fields[i].getType().equals(String.class)) {
                    try {
                        jsonObject.put(fields[i].getName(), fields[i].get(Build.class).toString());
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
