/*
 * Receives push SDK callbacks for pass-through messages, arrivals, clicks and command results, and
 * forwards them to React code or to native update checks. A message whose extras carry a non-empty
 * "projectId" is sent to that project as an "onMiPushResult" event typed onPassThrough, onArrive
 * or onClick. Pass-through messages without one go to processMessage for update flags instead.
 * Each message path posts a receipt with status 1 for receipt and 2 for a click. Command results
 * are matched in order with CommandQueue, so queued commands run one after another.
 */
package com.obdetro.react.modules.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.garronix.b.register.HttpApi;
import com.garronix.push.PushReceipt;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.application.RNXBaseApplication;
import com.evsafen.sdk.update.UpdateUtil;
import com.obdetro.react.loader.BizBundleObserver;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.core.StringUtils;
import com.evsafen.sdk.tracker.BehaviorTracker;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppStateUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.Map;

public class MiPushMessageReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);

        // 必要时调用 Application.onCreate()
        RNXBaseApplication.callApplicationOnCreateIfNeed();

        // An empty or absent projectId sends the message down the native update path instead of to
        // JS.
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendPushEvent(context, message, "onPassThrough");
        } else {
            processMessage(context, message);
        }
        // The receipt is posted whichever branch ran, with status 1, the message's
        // "clientCallback" extra and the current registration id.
        PushReceipt.sendReceipt(context, message.getExtra().get("clientCallback"), message.getMessageId(), 1, HttpApi.PUSH_TYPE_MI, MiPushClient.getRegId(context));
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);

        // 必要时调用 Application.onCreate()
        RNXBaseApplication.callApplicationOnCreateIfNeed();

        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendPushEvent(context, message, "onArrive");
        }
        PushReceipt.sendReceipt(context, message.getExtra().get("clientCallback"), message.getMessageId(), 1, HttpApi.PUSH_TYPE_MI, MiPushClient.getRegId(context));
    }

    @Override
    public void onNotificationMessageClicked(final Context context, final MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);

        // In the foreground the click is handled at once. Otherwise handling waits on a
        // BizBundleObserver callback while the app's launcher activity is brought up.
        if (AppStateUtil.isForeground()) {
            onNotificationMessageClickedReal(context, message);
        } else {
            BizBundleObserver.addListener(new BizBundleObserver.Callback() {
                @Override
                public void run() {
                    onNotificationMessageClickedReal( context, message);
                }
            });

            // 先拉起 activity 等待
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity.
            // RESET_TASK_IF_NEEDED brings the app's existing task forward rather than stacking a
            // new copy.
            intent.setPackage(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

            BehaviorTracker.getInstance(ApplicationUtil.getApplication()).log("backToReactVC: onNotificationMessageClicked()");
            context.startActivity(intent);
        }
    }

    /**
     * Static so the deferred listener can run it after this receiver call has returned. Click
     * receipts use status 2.
     */
    private static void onNotificationMessageClickedReal(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendPushEvent(context, message, "onClick");
        }
        PushReceipt.sendReceipt(context, message.getExtra().get("clientCallback"), message.getMessageId(), 2, HttpApi.PUSH_TYPE_MI, MiPushClient.getRegId(context));
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        super.onCommandResult(context, commandMessage);

        // RN 层接收用的
        WritableMap resultMap = Arguments.createMap();
        String commandType = PushCommandHelper.toCommandType(commandMessage.getCommand());

        resultMap.putString("commandType", commandType);
        // A result code of 0 is success, and only then is "result" true. Failures carry the SDK's
        // reason under "message".
        if (commandMessage.getResultCode() == 0L) {
            resultMap.putBoolean("result", true);

            // Only the register command attaches data, keyed by the converted command type. For
            // example, the payload might look like {commandType: X, result: true, data: {X:
            // regId}}.
            if ("register".equals(commandMessage.getCommand())) {
                String regId = MiPushClient.getRegId(context);
                Logger.info("RegId", "" + regId);
                WritableMap data = Arguments.createMap();
                data.putString(commandType, regId);
                resultMap.putMap("data", data);
            }
        } else {
            resultMap.putBoolean("result", false);
            resultMap.putString("message", commandMessage.getReason());
        }

        // The queue head is taken as the call this result answers, and its projectId routes the
        // event. With an empty queue the result is dropped.
        CommandQueue.CommandCall command = CommandQueue.getQueue().poll();
        if (command != null) {
            ReactEventSender.sendEvent(context, command.projectId, "onMiCommandResult", resultMap);
        }

        // The next command is peeked, not polled, so it stays at the head until its own result
        // arrives and polls it. This runs one command at a time.
        command = CommandQueue.getQueue().peek();
        if (command != null) {
            command.execute();
        }
    }

    private static void sendPushEvent(Context context, MiPushMessage message, String type) {
        ReactEventSender.sendEvent(context, message.getExtra().get("projectId"), "onMiPushResult", assemblePushMessage(message, type));
    }

    /**
     * 处理小米推送消息
     */
    private static void processMessage(Context context, MiPushMessage msg) {
        Map<String, String> pushMessage = msg.getExtra();

        // Flags are matched only against the exact string "true".
        if ("true".equals(pushMessage.get("packageUpdated"))) {
            ResWizard.getInstance().checkForUpdates();
        }

        if ("true".equals(pushMessage.get("appUpdated"))) {
            // NOTE: 仅 activity 可用时生效
            Activity activity = ActivityStackUtil.getTopActivity();
            // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices
            // check isFinishing alone. The update check needs a live activity to show on.
            boolean activityIdle = activity != null && !activity.isFinishing() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
            if (activityIdle) {
                UpdateUtil.checkUpdate(activity, GlobalEnv.getPid(), GlobalEnv.getVid());
            }
        }
    }

    /**
     * Builds {type, message}, where type is onPassThrough, onArrive or onClick.
     */
    private static WritableMap assemblePushMessage(MiPushMessage message, String type) {
        WritableMap pushWrapperMap = Arguments.createMap();
        pushWrapperMap.putString("type", type);

        WritableMap pushMap = assemblePushMessage(message);
        pushWrapperMap.putMap("message", pushMap);
        return pushWrapperMap;

    }

    /**
     * Null string fields become empty strings. "extra" is left out entirely when the message has
     * no extras map, and each null extra value becomes "".
     */
    private static WritableMap assemblePushMessage(MiPushMessage message) {
        WritableMap pushMap = Arguments.createMap();
        pushMap.putString("messageId", StringUtils.nullToEmpty(message.getMessageId()));
        pushMap.putString("title", StringUtils.nullToEmpty(message.getTitle()));
        pushMap.putString("description", StringUtils.nullToEmpty(message.getDescription()));
        pushMap.putString("content", StringUtils.nullToEmpty(message.getContent()));

        Map<String, String> extra = message.getExtra();
        if (extra != null) {
            WritableMap extraMap = Arguments.createMap();
            for (String key : extra.keySet()) {
                extraMap.putString(key, StringUtils.nullToEmpty(extra.get(key)));
            }
            pushMap.putMap("extra", extraMap);
        }

        return pushMap;
    }
}
