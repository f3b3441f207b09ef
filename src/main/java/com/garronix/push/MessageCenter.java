/*
 * Routes push events from per-push-type alias sessions to interceptors, a persistent message store
 * and listeners through one shared instance. createAliasSession registers a session whose
 * callbacks call the private notify methods tagged with its push type. Its AliasRegister gets a
 * device id from onAliasResult and a user id plus start from setAlias. Received and arrived
 * messages reach listeners only while the store lacks them; clicks and command results reach them
 * on every call.
 */
package com.garronix.push;

import android.app.Application;

import com.garronix.b.register.AliasRegister;
import com.garronix.b.register.HttpApi;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.errors.ThrowableStringifier;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.standardwormpex.application.SyncInit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MessageCenter {
    private static MessageCenter instance = new MessageCenter();
    /**
     * Type codes handed to each interceptor as messageType, one per notify path.
     */
    public final static int MESSAGE_RECEIVED = 1, MESSAGE_ARRIVED = 2, MESSAGE_CLICKED = 3;
    /**
     * Called in registration order; a listener added twice is called twice, and remove drops one
     * occurrence.
     */
    private List<PushListener> pushListeners = new ArrayList<>();
    private List<MessageInterceptor> interceptors = new ArrayList<>(1);
    private Lock listLock = new ReentrantLock();
    private MessageStore messageStore;
    /**
     * Keyed by push type; a second session for the same type replaces the first here.
     */
    private Map<String, AliasSessionImpl> aliasSessions = new HashMap<>();

    private final static String TAG = "MessageCenter";

    public static MessageCenter getInstance() {
        return instance;
    }

    /**
     * Held across contains-then-save so two threads cannot both find a message absent and both
     * notify listeners.
     */
    private static final byte[] notifyLock = new byte[1];

    /**
     * Must run before any received or arrived message is dispatched; until then messageStore is
     * null.
     */
    @SyncInit
    public static void init(Application application) {
        getInstance().messageStore = new MessageStore(application.getApplicationContext());
    }

    public void addPushListener(PushListener listener) {
        LogDog.recordUeLog(TAG, "setPushListener");
        pushListeners.add(listener);
    }

    public void removePushListener(PushListener listener) {
        pushListeners.remove(listener);
    }

    public void addInterceptor(MessageInterceptor interceptor) {
        listLock.lock();
        interceptors.add(interceptor);
        listLock.unlock();
    }

    public void removeInterceptor(MessageInterceptor interceptor) {
        listLock.lock();
        interceptors.remove(interceptor);
        listLock.unlock();
    }

    /**
     * The push type needs a session from createAliasSession, or get yields null and this throws
     * NullPointerException; returns null, without waiting, before any result.
     */
    public String getAliasResult(String alias) {
        return aliasSessions.get(alias).getAlias();
    }

    /**
     * Waits on each session in turn, so the worst case is timeout times the session count: three
     * silent sessions at 2000 ms block about 6000 ms and yield an empty map.
     */
    public Map<String, String> getAliasResultsWithin(long timeout) {
        Map<String, String> results = new HashMap<>();
        for (Map.Entry<String, AliasSessionImpl> entry : aliasSessions.entrySet()) {
            String alias = entry.getValue().awaitAliasResult(timeout);
            if (alias != null) {
                results.put(entry.getKey(), alias);
            }
        }
        return results;
    }

    public AliasSession createAliasSession(String pushType) {
        AliasSessionImpl session = new AliasSessionImpl(this, pushType);
        aliasSessions.put(pushType, session);
        return session;
    }

    /**
     * Starts each session's register with this account as user id; a session whose onAliasResult
     * has not yet run starts without a device id from it.
     */
    public void setAlias(String account) {
        LogDog.recordUeLog(TAG, "setAlias:" + account);
        for (Map.Entry<String, AliasSessionImpl> entry : aliasSessions.entrySet()) {
            AliasRegister register = entry.getValue().request;
            register.setUserId(account);
            register.start();
        }
    }

    /**
     * Unbinds with the current pid and an empty second argument; the outcome is only logged, never
     * retried or returned.
     */
    public void unsetAlias(String alias) {
        LogDog.recordUeLog(TAG, "unsetAlias:" + alias + " pid:" + GlobalEnv.getPid());
        HttpApi.unbindAlias(GlobalEnv.getPid(), "", alias, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogDog.recordUeLog(TAG, "unsetAlias onFailure:" + ThrowableStringifier.stringify(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogDog.recordUeLog(TAG, "unsetAlias response:" + response.body().string());
            }
        });
    }

    /**
     * Interceptors run inside notifyLock here; their result only decides whether the log line is
     * written, and listeners still run when it is true.
     */
    private void notifyReceiveMessage(String pushType, PushMessage msg) {
        synchronized (notifyLock) {
            if (!dispatchToInterceptors(MESSAGE_RECEIVED, pushType, msg)) {
                LogDog.recordUeLog(TAG, "notifyReceiveMessage: " + msg);
            }
            if (!messageStore.contains(msg)) {
                messageStore.save(msg);
                // Listeners run holding notifyLock, so a slow one delays every other received or
                // arrived notification.
                for (PushListener listener : pushListeners) {
                    listener.onMessageReceived(pushType, msg);
                }
            }
        }
    }

    /**
     * Interceptors run before notifyLock is taken, so they can overlap another thread's dispatch.
     */
    private void notifyMessageArrive(String pushType, PushMessage msg) {
        if (!dispatchToInterceptors(MESSAGE_ARRIVED, pushType, msg)) {
            LogDog.recordUeLog(TAG, "notifyMessageArrive:" + msg);
        }
        synchronized (notifyLock) {
            if (!messageStore.contains(msg)) {
                messageStore.save(msg);
                for (PushListener listener : pushListeners) {
                    listener.onMessageArrived(pushType, msg);
                }
            }
        }
    }

    /**
     * No store check: each click, repeats included, reaches every listener.
     */
    private void notifyMessageClicked(String pushType, PushMessage msg) {
        if (!dispatchToInterceptors(MESSAGE_CLICKED, pushType, msg)) {
            LogDog.recordUeLog(TAG, "notifyMessageClicked:" + msg);
        }
        for (PushListener listener : pushListeners) {
            listener.onMessageClicked(pushType, msg);
        }
    }

    private void notifyCommandResult(String pushType, CommandResult result) {
        LogDog.recordUeLog(TAG, "notifyCommandResult:" + result);
        for (PushListener listener : pushListeners) {
            listener.onCommandResult(pushType, result);
        }
    }

    // Returns true as soon as one interceptor has consumed the message.
    private boolean dispatchToInterceptors(int messageType, String pushType, PushMessage msg) {
        boolean intercepted = false;
        // Asked in registration order; the lock is reentrant, but changing the list from inside
        // onIntercept makes the next loop step throw ConcurrentModificationException.
        listLock.lock();
        for (MessageInterceptor interceptor : interceptors) {
            if (interceptor.onIntercept(messageType, pushType, msg)) {
                intercepted = true;
                break;
            }
        }
        listLock.unlock();
        return intercepted;
    }

    private static class AliasSessionImpl implements AliasSession {
        private MessageCenter center;
        /**
         * Opens on the first onAliasResult; later results overwrite result without blocking
         * anyone.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        public String result;
        private AliasRegister request = new AliasRegister();
        private String alias;

        /**
         * alias receives the push type from createAliasSession and tags every forwarded event.
         */
        public AliasSessionImpl(MessageCenter center, String alias) {
            this.center = center;
            this.alias = alias;
            request.setPushType(alias);
            request.setPid(GlobalEnv.getPid());
        }

        @Override
        public void onAliasResult(String result) {
            this.result = result;
            request.setDeviceId(result);
            latch.countDown();
        }

        /**
         * Returns null when the timeout passes or an interrupt ends the wait before any result.
         */
        public String awaitAliasResult(long timeout) {
            try {
                latch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            return result;
        }

        @Override
        public String getAlias() {
            return result;
        }

        @Override
        public void onMessageReceived(PushMessage msg) {
            center.notifyReceiveMessage(alias, msg);
        }

        @Override
        public void onMessageArrived(PushMessage msg) {
            center.notifyMessageArrive(alias, msg);
        }

        @Override
        public void onMessageClicked(PushMessage msg) {
            center.notifyMessageClicked(alias, msg);
        }

        @Override
        public void onCommandResult(CommandResult result) {
            center.notifyCommandResult(alias, result);
        }
    }
}
