/*
 * Stand-in for the iFlytek speech SDK's SpeechError: an error of a recognition, with its code
 * (one of ResultCodes) in the message.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private static final long serialVersionUID = 1L;

    public SpeechError(int errorCode) {
        super("error code: " + errorCode);
    }
}
