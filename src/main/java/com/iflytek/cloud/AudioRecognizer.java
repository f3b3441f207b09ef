/*
 * Runs recognition on a whole byte array of audio, with a fresh engine for each request, and
 * cancels any engine left from the previous request first. Results reach the caller's listener
 * through a wrapper that reposts every event, data and error callback to the main thread, so they
 * arrive there in the order the engine raised them.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.cloud.thirdparty.AudioRecognizerEngine;
import com.iflytek.cloud.thirdparty.DebugLog;
import com.iflytek.cloud.thirdparty.RecognizerBase;

/**
 * 语音识别
 */
public class AudioRecognizer extends RecognizerBase  {
    private Context context;

    /**
     * Null until the first start and again after cancel. Start and cancel replace it only while
     * holding this object's monitor, so two racing starts cannot both skip cancelling the older
     * engine.
     */
    private AudioRecognizerEngine engine = null;

    public AudioRecognizer(Context ctx) {
        this.context = ctx;
    }

    /**
     * 开始识别
     * @param data 音频数据
     * @param listener 监听结果回调
     * @return 错误码
     */
    public int startRecognition(byte[] data,RecognizerListener listener) {
        synchronized(this) {
            if (engine!=null) {
                engine.cancel();
                engine = null;
            }
            engine =new AudioRecognizerEngine(context,params);
            // Returns the engine's own start code unchanged.
            return engine.start(data, new MainThreadListener(listener));
        }
    }

    @Override
    public String getParameter(String key) {
        return super.getParameter(key);
    }

    /**
     * 取消
     */
    public void cancel() {
        synchronized(this) {
            if(engine != null) {
                engine.cancel();
                engine = null;
            }
        }
    }

    @Override
    public boolean setParameter(String key, String value) {
        return super.setParameter(key, value);
    }

    @Override
    public boolean destroy() {
        // True when there is no engine or the engine destroys itself, and only then is the base
        // class destroyed. If the engine returns false, so does this method, and the base is left
        // untouched.
        boolean result = (engine == null) || engine.destroy();
        if(result) {
            result = super.destroy();
        }
        return result;
    }

    /**
     * 将回调转发到主线程
     */
    protected class MainThreadListener implements RecognizerListener  {
        private RecognizerListener listener = null;
        /**
         * Bound to the main looper, so handleMessage runs on the main thread whichever thread the
         * engine calls from. The what values 0, 1 and 2 select event, data and error.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(null != listener) {
                    DebugLog.log("SpeechListener onMsg = "+msg.what);
                    switch (msg.what) {
                        case 0/* EVENT */:
                            listener.onEvent(msg.arg1, (Bundle) msg.obj);
                            break;
                        case 1/* DATA */:
                            listener.onData((byte[]) msg.obj);
                            break;
                        case 2/* ERROR */:
                            listener.onError((SpeechError) msg.obj);
                            break;
                    }
                    super.handleMessage(msg);
                }
            }
        };
        public MainThreadListener(RecognizerListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEvent(int volume, Bundle data) {
            // The volume travels in arg1 and the Bundle in obj; arg2 is unused.
            Message msg = handler.obtainMessage(0, volume, 0, data);
            handler.sendMessage(msg);
        }

        @Override
        public void onError(SpeechError error) {
            Message msg = handler.obtainMessage(2, error);
            handler.sendMessage(msg);
        }

        @Override
        public void onData(byte[] data) {
            // The array reference itself is queued, so the listener sees the array's contents as
            // they are when the message is delivered.
            Message msg = handler.obtainMessage(1, data);
            handler.sendMessage(msg);
        }
    }
}
