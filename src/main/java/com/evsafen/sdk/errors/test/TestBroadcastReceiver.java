/*
 * Routes broadcast intents to test handlers by the intent's "cmd" string extra. A handler
 * registered in RECEIVERS under exactly that key gets the intent alone. When no handler matches,
 * including when "cmd" is absent, every handler in GLOBAL_RECEIVERS gets the intent, and the
 * command it receives may be null. The concurrent collections let other threads register handlers
 * while broadcasts are being dispatched.
 */
package com.evsafen.sdk.errors.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestBroadcastReceiver extends BroadcastReceiver {
    public static final Map<String, CommandHandler> RECEIVERS = new ConcurrentHashMap<>();
    public static final List<CommandHandler> GLOBAL_RECEIVERS = new CopyOnWriteArrayList<>();

    private static final String TAG = "TestBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String command = intent.getStringExtra("cmd");
        // ConcurrentHashMap throws on a null key, so a missing "cmd" is checked before the lookup.
        final CommandHandler receiver = command == null ? null : RECEIVERS.get(command);
        Log.i(TAG, "onReceived cmd: " + command + " " + (receiver == null ? "NO receiver" : receiver.toString()));
        if (receiver != null) {
            receiver.handle(context, command, intent);
        } else {
            for (CommandHandler commandHandler : GLOBAL_RECEIVERS) {
                commandHandler.handle(context, command, intent);
            }
        }
    }

    /**
     * Runs on the thread that calls onReceive, so long work in handle delays the receiver.
     */
    public interface CommandHandler {
        void handle(final Context context, final String command, final Intent intent);
    }
}
