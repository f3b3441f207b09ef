/*
 * Stand-in for the Tencent HTTP DNS SDK's MSDKDnsResolver, with the members the project calls:
 * getInstance, init and WGSetDnsOpenId. init keeps the settings and, like the SDK, registers the
 * SDK's network change receiver (a.a_2) through context.getApplicationContext(), so that a wrapping
 * context can swap it (HttpDnsInitializer does). The project asks this class for no address (its
 * lookups go through EvsafenDnsResolver and HttpDns), so no HTTP DNS server is asked and nothing
 * goes out.
 */
package com.tencent.msdk.dns;

import android.content.Context;
import android.content.IntentFilter;

import com.tencent.msdk.dns.a.e_2;
import com.tencent.msdk.dns.base.c.c_2;

public class MSDKDnsResolver {
    private static final MSDKDnsResolver INSTANCE = new MSDKDnsResolver();

    private String appKey;
    private String dnsId;
    private String dnsKey;
    private boolean debug;
    private int timeoutMs;
    private String openId;

    public static MSDKDnsResolver getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String appKey, String dnsId, String dnsKey,
                                  boolean debug, int timeoutMs) {
        this.appKey = appKey;
        this.dnsId = dnsId;
        this.dnsKey = dnsKey;
        this.debug = debug;
        this.timeoutMs = timeoutMs;
        Context app = context.getApplicationContext();
        boolean first = !e_2.a();
        e_2.a(app);
        c_2.a("init dnsId:" + dnsId + " debug:" + debug + " timeout:" + timeoutMs);
        if (first) {
            app.registerReceiver(new com.tencent.msdk.dns.a.a_2(),
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    public synchronized void WGSetDnsOpenId(String openId) {
        this.openId = openId;
    }
}
