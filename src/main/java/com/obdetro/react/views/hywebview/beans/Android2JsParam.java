/*
 * Holds one message: handler name, callback id and payload, with each payload type subclassing
 * BaseData.
 */
package com.obdetro.react.views.hywebview.beans;

/**
 * native发给js的消息体, 由Jackson序列化后交给页面的 _android2js
 */
public class Android2JsParam {
    public String handlerName;
    public String callbackId;
    public BaseData data;

    /**
     * 消息数据的基类, 具体数据由子类的字段给出
     */
    public static class BaseData {
    }
}
