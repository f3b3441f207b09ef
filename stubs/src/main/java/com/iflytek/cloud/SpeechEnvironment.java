/*
 * Stand-in for the iFlytek speech SDK's SpeechEnvironment: the SDK's set-up, made by the SDK's
 * own start call with the app's id. The project never makes that call, so there is no environment:
 * getInstance() gives null, and ImageRecognizer.getInstance then gives null as it is written to.
 */
package com.iflytek.cloud;

public class SpeechEnvironment {
    private static SpeechEnvironment instance;

    private SpeechEnvironment() {
    }

    public static synchronized SpeechEnvironment getInstance() {
        return instance;
    }
}
