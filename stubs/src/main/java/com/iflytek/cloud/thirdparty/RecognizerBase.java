/*
 * Stand-in for the iFlytek speech SDK's RecognizerBase: the parameters of a recognizer (key to
 * value; a null or empty value removes the key) and the lock its singletons share.
 */
package com.iflytek.cloud.thirdparty;

import android.text.TextUtils;

import java.util.HashMap;

public abstract class RecognizerBase {
    protected static final Object syncLock = new Object();

    protected final HashMap<String, String> params = new HashMap<>();

    public boolean setParameter(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        synchronized (params) {
            if (TextUtils.isEmpty(value)) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
        return true;
    }

    public String getParameter(String key) {
        synchronized (params) {
            return params.get(key);
        }
    }

    public boolean destroy() {
        synchronized (params) {
            params.clear();
        }
        return true;
    }
}
