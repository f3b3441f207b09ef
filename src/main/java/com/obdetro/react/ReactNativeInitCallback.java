/*
 * Implementers receive the start-up result through these two methods, with no other state passed.
 */
package com.obdetro.react;

/**
 * React Native 启动结果回调：成功，或带错误码失败（错误码见 {@link ReactNative}）。
 */
public interface ReactNativeInitCallback {

    void success();

    void failure(int errorCode);
}
