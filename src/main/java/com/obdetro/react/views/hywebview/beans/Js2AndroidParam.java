/*
 * One message from the page, read by Jackson. Unknown fields are skipped rather than failing, and
 * data and responseData stay raw JSON trees for the handler to read.
 */
package com.obdetro.react.views.hywebview.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * js经 _js2android 发给native的消息体: 请求带 handlerName/callbackId/data,
 * 对native请求的回复带 responseId/responseData
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Js2AndroidParam {
    public String handlerName;
    public String callbackId;
    public JsonNode data;
    public String responseId;
    public JsonNode responseData;
}
