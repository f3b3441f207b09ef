/*
 * Stand-in for a handler type of the Huawei push agent, named as its caller in the project names
 * it (HWPushInitHelper): the answer to enabling or disabling pass-through (normal) messages; onResult gets 0 on success.
 */
package com.huawei.android.hms.agent.a.a;

public interface b_2 {
    void onResult(int rst);
}
