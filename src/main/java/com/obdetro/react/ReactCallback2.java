/*
 * Implementers get int progress values, then a finish signal with no result or error argument.
 */
package com.obdetro.react;

/**
 * 完成回调，附带进度上报
 */
public interface ReactCallback2 {
    void onFinished();

    void onProgress(int progress);
}
