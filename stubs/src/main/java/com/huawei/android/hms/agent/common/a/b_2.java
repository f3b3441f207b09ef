/*
 * Stand-in for a handler type of the Huawei push agent, named as its caller in the project names
 * it (HWPushInitHelper): the answer to connecting to the Huawei mobile services; onConnect gets 0
 * on success.
 */
package com.huawei.android.hms.agent.common.a;

public interface b_2 {
    void onConnect(int rst);
}
