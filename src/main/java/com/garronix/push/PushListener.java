/*
 * Receives MessageCenter's events; the first argument is the reporting session's push type.
 */
package com.garronix.push;

public interface PushListener {
    void onMessageReceived(String alias, PushMessage msg);

    void onCommandResult(String alias, CommandResult result);

    void onMessageClicked(String alias, PushMessage msg);

    void onMessageArrived(String alias, PushMessage msg);
}
