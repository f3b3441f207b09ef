/*
 * Stand-in for a class of the Tencent HTTP DNS SDK, named as its caller in the project names it
 * (HttpDnsInitializer): a() runs after a network change, once base.b_2.b() has read the new
 * network state, and logs that state.
 */
package com.tencent.msdk.dns.a;

import com.tencent.msdk.dns.base.b_2;
import com.tencent.msdk.dns.base.c.c_2;

public class d_2 {
    public static void a() {
        c_2.a("network now: " + b_2.a());
    }
}
