/*
 * Carries messages both ways between native code and the page shown in a WebView. handleMessage
 * parses each incoming JSON string into a Js2AndroidParam. If the message carries a responseId, it
 * tries to settle a pending native request stored in pendingCallbacks. Otherwise, or if no request
 * is pending, it wraps the message in a PluginRequest for the PluginManager. Outgoing requests and
 * results are serialized, escaped, and turned into a javascript: URL that calls _android2js on the
 * page's bridge object; that URL is loaded from the main thread. sendWithCallback is the only
 * method that stores a listener, keyed by its generated id, so that a later reply carrying that id
 * can find it.
 */
package com.obdetro.react.views.hywebview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.beans.Js2AndroidParam;
import com.obdetro.react.views.hywebview.constants.BridgeConstants;
import com.obdetro.react.views.hywebview.plugin.PluginEventListener;
import com.obdetro.react.views.hywebview.plugin.PluginManager;
import com.obdetro.react.views.hywebview.plugin.PluginRequest;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Bridge主要负责Native于JS双向通信，数据由APP层转给dispatcher，js交互的核心处理类
 *
 */
public class WebViewBridge implements JsBridge {

    /**
     * Every id generated on the native side starts with this prefix, giving ids such as "native"
     * followed by a UUID.
     */
    private static final String NATIVE_PREFIX = "native";

    private static final String TAG = "Bridge";

    /**
     * Scripts are posted through this handler because loadUrl must run on the UI thread, while the
     * send methods may be called from any thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private PluginManager dispatcher;

    /**
     * Entries are added in sendWithCallback and removed by the first reply carrying their id. An
     * entry whose reply never arrives stays in the map.
     */
    private Map<String, PluginEventListener> pendingCallbacks = new ConcurrentHashMap<>();


    public WebViewBridge(PluginManager dispatcher) {
        this.dispatcher = dispatcher;
    }


    /**
     * js-->native
     *
     * @param message data
     */
    @Override
    public void handleMessage(WebView webView, String message) {
        PluginRequest bridgeMessage;
        try {
            bridgeMessage = new PluginRequest();
            Js2AndroidParam param = ObjectMapperHolder.getMapper().readValue(message, Js2AndroidParam.class);
            // A non-empty responseId means the page is answering a request that native code sent
            // earlier. Without one, the message is a new request from the page.
            if (!TextUtils.isEmpty(param.responseId)) {
                //这个消息来自js-->native.的回复
                PluginEventListener callback = pendingCallbacks.remove(param.responseId);
                if (callback != null) {
                    // notify the waiting native callback
                    callback.onData(param.responseData);
                } else {
                    // A reply whose id matches no stored listener is still dispatched. Its
                    // responseId becomes the callbackId, and responseData becomes the parameter.
                    bridgeMessage.callbackId = param.responseId;
                    bridgeMessage.parameter = param.responseData;
                    bridgeMessage.handlerName = param.handlerName;
                    bridgeMessage.webView = webView;
                    bridgeMessage.hybridBridge = this;
                    dispatcher.dispatch(bridgeMessage);
                }


            } else {
                //这个消息来自H5的请求
                bridgeMessage.callbackId = param.callbackId;
                bridgeMessage.parameter = param.data;
                bridgeMessage.webView = webView;
                bridgeMessage.handlerName = param.handlerName;
                bridgeMessage.hybridBridge = this;
                // The callbackId from the page travels with the request, so a plugin can later
                // pass it to sendResult as the responseId.
                dispatcher.dispatch(bridgeMessage);
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }

    }


    @Override
    public void sendData(final WebView webView, String handlerName, Android2JsParam.BaseData data) {
        try {
            // A fresh id is generated, but no listener is stored for it. A reply that carries this
            // id therefore takes the dispatch branch in handleMessage.
            String callbackId = NATIVE_PREFIX + UUID.randomUUID().toString();
            Android2JsParam param = BridgeMessageBuilder.createRequest(handlerName, callbackId, data);
            String json = ObjectMapperHolder.getMapper().writeValueAsString(param);
            final String script = buildScript(json);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(script);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            Logger.error(TAG,e.getMessage(), e);
        }
    }

    @Override
    public void sendResult(String responseId, boolean isSuccess, int errCode, String errMsg, JSONObject data, final WebView webView) {
        JSONObject json;
        if (isSuccess) {
            json = BridgeMessageBuilder.createSuccessResponse(responseId, data);
        } else {
            json = BridgeMessageBuilder.createErrorResponse(responseId, errCode, errMsg, data);
        }
        // The JSON is serialized here, on the calling thread. Only loading the finished script is
        // deferred to the main thread.
        final String script = buildScript(json.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(script);
                }
            }
        });

    }


    @Override
    public void sendWithCallback(final String handlerName, final WebView webView, final PluginEventListener callback, Android2JsParam.BaseData data) {
        try {
            final String callbackId = NATIVE_PREFIX + UUID.randomUUID().toString();
            Android2JsParam param = BridgeMessageBuilder.createRequest(handlerName, callbackId, data);
            String json = ObjectMapperHolder.getMapper().writeValueAsString(param);
            final String script = buildScript(json);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                    // The ordering is: the script is queued with loadUrl, then onDone fires, then
                    // the listener is stored under callbackId so that handleMessage can remove it
                    // and call onData when the page replies.
                    if (null != callback) {
                        callback.onDone();
                        pendingCallbacks.put(callbackId, callback);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            Logger.error(TAG,e.getMessage(), e);
        }
    }

    /**
     * Example: the JSON {"a":1} becomes javascript:WebViewJavascriptBridge._android2js('{"a":1}').
     * The payload is wrapped in single quotes, which is why escapeJs escapes single quotes and
     * backslashes.
     */
    private String buildScript(String json) {
        String payloadJs = String.format("('%s')", escapeJs(json));
        return "javascript:" + BridgeConstants.BRIDGE_NAME + "._android2js" + payloadJs;
    }


    /**
     * Escapes the characters that would end or corrupt a single-quoted JavaScript string literal.
     * For example, it's becomes it\'s, and a real newline becomes backslash-n. A null or empty
     * input is returned unchanged.
     */
    private String escapeJs(String data) {
        if (!TextUtils.isEmpty(data)) {
            int len = data.length();
            // Doubling the length covers the worst case, in which every character expands to a
            // two-character escape.
            StringBuilder buf = new StringBuilder(len * 2);
            for (int i = 0; i < len; i++) {
                char ch = data.charAt(i);
                switch (ch) {
                    case '\'':
                        buf.append("\\'");
                        break;
                    case '\r':
                        buf.append("\\r");
                        break;
                    case '\n':
                        buf.append("\\n");
                        break;
                    case '\f':
                        buf.append("\\f");
                        break;
                    case '\\':
                        buf.append("\\\\");
                        break;
                    default:
                        buf.append(ch);
                }
            }
            data = buf.toString();
        }
        return data;
    }


}
