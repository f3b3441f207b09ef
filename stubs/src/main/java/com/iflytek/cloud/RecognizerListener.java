/*
 * Stand-in for the iFlytek speech SDK's RecognizerListener: what a recognition reports back
 * (events with the volume, result data, an error).
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onEvent(int volume, Bundle data);

    void onData(byte[] data);

    void onError(SpeechError error);
}
