/*
 * Lets a plugin answer its request. Both replies go through the request's JsBridge with its
 * callbackId and webView, and differ only in the success flag, code and message.
 */
package com.obdetro.react.views.hywebview.plugin;

import org.json.JSONObject;

public class PluginResponder {
    /**
     * success always sends -10000 with an empty message. error passes through whatever code the
     * caller gives.
     */
    public static final int CODE_SUCCESS = -10000;
    public static final int CODE_PARSE_ERROR = -10001;
    public static final int CODE_OTHER_ERROR = -10002;

    private PluginRequest request = null;

    public PluginResponder(PluginRequest request) {
        this.request = request;
    }

    public PluginRequest getRequest() {
        return request;
    }

    public void success(JSONObject result) {
        request.hybridBridge.sendResult(request.callbackId, true, CODE_SUCCESS, "", result, request.webView);
    }

    public void error(int code, String msg, JSONObject result) {
        request.hybridBridge.sendResult(request.callbackId, false, code, msg, result, request.webView);
    }
}
