/*
 * Stand-in for the Huawei push SDK's PushReceiver: the app's receiver of what the Huawei push
 * service delivers. The service (the push agent stand-in com.huawei.android.hms.agent.a_2, or a
 * test acting as the push server) sends a broadcast to the app's package with action
 * "com.huawei.android.push.intent.RECEIVE"; the app declares its subclass for that action in its
 * manifest. The extra "hms_kind" says what it is:
 *  - "token": the String extra "token" goes to onToken;
 *  - "state": the boolean extra "pushState" goes to onPushState;
 *  - "message": the byte[] extra "msgBytes" and the Bundle extra "extras" go to onPushMsg;
 *  - "event": the Bundle extra "extras" goes to onEvent as Event.NOTIFICATION_OPENED.
 * The callbacks do nothing here; subclasses override them.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
    static final String ACTION = "com.huawei.android.push.intent.RECEIVE";

    public enum Event {
        NOTIFICATION_OPENED
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra("hms_kind");
        Bundle extras = intent.getBundleExtra("extras");
        if ("token".equals(kind)) {
            onToken(context, intent.getStringExtra("token"));
        } else if ("state".equals(kind)) {
            onPushState(context, intent.getBooleanExtra("pushState", false));
        } else if ("message".equals(kind)) {
            byte[] msg = intent.getByteArrayExtra("msgBytes");
            onPushMsg(context, msg == null ? new byte[0] : msg, extras == null ? new Bundle() : extras);
        } else if ("event".equals(kind)) {
            onEvent(context, Event.NOTIFICATION_OPENED, extras == null ? new Bundle() : extras);
        }
    }

    public void onToken(Context context, String token) {
    }

    /** @return whether the message was handled; false here. */
    public boolean onPushMsg(Context context, byte[] msgBytes, Bundle extras) {
        return false;
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }
}
