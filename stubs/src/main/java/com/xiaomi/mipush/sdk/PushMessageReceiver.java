/*
 * Stand-in for the Xiaomi push SDK's PushMessageReceiver: the app's receiver of the push service's
 * answers and messages. The service (the MiPushClient stand-in, or a test acting as the push server)
 * sends a broadcast to the app's package with action "com.xiaomi.mipush.RECEIVE_MESSAGE"; the app
 * declares its subclass for that action in its manifest. The extra "mipush_kind" says what it is:
 *  - "command": the Serializable extra "command_message" holds a MiPushCommandMessage; a "register"
 *    answer goes to onReceiveRegisterResult and then onCommandResult, any other to onCommandResult;
 *  - "pass_through", "arrived", "clicked": a message whose fields are extras (messageId, messageType,
 *    content, alias, title, description, category, notifyType, notifyId, notified, arrivedMessage,
 *    and "extra", a HashMap of String to String), to onReceivePassThroughMessage,
 *    onNotificationMessageArrived or onNotificationMessageClicked.
 * The callbacks do nothing here; subclasses override them.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_KIND = "mipush_kind";
    static final String EXTRA_COMMAND = "command_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        // Every callback runs synchronously on the thread that delivers this broadcast, before
        // onReceive returns; the push SDK instead passes the intent to its own service and calls
        // them off the main thread.
        String kind = intent.getStringExtra(EXTRA_KIND);
        if ("command".equals(kind)) {
            Object extra = intent.getSerializableExtra(EXTRA_COMMAND);
            if (!(extra instanceof MiPushCommandMessage)) {
                return;
            }
            MiPushCommandMessage message = (MiPushCommandMessage) extra;
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        } else if ("pass_through".equals(kind)) {
            onReceivePassThroughMessage(context, MiPushMessage.fromBundle(intent.getExtras()));
        } else if ("arrived".equals(kind)) {
            onNotificationMessageArrived(context, MiPushMessage.fromBundle(intent.getExtras()));
        } else if ("clicked".equals(kind)) {
            onNotificationMessageClicked(context, MiPushMessage.fromBundle(intent.getExtras()));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
