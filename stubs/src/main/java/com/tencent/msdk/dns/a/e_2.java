/*
 * Stand-in for a class of the Tencent HTTP DNS SDK, named as its caller in the project names it
 * (HttpDnsInitializer): a() tells whether the resolver has been set up (MSDKDnsResolver.init, which
 * hands its context over through a(Context)); b() gives that context.
 */
package com.tencent.msdk.dns.a;

import android.content.Context;

public class e_2 {
    private static volatile Context context;

    public static boolean a() {
        return context != null;
    }

    public static void a(Context c) {
        context = c;
    }

    public static Context b() {
        return context;
    }
}
