/*
 * Stand-in for the Xiaomi push SDK's MiPushClient: on a phone the push service registers the app
 * and keeps its alias, account and topic lists on the push server. Here there is no service and no
 * network: the state is held in memory for this process, and every command is answered a moment
 * later, on the main thread, with a MiPushCommandMessage broadcast to the app's
 * PushMessageReceiver (see that class). The registration id is made on the first registration and
 * kept until unregisterPush. A registration without app id or key, and any other command before
 * registration, is answered with a failure (result code other than 0, and a reason).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class MiPushClient {
    static final String COMMAND_REGISTER = "register";
    private static final String COMMAND_UNREGISTER = "unregister";
    private static final String COMMAND_SET_ALIAS = "set-alias";
    private static final String COMMAND_UNSET_ALIAS = "unset-alias";
    private static final String COMMAND_SET_ACCOUNT = "set-account";
    private static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    private static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    // spelled as the receivers of the app compare it
    private static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";

    private static final long RESULT_OK = 0L;
    private static final long RESULT_FAILED = 1L;

    private static final Object LOCK = new Object();
    private static Handler handler;
    private static String appId;
    private static String regId;
    private static final Set<String> ALIASES = new LinkedHashSet<>();
    private static final Set<String> ACCOUNTS = new LinkedHashSet<>();
    private static final Set<String> TOPICS = new LinkedHashSet<>();

    public static void registerPush(final Context context, final String appId, final String appKey) {
        post(context, new Command() {
            @Override
            MiPushCommandMessage run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                    return answer(COMMAND_REGISTER, null, RESULT_FAILED, "app id or app key is empty");
                }
                if (regId == null || !appId.equals(MiPushClient.appId)) {
                    MiPushClient.appId = appId;
                    regId = UUID.randomUUID().toString().replace("-", "");
                }
                return answer(COMMAND_REGISTER, regId, RESULT_OK, null);
            }
        });
    }

    public static String getRegId(Context context) {
        synchronized (LOCK) {
            return regId;
        }
    }

    public static void unregisterPush(Context context) {
        post(context, new Command() {
            @Override
            MiPushCommandMessage run() {
                regId = null;
                appId = null;
                ALIASES.clear();
                ACCOUNTS.clear();
                TOPICS.clear();
                return answer(COMMAND_UNREGISTER, null, RESULT_OK, null);
            }
        });
    }

    public static void setAlias(Context context, String alias, String category) {
        change(context, COMMAND_SET_ALIAS, ALIASES, alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        change(context, COMMAND_UNSET_ALIAS, ALIASES, alias, false);
    }

    public static void setUserAccount(Context context, String account, String category) {
        change(context, COMMAND_SET_ACCOUNT, ACCOUNTS, account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        change(context, COMMAND_UNSET_ACCOUNT, ACCOUNTS, account, false);
    }

    public static void subscribe(Context context, String topic, String category) {
        change(context, COMMAND_SUBSCRIBE_TOPIC, TOPICS, topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        change(context, COMMAND_UNSUBSCRIBE_TOPIC, TOPICS, topic, false);
    }

    public static List<String> getAllAlias(Context context) {
        return copy(ALIASES);
    }

    public static List<String> getAllUserAccount(Context context) {
        return copy(ACCOUNTS);
    }

    public static List<String> getAllTopic(Context context) {
        return copy(TOPICS);
    }

    private static List<String> copy(Set<String> set) {
        synchronized (LOCK) {
            return new ArrayList<>(set);
        }
    }

    private static void change(Context context, final String command, final Set<String> set,
                               final String value, final boolean add) {
        post(context, new Command() {
            @Override
            MiPushCommandMessage run() {
                if (regId == null) {
                    return answer(command, value, RESULT_FAILED, "not registered");
                }
                if (TextUtils.isEmpty(value)) {
                    return answer(command, value, RESULT_FAILED, "empty argument");
                }
                if (add) {
                    set.add(value);
                } else {
                    set.remove(value);
                }
                return answer(command, value, RESULT_OK, null);
            }
        });
    }

    private static MiPushCommandMessage answer(String command, String argument, long resultCode, String reason) {
        List<String> args = argument == null
                ? Collections.<String>emptyList() : Collections.singletonList(argument);
        return new MiPushCommandMessage(command, args, resultCode, reason);
    }

    /** The service answers after the call has returned, on the main thread. */
    private static void post(Context context, final Command command) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Handler h;
        synchronized (LOCK) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            h = handler;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                MiPushCommandMessage message;
                synchronized (LOCK) {
                    message = command.run();
                }
                Intent intent = new Intent(PushMessageReceiver.ACTION);
                intent.setPackage(app.getPackageName());
                intent.putExtra(PushMessageReceiver.EXTRA_KIND, "command");
                intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, message);
                app.sendBroadcast(intent);
            }
        });
    }

    private abstract static class Command {
        /** Runs under LOCK, changes the state and gives the service's answer. */
        abstract MiPushCommandMessage run();
    }
}
