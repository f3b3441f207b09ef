/*
 * A true return stops later interceptors and MessageCenter's logging, not its listeners.
 */
package com.garronix.push;

public interface MessageInterceptor {
    boolean onIntercept(int messageType, String deviceId, PushMessage msg);
}
