/*
 * getCode returns the constant's name, so renaming a constant changes the code string JS receives
 * in rejections.
 */
package com.obdetro.react.common.exception;

/**
 * Error codes a module passes to Promise.reject; the code is the constant's name.
 */
public enum ErrorType {
    PARAM_NULL,
    PARAM_INVALID,
    EXCEPTION,
    REMOTE_SERVICE_UNAVAILABLE;

    public String getCode() {
        return name();
    }
}
