/*
 * Holds a one-shot callback that lets JS close the native splash screen, guarded by a 3-second
 * watchdog on the main handler. setRemoveSplashCallback stores the callback and arms the watchdog.
 * dismissNativeSplash cancels the watchdog on the UI thread, asks the callback, reports its result
 * to JS, then clears it, so a second call gets false. If the watchdog fires first, non-product
 * builds throw a RuntimeException with a TimeoutException cause, while product builds call the
 * callback themselves and clear it.
 */
package com.obdetro.react.modules.internal;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.MainThreadHandler;
import com.evsafen.sdk.utils.Logger;

import java.util.concurrent.TimeoutException;

/**
 * 务必使用,让客户端知道 闪屏可以关了
 */

public class SplashModule extends ReactContextBaseJavaModule {
    public static final String TAG = "JS接锅";
    public interface RemoveSplashCallback {
        boolean isReadyToDismiss();
    }

    private RemoveSplashCallback removeSplashCallback;

    /**
     * Acts only while a callback is still pending; a completed dismissal has already set it to
     * null.
     */
    private Runnable dismisser = new Runnable() {
        @Override
        public void run() {
            if (removeSplashCallback != null) {
                Logger.warn(TAG, "3 seconds not dismiss");
                if (!GlobalEnv.isProduct()) {
                    throw new RuntimeException(TAG, new TimeoutException("it has already 3 seconds"));
                } else {
                    removeSplashCallback.isReadyToDismiss();
                    removeSplashCallback = null;
                }
            }
        }
    };

    public SplashModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public void setRemoveSplashCallback(RemoveSplashCallback removeSplashCallback) {
        if (this.removeSplashCallback != null) {
            Logger.warn(TAG, "quickly set splash twice");
        }
        // 3秒内未关闭闪屏则做超时处理
        MainThreadHandler.getMainHandler().removeCallbacks(dismisser);
        MainThreadHandler.getMainHandler().postDelayed(dismisser, 3000);
        this.removeSplashCallback = removeSplashCallback;

    }

    @ReactMethod
    public void dismissNativeSplash(final Callback callback) {
        // This check runs on the calling thread; the field is checked again on the UI thread
        // because the watchdog may clear it in between.
        if (removeSplashCallback == null) {
            Logger.warn(TAG, "callback not set or dismiss twice");
            callback.invoke(false);
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainThreadHandler.getMainHandler().removeCallbacks(dismisser);
                if (removeSplashCallback == null) {
                    Logger.warn(TAG, "slower than 3 seconds timeout");
                } else {
                    boolean dismiss = removeSplashCallback.isReadyToDismiss();
                    callback.invoke(dismiss);
                    removeSplashCallback = null;
                }

            }
        });

    }

    @Override
    public String getName() {
        return "RNXSplashManager";
    }
}
