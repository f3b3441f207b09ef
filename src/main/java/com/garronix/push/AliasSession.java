/*
 * Callbacks through which alias results, messages and command results for one push type reach
 * MessageCenter.
 */
package com.garronix.push;

public interface AliasSession {
    void onAliasResult(String alias);

    String getAlias();

    void onMessageReceived(PushMessage msg);

    void onCommandResult(CommandResult result);

    void onMessageArrived(PushMessage message);

    void onMessageClicked(PushMessage message);
}
