/*
 * Plain mutable holder for one bridge call: handler name, JSON parameter, callback id, and the
 * bridge and view that carry the reply.
 */
package com.obdetro.react.views.hywebview.plugin;

import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.views.hywebview.bridge.JsBridge;

public class PluginRequest {
    public JsBridge hybridBridge;
    public String handlerName;
    public JsonNode parameter;
    public String callbackId;
    public WebView webView;
}
