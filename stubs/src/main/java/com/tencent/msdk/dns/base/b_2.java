/*
 * Stand-in for a class of the Tencent HTTP DNS SDK, named as its caller in the project names it
 * (HttpDnsInitializer): b() reads which network the phone is on now (ConnectivityManager, through
 * the resolver's context), a() gives what it read ("none" without a network).
 */
package com.tencent.msdk.dns.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.msdk.dns.a.e_2;

public class b_2 {
    private static volatile String network = "none";

    public static void b() {
        Context context = e_2.b();
        if (context == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        network = info != null && info.isConnected() ? info.getTypeName() : "none";
    }

    public static String a() {
        return network;
    }
}
