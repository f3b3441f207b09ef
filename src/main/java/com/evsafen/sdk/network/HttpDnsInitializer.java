/*
 * Sets up the HTTP DNS resolver with app credentials from SdkInitHelper and installs
 * EvsafenDnsResolver as the OkHttp client's DNS. The resolver is given a wrapping context whose
 * getApplicationContext() returns the wrapper itself. Receiver registrations made through that
 * context therefore pass through the wrapper, which can swap one of them for
 * NetworkChangeReceiver. On each broadcast, that receiver finds an object through reflection and
 * submits work to its execute method.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.msdk.dns.MSDKDnsResolver;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.OkHttpClient;

public class HttpDnsInitializer {
    /**
     * 初始化HttpDns
     */
    public static void setup(OkHttpClient.Builder builder, Context context) {
        // The boolean argument is true only when GlobalEnv.isProduct() returns false.
        MSDKDnsResolver.getInstance().init(new HttpDnsContext(context.getApplicationContext()),
                SdkInitHelper.httpDnsAppKey,
                SdkInitHelper.httpDnsId, SdkInitHelper.httpDnsKey,
                !GlobalEnv.isProduct(), 2000);

        MSDKDnsResolver.getInstance().WGSetDnsOpenId(null);
        // Only clients built from this builder after setup returns use the DNS set here.
        builder.dns(new EvsafenDnsResolver());
    }

    private static class HttpDnsContext extends ContextWrapper {

        public HttpDnsContext(Context base) {
            super(base);
        }

        /**
         * Returning this instead of the real application context keeps later registerReceiver
         * calls made through getApplicationContext() inside this wrapper.
         */
        @Override
        public Context getApplicationContext() {
            return this;
        }

        /**
         * Any other receiver or action passes through unchanged. The replacement is registered
         * with the original filter.
         */
        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            // 用自定义接收器替换 HttpDns 库的网络变化接收器
            if (receiver instanceof com.tencent.msdk.dns.a.a_2
                    && filter.hasAction("android.net.conn.CONNECTIVITY_CHANGE")) {
                return super.registerReceiver(new NetworkChangeReceiver(), filter);
            }

            return super.registerReceiver(receiver, filter);
        }
    }

    /**
     * Caches the reflected object and its execute method across broadcasts. Both are reset to null
     * on failure, so the next broadcast looks them up again.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {

        private Method executeMethod;
        private Object executor;

        @Override
        public void onReceive(Context context, Intent intent) {
            com.tencent.msdk.dns.base.c.c_2.a("Network change.");

            // 通过反射取得 HttpDns 内部的执行器并提交任务
            if (com.tencent.msdk.dns.a.e_2.a()) {
                try {
                    // getField finds only public fields, and field.get(null) requires the field to
                    // be static.
                    if (executeMethod == null || executor == null) {
                        Class<?> aClz = Class.forName("com.tencent.msdk.dns.base.a.a");
                        Field field = aClz.getField("a");
                        executor = field.get(null);
                        executeMethod = executor.getClass().getMethod("execute", Runnable.class);
                    }

                    // The Runnable goes to the reflected object's execute method, not to the
                    // broadcast thread. Exceptions inside it are printed and swallowed.
                    executeMethod.invoke(executor, new Runnable() {
                        public void run() {
                            try {
                                com.tencent.msdk.dns.base.b_2.b();
                                com.tencent.msdk.dns.a.d_2.a();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    // Any lookup or invocation error clears the cache and escapes onReceive as a
                    // RuntimeException.
                    executeMethod = null;
                    executor = null;
                    throw new RuntimeException("请检查是否升级了httpDns库，以及在新版本是否需要这样的方案来解决问题！");
                }

            }
        }
    }
}
