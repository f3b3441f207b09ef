/*
 * Stand-in for the iFlytek image recognition engine. The engine is outside code and no
 * recognition can be done here, so it answers as an engine that finds nothing in the image:
 * recognize, recognizeData and detect give null, the "no result" of ImageRecognizer.
 */
package com.iflytek.cloud.thirdparty;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;

public class ImageRecognizerEngine {
    public ImageRecognizerEngine(Context context, Map<String, String> params) {
    }

    public synchronized String recognize(Bitmap bmp) {
        return null;
    }

    public synchronized String recognizeData(byte[] data, int left, int top, int right, int bottom) {
        return null;
    }

    public synchronized String detect(Bitmap bmp) {
        return null;
    }

    public synchronized void release() {
    }
}
