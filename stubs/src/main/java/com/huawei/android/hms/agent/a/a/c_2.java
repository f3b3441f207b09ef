/*
 * Stand-in for a handler type of the Huawei push agent, named as its caller in the project names
 * it (HWPushInitHelper): the answer to enabling or disabling notification messages; onResult gets 0 on success.
 */
package com.huawei.android.hms.agent.a.a;

public interface c_2 {
    void onResult(int rst);
}
