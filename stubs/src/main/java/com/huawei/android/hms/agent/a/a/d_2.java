/*
 * Stand-in for a handler type of the Huawei push agent, named as its caller in the project names
 * it (HWPushInitHelper): the answer to asking for the push state (the state itself comes to PushReceiver.onPushState); onResult gets 0 on success.
 */
package com.huawei.android.hms.agent.a.a;

public interface d_2 {
    void onResult(int rst);
}
