package com.obdetro.react.views.hywebview.bridge;

import android.webkit.WebView;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.obdetro.react.views.hywebview.plugin.PluginEventListener;

import org.json.JSONObject;

/**
 * Bridge的标准定义
 *
 */

public interface JsBridge {

    /**
     * 支持一次第一性的数据发送，付完数据后不需要JS回复
     */
    void sendData(WebView webView, String handlerName, Android2JsParam.BaseData data);

    /**
     * 给js发送消息，js处理后调用回调函数返回消息
     */
    void sendWithCallback(String handlerName, WebView webView, PluginEventListener callback, Android2JsParam.BaseData data);

    /**
     * 回复消息给js
     */
    void sendResult(String id, boolean success, int errorCode, String errorMsg, JSONObject data, WebView webView);

    /**
     * 处理从js发过来的消息
     *
     * @param message data
     */
    void handleMessage(WebView webView, String message);


}
