/*
 * Holds the name of the global JavaScript object that the page must expose.
 */
package com.obdetro.react.views.hywebview.constants;

public class BridgeConstants {
    /**
     * H5拿到的WebView对象 必须同这个名字对应
     */
    public static final String BRIDGE_NAME = "WebViewJavascriptBridge";
}
