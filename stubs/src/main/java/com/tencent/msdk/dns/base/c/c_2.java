/*
 * Stand-in for the Tencent HTTP DNS SDK's logger, named as its caller in the project names it
 * (HttpDnsInitializer): a(String) logs a line.
 */
package com.tencent.msdk.dns.base.c;

import android.util.Log;

public class c_2 {
    public static void a(String msg) {
        Log.d("HttpDns", msg);
    }
}
