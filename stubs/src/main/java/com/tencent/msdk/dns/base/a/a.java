/*
 * Stand-in for the Tencent HTTP DNS SDK's executor holder, under the name that
 * HttpDnsInitializer looks up by reflection ("com.tencent.msdk.dns.base.a.a", public static field
 * "a", whose class has a public execute(Runnable)): one background thread for the SDK's work.
 */
package com.tencent.msdk.dns.base.a;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class a {
    public static final ThreadPoolExecutor a = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpDns");
            t.setDaemon(true);
            return t;
        }
    });
}
