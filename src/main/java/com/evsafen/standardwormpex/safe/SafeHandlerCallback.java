/*
 * Forwards each message to the wrapped Handler's own handleMessage and drops any RuntimeException;
 * Errors still propagate.
 */
package com.evsafen.standardwormpex.safe;

import android.os.Handler;
import android.os.Message;

/**
 * 实现{@link android.os.Handler.Callback} 的类，在调用handleMessage的时候，能拦截Crash
 */
public class SafeHandlerCallback implements Handler.Callback {
    private final Handler handler;

    public SafeHandlerCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            handler.handleMessage(msg);
        } catch (RuntimeException ignore) {
        }
        // Always true, so the Handler treats the message as handled.
        return true;
    }

}
