/*
 * Mutable pair of an ErrorType code and a message string; the @JsonField values give the JSON keys
 * "code" and "message" for its two fields.
 */
package com.obdetro.react.common.exception;

import com.obdetro.react.annotation.JsonField;

/**
 * @description ：RNX框架业务相关的错误信息类
 */
public class RNXErrorInfo {

    @JsonField(value = "code")
    private ErrorType code;
    @JsonField(value = "message")
    private String message;

    public RNXErrorInfo(ErrorType code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorType getCode() {
        return code;
    }

    public void setCode(ErrorType code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
