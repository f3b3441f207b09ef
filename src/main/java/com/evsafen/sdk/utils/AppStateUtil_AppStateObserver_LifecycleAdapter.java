/*
 * Routes process lifecycle events to AppStateObserver: ON_START calls onStart, ON_STOP calls
 * onStop, and other events do nothing. The onAny pass returns at once because the observer has no
 * method for every event. When a MethodCallsLogger is given, each call runs only if the logger
 * approves it.
 */
package com.evsafen.sdk.utils;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class AppStateUtil_AppStateObserver_LifecycleAdapter implements GeneratedAdapter {
    final AppStateUtil.AppStateObserver mReceiver;

    AppStateUtil_AppStateObserver_LifecycleAdapter(AppStateUtil.AppStateObserver receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                this.mReceiver.onStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                this.mReceiver.onStop();
            }
            return;
        }
    }
}
