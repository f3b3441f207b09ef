/*
 * Stand-in for the iFlytek speech SDK's audio recognition engine. The engine is outside code and
 * no recognition can be done here, so it answers as an engine that finds nothing in the audio:
 * start() takes the audio (0 = started) and reports, through the listener, the error
 * ResultCodes.CODE_20005 (20005, no match), and no data. After cancel() or destroy() nothing more
 * is reported, and start() answers ResultCodes.CODE_MINUS_1 (-1).
 */
package com.iflytek.cloud.thirdparty;

import android.content.Context;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechError;

import java.util.HashMap;
import java.util.Map;

public class AudioRecognizerEngine {
    /** ResultCodes.CODE_0 */
    private static final int OK = 0;
    /** ResultCodes.CODE_MINUS_1 */
    private static final int STOPPED = -1;
    /** ResultCodes.CODE_20005: nothing recognised */
    private static final int NO_MATCH = 20005;

    private final Map<String, String> params = new HashMap<>();
    private boolean stopped;

    public AudioRecognizerEngine(Context context, Map<String, String> params) {
        if (params != null) {
            synchronized (params) {
                this.params.putAll(params);
            }
        }
    }

    /**
     * In this stub the audio bytes are never read, so every start before cancel or destroy reports
     * 20005 whatever the audio holds, unlike the iFlytek engine, which recognises the audio.
     */
    public synchronized int start(byte[] data, RecognizerListener listener) {
        if (stopped) {
            return STOPPED;
        }
        if (listener != null) {
            listener.onError(new SpeechError(NO_MATCH));
        }
        return OK;
    }

    public synchronized void cancel() {
        stopped = true;
    }

    public synchronized boolean destroy() {
        stopped = true;
        return true;
    }
}
