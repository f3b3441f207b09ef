/*
 * Implements PushListener to route push events. Messages with a non-empty projectId extra are sent
 * to JS as onReceiveMessage events, with type onPassThrough, onArrive or onClick. Every received,
 * arrived or clicked message also sends a receipt from a worker thread, once the token for its
 * push type is found. The receipt status is 1 for received and arrived, and 2 for clicked.
 * Received messages without a projectId are checked for update flags instead. A click that cannot
 * bring the app forward relaunches it and waits for React's init event before notifying.
 */
package com.obdetro.react.modules.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.garronix.push.CommandResult;
import com.garronix.push.MessageCenter;
import com.garronix.push.PushListener;
import com.garronix.push.PushMessage;
import com.garronix.push.PushReceipt;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.kit.KitConstants;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.rxbus.BusEvent;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.core.StringUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 推送消息事件处理类
 */
public class PushNotificationHandler implements PushListener {
    @Override
    public void onMessageReceived(String pushType, PushMessage message) {
        // projectId decides the route. With it, the message goes to JS as a pass-through event.
        // Without it, the message is read only for update flags.
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendEventToJs(ApplicationUtil.getContext(), message, "onPassThrough", pushType);
        } else {
            handleUpdateFlags(ApplicationUtil.getContext(), message);
        }
        // The receipt is sent whichever branch ran.
        sendTokenToClient(pushType, message, 1);
    }

    private static void sendTokenToClient(final String pushType, final PushMessage message, final int status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cached alias is tried first. If it is null, the lookup is repeated with a
                // 2000 ms limit on this worker thread.
                String token = MessageCenter.getInstance().getAliasResult(pushType);
                if (token == null) {
                    Logger.warn("CommonNotifyJs", "token is null, blocked");
                    token = MessageCenter.getInstance().getAliasResultsWithin(2000L).get(pushType);
                }
                // If both lookups give null, the failure is only logged and no receipt is sent.
                if (token == null) {
                    Logger.error("CommonNotifyJs", "token is null");
                } else {
                    PushReceipt.sendReceipt(
                            ApplicationUtil.getContext(),
                            message.getExtra().get("clientCallback"),
                            message.getMessageId(),
                            status,
                            pushType, token
                    );
                }
            }
        }).start();
    }

    @Override
    public void onMessageClicked(final String pushType, final PushMessage message) {
        // When bringAppToFront returns true, the click is delivered at once. Otherwise the app is
        // launched and delivery waits.
        if (AppLifecycleUtils.bringAppToFront(ApplicationUtil.getContext())) {
            notifyClicked(ApplicationUtil.getContext(), message, pushType);
        } else {
            // The subscription is made before startActivity. take(1) keeps only the first
            // init-finished event. If that event has null data or reports a failed init, the click
            // is never delivered.
            RxBus.getInstance().observeEvents().filter(new Predicate<BusEvent>() {
                @Override
                public boolean test(@NonNull BusEvent event) throws Exception {
                    return event.code == KitConstants.EVENT_REACT_INIT_FINISHED;
                }
            }).take(1L).subscribe(new Consumer<BusEvent>() {
                @Override
                public void accept(BusEvent busEvent) throws Exception {
                    if (busEvent.data != null && ((ReactIniter) busEvent.data).initSuccess) {
                        notifyClicked(ApplicationUtil.getContext(), message, pushType);
                    }
                }
            });
            // The app's own launch intent is used. NEW_TASK is needed because startActivity is
            // called on the application context.
            Intent intent = ApplicationUtil.getContext().getPackageManager().
                    getLaunchIntentForPackage(ApplicationUtil.getContext().getPackageName());
            intent.setPackage(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            UELogHelper.getInstanceFor(ApplicationUtil.getApplication()).saveRnxMessage("backToReactVC: onNotificationMessageClicked()");
            ApplicationUtil.getContext().startActivity(intent);
        }
    }

    @Override
    public void onMessageArrived(String pushType, PushMessage message) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendEventToJs(ApplicationUtil.getContext(), message, "onArrive", pushType);
        }
        // Arrival sends a receipt with status 1, the same as a received message.
        sendTokenToClient(pushType, message, 1);
    }

    @Override
    public void onCommandResult(String s, CommandResult commandResult) {

    }

    private static void notifyClicked(Context context, PushMessage message, String pushType) {
        if (!TextUtils.isEmpty(message.getExtra().get("projectId"))) {
            sendEventToJs(context, message, "onClick", pushType);
        }
        // Status 2 marks a click receipt. It is sent even when no JS event goes out.
        sendTokenToClient(pushType, message, 2);
    }

    private static void sendEventToJs(Context context, PushMessage message, String eventType, String pushType) {
        // projectId is passed as the target and onReceiveMessage as the event name. The eventType
        // goes inside the payload's "type" field.
        ReactEventSender.sendEvent(context,
                message.getExtra().get("projectId"),
                "onReceiveMessage",
                buildEventMap(message, eventType, pushType));
    }

    private static void handleUpdateFlags(Context context, PushMessage message) {
        Map<String, String> extra = message.getExtra();
        // 是否需要将 React Native 业务包更新
        if ("true".equals(extra.get("packageUpdated"))) {
            ensureReactReady();
        }
        // 是否需要将 App 更新
        if ("true".equals(extra.get("appUpdated"))) {
            Activity activity = ActivityStackUtil.getTopActivity();
            boolean hasActivity = activity != null && !activity.isFinishing();
            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1). Below that, the check relies
            // on the isFinishing result alone.
            boolean activityRunning = hasActivity && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
            if (activityRunning) {
            }
        }
    }

    private static WritableMap buildEventMap(PushMessage message, String eventType, String pushType) {
        WritableMap map = Arguments.createMap();
        map.putString("type", eventType);
        map.putMap("message", buildMessageMap(message));
        map.putString("pushType", pushType);
        return map;
    }

    private static WritableMap buildMessageMap(PushMessage message) {
        WritableMap map = Arguments.createMap();
        // Each text field goes through StringUtils.nullToEmpty before it is put in the map.
        map.putString("messageId", StringUtils.nullToEmpty(message.getMessageId()));
        map.putString("title", StringUtils.nullToEmpty(message.getTitle()));
        map.putString("description", StringUtils.nullToEmpty(message.getDescription()));
        map.putString("content", StringUtils.nullToEmpty(message.getContent()));
        Map<String, String> extras = message.getExtra();
        // When getExtra returns null, the "extra" key is left out of the map.
        if (extras != null) {
            WritableMap extraMap = Arguments.createMap();
            // Each extra is copied under its own key. For example, {"projectId": "p1"} becomes
            // extra: {projectId: "p1"}.
            for (String key : extras.keySet()) {
                extraMap.putString(key, StringUtils.nullToEmpty(extras.get(key)));
            }
            map.putMap("extra", extraMap);
        }
        return map;
    }

    private static void ensureReactReady() {
        // A count of one lets the first success or failure event release the waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener is added before the update request is posted, so an outcome event sent
        // while posting is seen too.
        RxBus.getInstance().observeEvents().filter(new Predicate<BusEvent>() {
            @Override
            public boolean test(BusEvent event) throws Exception {
                return event.code == KitConstants.EVENT_UPDATE_PACKAGE_SUCCESS
                        || event.code == KitConstants.EVENT_UPDATE_PACKAGE_FAIL;
            }
        }).take(1L).subscribe(new Consumer<BusEvent>() {
            @Override
            public void accept(BusEvent event) throws Exception {
                latch.countDown();
            }
        });
        // Posting EVENT_UPDATE_PACKAGE starts the update, whose outcome event the subscriber above
        // counts down on.
        RxBus.getInstance().post(new BusEvent(KitConstants.EVENT_UPDATE_PACKAGE));
        try {
            // This waits with no time limit. The thread that delivered the push message stays
            // blocked until a success or failure event arrives.
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt during the wait comes out as a RuntimeException that carries the
            // exception's text.
            throw new RuntimeException(e.toString());
        }
    }
}
