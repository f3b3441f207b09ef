/*
 * Mutable pair of an error type and a message, whose RNXField annotations label the type "code"
 * and the message "message".
 */
package com.obdetro.react.common.exception;

import com.obdetro.react.annotation.RNXField;

public class Error {
    @RNXField(name = "code")
    private IErrorType mErrorType;
    @RNXField(name = "message")
    private String mErrorMessage;

    public Error(IErrorType errorType,
                 String errorMessage) {
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public IErrorType getErrorType() {
        return mErrorType;
    }

    public void setErrorType(IErrorType errorType) {
        mErrorType = errorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }
}
