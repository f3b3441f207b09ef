/*
 * Receives remote commands from heartbeat replies through addRemoteCommand.
 */
package com.evsafen.sdk.heartbeat;

/**
 * 心跳应答中的远程指令。第一次提交里只有HeartBeatExecutor创建它并调用addRemoteCommand，
 * 指令的格式和处理无处可知，所以这里不注册观察者。
 */
public class RemoteCommander {

    void addRemoteCommand() {
    }
}
