/*
 * Shows a Toast after reflectively replacing the callback of the Handler inside it with a
 * SafeHandlerCallback built around that Handler. If the private fields are missing, the toast is
 * shown unchanged.
 */
package com.evsafen.standardwormpex.safe;

import android.os.Handler;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * 显示Toast，Toast内部Handler的handleMessage用{@link SafeHandlerCallback}包装，能拦截Crash
 */
public class ToastUtils {

    public static void show(Toast toast) {
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler handler = (Handler) handlerField.get(tn);
            Field callbackField = Handler.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            // Overwrites any callback the Handler already had; the wrapper receives the Handler
            // itself.
            callbackField.set(handler, new SafeHandlerCallback(handler));
        } catch (Exception ignore) {
            // 系统实现不同时不包装，直接显示
        }
        toast.show();
    }

    public static void showToast(Toast toast) {
        show(toast);
    }
}
