/*
 * Keeps one shared image recognizer per process, backed by an engine built from the context. It
 * offers synchronous bitmap recognition, recognition of a byte buffer inside a
 * left/top/right/bottom box, and bitmap detection, each returning the engine's string. After
 * destroy the engine field is null and those calls return null. A successful destroy also clears
 * the singleton, so getInstance can build a new one.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import com.iflytek.cloud.thirdparty.ImageRecognizerEngine;
import com.iflytek.cloud.thirdparty.RecognizerBase;

/**
 * 图像识别
 */
public class ImageRecognizer extends RecognizerBase{

    private static ImageRecognizer instance = null;
    
    private ImageRecognizerEngine engine = null;

    private ImageRecognizer(Context ctx){
        engine = new ImageRecognizerEngine(ctx,null);
    }
    
    public static synchronized ImageRecognizer peekInstance(){
        return instance;
    }
    
    public static synchronized ImageRecognizer getInstance(Context ctx, String prefs) {
        synchronized(syncLock) {
            // No instance is made while SpeechEnvironment.getInstance() is null, so callers can
            // get null back here.
            if(null == instance && null != SpeechEnvironment.getInstance()) {
                instance = new ImageRecognizer(ctx);
            }
            
            return instance;
        }       
    }

    public String recognize(Bitmap bmp) {
        String imgReture = null;
        synchronized(this) {
            if(null != engine) {
                imgReture = engine.recognize(bmp);
            }
        }
        return imgReture;
    }

    public String recognizeBytes(byte[] data, int left, int top, int right,
            int bottom) {
        String imgRecognizeResult = null;
        synchronized(this) {
            if(null != engine) {
                imgRecognizeResult = engine.recognizeData(data, left, top, right, bottom);
            }
        }
        return imgRecognizeResult;
    }

    public String detectBitmap(Bitmap bmp) {
        String imgDetectResult = null;
        synchronized(this) {
            if(null != engine) {
                imgDetectResult = engine.detect(bmp);
            }
        }
        return imgDetectResult;
    }

    @Override
    public boolean destroy() {
        synchronized(this) {
            ImageRecognizerEngine tempEngine = engine;
            synchronized(this) {
                // Cleared before release, so later recognize or detect calls return null instead
                // of reaching the released engine.
                engine = null;
            }
            
            if(tempEngine != null ) {
                tempEngine.release();
            }
            
            boolean success = super.destroy();
            // If the base destroy fails, the singleton stays set and holds an instance whose
            // engine is already gone.
            if(success) {
                synchronized(syncLock) {
                    instance = null;
                }
            }
            
            return success;
        }
    }
}
