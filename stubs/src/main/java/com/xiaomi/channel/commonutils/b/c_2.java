/*
 * Stand-in for the Xiaomi push SDK's logger, named as its callers in the project name it
 * (com.xiaomi.a.a.b_2, c_2, d_2): a(Throwable) logs the throwable.
 */
package com.xiaomi.channel.commonutils.b;

import android.util.Log;

public class c_2 {
    public static void a(Throwable t) {
        Log.e("MiPush", String.valueOf(t), t);
    }
}
