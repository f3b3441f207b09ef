/*
 * Exception whose message is the cause's name alone, or the name, ": " and a detail, e.g.
 * "REPEAT_VALUE_NAME: host".
 */
package com.obdetro.debugbutton.config;

/**
 * 配置文件解析失败及其原因。
 */
public class ConfigLoadingException extends Exception {

    public enum ConfigLoadingExceptionCause {
        NOT_JSON_OBJECT,
        MISSING_PROJECT_ID,
        MISSING_VALUES,
        VALUE_MISSING_KEY,
        REPEAT_VALUE_NAME
    }

    public ConfigLoadingException(ConfigLoadingExceptionCause cause) {
        super(cause.name());
    }

    public ConfigLoadingException(ConfigLoadingExceptionCause cause, String message) {
        super(cause.name() + ": " + message);
    }
}
