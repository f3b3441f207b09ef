/*
 * Builds the message bodies that native code sends into the page. createRequest fills an
 * Android2JsParam for a call started on the native side. The two response builders wrap a result
 * as an object holding responseId and responseData, with a ret flag inside responseData. If a
 * JSONException occurs, it is logged and the partly built object is still returned.
 */
package com.obdetro.react.views.hywebview.bridge;

import com.obdetro.react.views.hywebview.beans.Android2JsParam;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造android和js交互的数据体
 *
 */
public class BridgeMessageBuilder {
    private static final String TAG = "BridgeData";

    /**
     * The callbackId is used exactly as passed in. WebViewBridge builds it as "native" followed by
     * a random UUID.
     */
    public static Android2JsParam createRequest(String handlerName, String callbackId, Android2JsParam.BaseData data) {
        Android2JsParam msg = new Android2JsParam();
        msg.handlerName = handlerName;
        msg.callbackId = callbackId;
        msg.data = data;
        return msg;
    }

    /**
     * The result has the shape {"responseData":{"ret":true,"data":...},"responseId":...}. With
     * org.json, putting a null responseData leaves the "data" key out entirely.
     */
    public static JSONObject createSuccessResponse(String responseId, JSONObject responseData) {
        JSONObject json = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            json.put("ret", true);
            json.put("data", responseData);
            obj.put("responseData", json);
            obj.put("responseId", responseId);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return obj;
    }

    /**
     * Same shape as the success response, with ret set to false and errcode and errmsg added. A
     * null errMsg or a null data omits that key, because org.json removes a key when it is put
     * with a null value.
     */
    public static JSONObject createErrorResponse(String responseId, int errCode, String errMsg, JSONObject data) {

        JSONObject json = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            json.put("ret", false);
            json.put("errcode", errCode);
            json.put("errmsg", errMsg);
            json.put("data", data);
            obj.put("responseData", json);
            obj.put("responseId", responseId);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return obj;
    }
}
