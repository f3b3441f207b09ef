/*
 * Forwards a bridge call from a HyWebView to React Native JavaScript and routes the JavaScript
 * answer back to the page. execute registers a one-off callback on the view under the request's
 * callbackId and then emits an RNXWebViewCallback event. When the view runs that callback with a
 * ReadableMap, the map is turned into a success or error reply through the PluginResponder.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.utils.JsonUtils;
import com.obdetro.react.utils.Callback;
import com.obdetro.react.views.hywebview.HyWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewCallbackPlugin implements Plugin {

    private static final String ERROR_CODE_KEY = "errorCode";
    private static final String ERROR_MSG_KEY = "errorMsg";

    @Override
    public void init() {
    }

    @Override
    public void execute(final PluginResponder responder, String jsonAction) {
        WebView webView = responder.getRequest().webView;
        // When the view is not a HyWebView or has no React context, the call is silently dropped
        // and the page gets no reply.
        if (webView == null || !(webView instanceof HyWebView)) {
            return;
        }
        int tag = webView.getId();
        ReactContext context = ((HyWebView) webView).getReactContext();
        if (context == null) {
            return;
        }
        String callbackId = responder.getRequest().callbackId;
        JsonNode parameter = responder.getRequest().parameter;
        // The callback is stored before the event is emitted, so an answer that comes back at once
        // can still find it. Without a callbackId the event is still sent, but no answer is routed
        // back.
        if (!TextUtils.isEmpty(callbackId)) {
            ((HyWebView) webView).putCallback(callbackId, new Callback<ReadableMap>() {
                @Override
                public void run(ReadableMap readableMap) {
                    JSONObject json;
                    try {
                        json = JsonUtils.readableMapToJson(readableMap);
                    } catch (JSONException e) {
                        responder.error(PluginResponder.CODE_PARSE_ERROR, "转换失败", null);
                        return;
                    }
                    // Only a numeric, non-zero errorCode counts as failure. For example,
                    // {errorCode: 3, errorMsg: "x"} gives error(3, "x", json), while {errorCode:
                    // 0} or a string code gives success. The converted JSON is included either
                    // way.
                    if (readableMap != null && readableMap.hasKey(ERROR_CODE_KEY)
                            && readableMap.getType(ERROR_CODE_KEY) == ReadableType.Number
                            && readableMap.getInt(ERROR_CODE_KEY) != 0) {
                        int errorCode = readableMap.getInt(ERROR_CODE_KEY);
                        String errorMsg = null;
                        if (readableMap.hasKey(ERROR_MSG_KEY)
                                && readableMap.getType(ERROR_MSG_KEY) == ReadableType.String) {
                            errorMsg = readableMap.getString(ERROR_MSG_KEY);
                        }
                        responder.error(errorCode, errorMsg, json);
                    } else {
                        responder.success(json);
                    }
                }
            });
        }
        // The event carries the view id as reactTag, so the JavaScript side can match it to its
        // view.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("RNXWebViewCallback", buildEvent(tag, jsonAction, callbackId, parameter));
    }

    /**
     * The parameter key is left out entirely when the request had no parameter.
     */
    private WritableMap buildEvent(int viewTag, String name, String callbackId, JsonNode parameter) {
        WritableMap event = Arguments.createMap();
        event.putInt("reactTag", viewTag);
        event.putString("handlerName", name);
        event.putString("callbackId", callbackId);
        if (parameter != null) {
            event.putMap("parameter", JsonUtils.nodeToWritableMap(parameter));
        }
        return event;
    }

    @Override
    public void release() {

    }
}
