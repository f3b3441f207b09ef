/*
 * Exposes Mi push client operations to React Native JavaScript. Register, alias, account and topic
 * changes are wrapped as Runnables tagged with the current project id, offered to the shared
 * CommandQueue, and then the queue head is executed. Query calls run directly on the calling
 * thread and read the client's stored lists or registration id. They answer by sending an
 * onMiCommandResult event whose map carries commandType, result true, and a data map keyed by the
 * command type.
 */
package com.obdetro.react.modules.push;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushModule extends ReactContextBaseJavaModule {


    public MiPushModule(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @Override
    public String getName() {
        // JavaScript reaches this module only by this name, so renaming it breaks every JS caller.
        return "RNXMiPushManager";
    }

    @ReactMethod
    public void registerMiPush() {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                // Registration uses the app id and key held by MiPushIniter; if getRegId below
                // returns null or empty right after this call, no event is sent from here.
                MiPushClient.registerPush(getReactApplicationContext(), MiPushIniter.getAppId(), MiPushIniter.getAppKey());


                //获取regId
                String regId = MiPushClient.getRegId(getReactApplicationContext());
                if (!TextUtils.isEmpty(regId)) {
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("commandType", "register");
                    writableMap.putBoolean("result", true);
                    Logger.info("RegId from self check", "" + regId);
                    WritableMap innerMap = Arguments.createMap();
                    innerMap.putString("register", regId);
                    writableMap.putMap("data", innerMap);
                    // The event has the same shape that sendCommandEvent builds (commandType
                    // register, data.register set to the regId), but it is sent through the top
                    // activity from ActivityStackUtil instead of getCurrentActivity.
                    ReactEventSender.sendEvent(ActivityStackUtil.getTopActivity(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onMiCommandResult", writableMap);
                }
            }
        });

    }

    @ReactMethod
    public void unregisterMiPush() {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unregisterPush(getReactApplicationContext());
            }
        });
    }

    @ReactMethod
    public void setAlias(final String alias) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                // The null third argument is the category passed to the Mi client; the account and
                // topic calls below pass null the same way.
                MiPushClient.setAlias(getReactApplicationContext(), alias, null);
            }
        });
    }

    @ReactMethod
    public void unsetAlias(final String alias) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsetAlias(getReactApplicationContext(), alias, null);
            }
        });

    }

    @ReactMethod
    public void setAccount(final String account) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.setUserAccount(getReactApplicationContext(), account, null);
            }
        });

    }

    @ReactMethod
    public void unsetAccount(final String account) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsetUserAccount(getReactApplicationContext(), account, null);
            }
        });
    }

    @ReactMethod
    public void subscribeTopic(final String topic) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.subscribe(getReactApplicationContext(), topic, null);
            }
        });
    }

    @ReactMethod
    public void unsubscribeTopic(final String topic) {
        offerAndPeek(new Runnable() {
            @Override
            public void run() {
                MiPushClient.unsubscribe(getReactApplicationContext(), topic, null);
            }
        });
    }

    @ReactMethod
    public void getAllAlias() {
        // The client's collection is turned into an Object array so that Arguments.fromJavaArgs
        // can map each element to one JS array entry.
        WritableArray jsArray = Arguments.fromJavaArgs(MiPushClient.getAllAlias(getReactApplicationContext()).toArray());
        sendCommandEvent("getAllAlias", jsArray);
    }

    @ReactMethod
    public void getAllAccounts() {
        WritableArray jsArray = Arguments.fromJavaArgs(MiPushClient.getAllUserAccount(getReactApplicationContext()).toArray());
        sendCommandEvent("getAllAccounts", jsArray);
    }

    @ReactMethod
    public void getAllTopics() {
        WritableArray jsArray = Arguments.fromJavaArgs(MiPushClient.getAllTopic(getReactApplicationContext()).toArray());
        sendCommandEvent("getAllTopics", jsArray);
    }

    @ReactMethod
    public void getRegId() {
        String regId = MiPushClient.getRegId(getReactApplicationContext());
        // A null regId is sent as an empty string, so the String branch of sendCommandEvent still
        // fills data.getRegId.
        sendCommandEvent("getRegId", regId == null ? "" : regId);
    }

    /**
     * 发送JS事件通知命令结果
     *
     * @param commandType 指令类型
     * @param value       命令结果
     */
    private void sendCommandEvent(String commandType, Object value) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("commandType", commandType);
        writableMap.putBoolean("result", true);

        WritableMap innerMap = Arguments.createMap();
        // Only arrays and strings are stored; any other value type leaves data as an empty map
        // while result still reports true.
        if (value instanceof WritableArray) {
            innerMap.putArray(commandType, (WritableArray) value);
        } else if (value instanceof String) {
            innerMap.putString(commandType, (String) value);
        }
        writableMap.putMap("data", innerMap);
        ReactEventSender.sendEvent(getCurrentActivity(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onMiCommandResult", writableMap);
    }


    /**
     * Offers the new call to the shared queue, then executes the entry returned by peek, which is
     * the queue head and need not be the call just offered.
     */
    private void offerAndPeek(Runnable runnable) {
        CommandQueue.getQueue().offer(getCommandCall(runnable));
        CommandQueue.getQueue().peek().execute();
    }

    private CommandQueue.CommandCall getCommandCall(Runnable runnable) {
        // Each queued call carries the project id of the current React context along with its
        // Runnable.
        return new CommandQueue.CommandCall(ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), runnable);
    }


}
