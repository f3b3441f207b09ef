/*
 * Receives MiPush callbacks and forwards each to the alias session in MiPushIniter.pushHandler
 * after turning the SDK's types into the message center's own. Message callbacks copy fields
 * through toPushMessage, the registration callback passes on the first command argument, and
 * command callbacks go through toCommandResult. Because every handler reads that static field
 * directly, MiPushIniter.initMiPush must have run before the SDK delivers any callback.
 */
package com.evsafen.sdk.push.mipush;

import android.content.Context;

import com.garronix.push.CommandResult;
import com.garronix.push.PushMessage;
import com.evsafen.sdk.utils.Logger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 接收消息回调
 */
public class MiPushMessageReceiver extends PushMessageReceiver {
    /**
     * Passed to createAliasSession in MiPushIniter and written as the regId of a register result,
     * tying both to this channel.
     */
    public static final String PUSH_TYPE = "MI_PUSH";
    private static final String TAG = "MiPushReceiver";

    // received message
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        // Pass-through messages go straight to onMessageReceived without calling super, unlike the
        // notification callbacks below.
        PushMessage pushMessage = toPushMessage(miPushMessage);
        MiPushIniter.pushHandler.onMessageReceived(pushMessage);
    }

    // clicked notification
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageClicked(context, miPushMessage);
        PushMessage pushMessage = toPushMessage(miPushMessage);
        MiPushIniter.pushHandler.onMessageClicked(pushMessage);
    }

    // arrived notification
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        super.onNotificationMessageArrived(context, miPushMessage);
        PushMessage pushMessage = toPushMessage(miPushMessage);
        MiPushIniter.pushHandler.onMessageArrived(pushMessage);
    }

    // registration result
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        Logger.reportError(TAG, "onReceiveRegisterResult: " + miPushCommandMessage);
        List<String> args = miPushCommandMessage.getCommandArguments();
        // The first command argument is passed on as the alias; a null or empty argument list
        // passes null.
        String alias = args != null && args.size() > 0 ? args.get(0) : null;
        MiPushIniter.pushHandler.onAliasResult(alias);
    }

    // command result
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onCommandResult(context, miPushCommandMessage);
        Logger.reportError(TAG, "onCommandResult: " + miPushCommandMessage);
        CommandResult cmdResult = toCommandResult(miPushCommandMessage);
        MiPushIniter.pushHandler.onCommandResult(cmdResult);
    }

    /**
     * Copies each field into a new PushMessage, with isArrivedMessage stored as processed;
     * miPushMessage must not be null since every getter is called on it.
     */
    public PushMessage toPushMessage(MiPushMessage miPushMessage) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.setAlias(miPushMessage.getAlias());
        pushMessage.setProcessed(miPushMessage.isArrivedMessage());
        pushMessage.setCategory(miPushMessage.getCategory());
        pushMessage.setContent(miPushMessage.getContent());
        pushMessage.setDescription(miPushMessage.getDescription());
        pushMessage.setMessageId(miPushMessage.getMessageId());
        pushMessage.setTitle(miPushMessage.getTitle());
        pushMessage.setMessageType(miPushMessage.getMessageType());
        pushMessage.setExtra(miPushMessage.getExtra());
        pushMessage.setNotified(miPushMessage.isNotified());
        pushMessage.setNotifyId(miPushMessage.getNotifyId());
        pushMessage.setNotifyType(miPushMessage.getNotifyType());
        return pushMessage;
    }

    /**
     * Only a register command fills the result: regId is set to PUSH_TYPE, result code 0 marks
     * success and stores the first argument under key_regid, and any other code marks failure with
     * the reason. Example: register, code 0, arguments ["abc"] gives success with key_regid abc.
     * Every other command returns a CommandResult with nothing set.
     */
    public CommandResult toCommandResult(MiPushCommandMessage miPushCommandMessage) {
        CommandResult commandResult = new CommandResult();
        String command = miPushCommandMessage.getCommand();

        List<String> args = miPushCommandMessage.getCommandArguments();
        // A null or too short argument list yields null here rather than an exception.
        String cmdArg1 = ((args != null && args.size() > 0) ? args.get(0) : null);
        String cmdArg2 = ((args != null && args.size() > 1) ? args.get(1) : null);

        if ("register".equals(command)) {
            commandResult.setRegId(PUSH_TYPE);
            if (miPushCommandMessage.getResultCode() == 0L) {
                commandResult.setSuccess(true);
                commandResult.putExtra("key_regid", cmdArg1);
            } else {
                commandResult.setSuccess(false);
                commandResult.putExtra("reason", miPushCommandMessage.getReason());
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else if ("unset-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else if ("set-account".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else if ("unset-account".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else if ("subscribe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else if ("accept-time".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
            }
        } else {
            miPushCommandMessage.getReason();
        }
        return commandResult;
    }
}
