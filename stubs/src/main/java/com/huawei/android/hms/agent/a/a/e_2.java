/*
 * Stand-in for a handler type of the Huawei push agent, named as its caller in the project names
 * it (HWPushInitHelper): the answer to asking for a push token (the token itself comes to PushReceiver.onToken); onResult gets 0 on success.
 */
package com.huawei.android.hms.agent.a.a;

public interface e_2 {
    void onResult(int rst);
}
