/*
 * Process-wide registry mapping callback ids to one-shot listeners: a listener is removed when
 * fetched or fired, so each runs at most once.
 */
package com.obdetro.react.modules.scheme;

import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class SchemeCallbackHolder {

    public HashMap<String, OnNativeEventListener> hashMap = new HashMap<>();
    private static SchemeCallbackHolder sSchemeCallbackHolder = new SchemeCallbackHolder();

    public static SchemeCallbackHolder getInstance() {
        return sSchemeCallbackHolder;
    }

    public void addNativeEventListener(String callbackId, OnNativeEventListener onNativeEventListener) {
        // A repeated id replaces the earlier listener without calling it.
        hashMap.put(callbackId, onNativeEventListener);
    }

    public OnNativeEventListener getNativeEventListener(String callbackId) {
        // Fetching also removes the entry, consuming it.
        return hashMap.remove(callbackId);
    }

    public void onNativeEventReceived(String callbackId, ReadableMap event) {
        // An unknown or already used id is ignored.
        OnNativeEventListener listener = hashMap.remove(callbackId);
        if (listener != null) {
            listener.onNativeEventReceived(event);
        }
    }

    public interface OnNativeEventListener {

        void onNativeEventReceived(ReadableMap event);
    }
}
