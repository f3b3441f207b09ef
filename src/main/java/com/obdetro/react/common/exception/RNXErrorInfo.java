package com.obdetro.react.common.exception;

import com.obdetro.react.annotation.JsonField;

/**
 * @description ：RNX框架业务相关的错误信息类
 */
public class RNXErrorInfo {

    @JsonField(value = "code")
    private ErrorCode code;
    @JsonField(value = "message")
    private String message;

    public RNXErrorInfo(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public void setCode(ErrorCode code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
