/*
 * Stand-in for the Tencent HTTP DNS SDK's network change receiver, named as its caller in the
 * project names it (HttpDnsInitializer, which swaps it for its own): on a connectivity change it
 * logs, and where the resolver is set up it reads the new network state on the SDK's executor.
 */
package com.tencent.msdk.dns.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.msdk.dns.base.b_2;
import com.tencent.msdk.dns.base.c.c_2;

public class a_2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        c_2.a("Network change.");
        if (e_2.a()) {
            com.tencent.msdk.dns.base.a.a.a.execute(new Runnable() {
                @Override
                public void run() {
                    b_2.b();
                    d_2.a();
                }
            });
        }
    }
}
