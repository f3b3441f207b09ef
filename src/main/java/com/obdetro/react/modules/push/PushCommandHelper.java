/*
 * Maps the six listed command names to camel case, e.g. "set-alias" to "setAlias"; any other value
 * is returned unchanged.
 */
package com.obdetro.react.modules.push;

/**
 * 小米推送指令名转为 RN 层的 commandType
 */
public class PushCommandHelper {

    public static String toCommandType(String command) {
        // equals is called on the literals, so a null command matches nothing and is returned as
        // null.
        if ("set-alias".equals(command)) {
            return "setAlias";
        } else if ("unset-alias".equals(command)) {
            return "unsetAlias";
        } else if ("set-account".equals(command)) {
            return "setAccount";
        } else if ("unset-account".equals(command)) {
            return "unsetAccount";
        } else if ("subscribe-topic".equals(command)) {
            return "subscribeTopic";
        } else if ("unsubscibe-topic".equals(command)) {
            return "unsubscribeTopic";
        }
        // register, unregister 等原样返回
        return command;
    }
}
