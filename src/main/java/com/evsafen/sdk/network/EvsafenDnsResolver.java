/*
 * Resolves host names for OkHttp, using the system resolver when HTTP DNS is switched off in
 * SdkInitHelper and otherwise asking HttpDns for the address list. A per-thread flag lets a caller
 * learn whether its lookup was answered by HTTP DNS. To use it, call resetFallbackFlag, run the
 * lookup on the same thread, then call consumeFallbackFlag.
 */
package com.evsafen.sdk.network;

import android.support.annotation.NonNull;

import com.evsafen.sdk.SdkInitHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public class EvsafenDnsResolver implements Dns {

    public final static String TAG = "EvsafenDns";

    /**
     * Null means this thread never called resetFallbackFlag, so lookup leaves it alone; values are
     * stored only for threads that opted in.
     */
    private ThreadLocal<Boolean> fallbackFlag = new ThreadLocal<>();

    void resetFallbackFlag() {
        fallbackFlag.set(Boolean.FALSE);
    }

    /**
     * Returns the recorded value and clears it, so each reset pairs with one read; with no reset,
     * or with HTTP DNS disabled after a reset, the result is false.
     */
    boolean consumeFallbackFlag() {
        Boolean flag = fallbackFlag.get();
        fallbackFlag.remove();
        return flag != null && flag;
    }

    /**
     * ip正则评估
     */
    private final static String IP_V4_PATTERN = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";

    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {

        if (!SdkInitHelper.httpDnsEnabled) {

            return SYSTEM.lookup(hostname);
        }

        try {
            HttpDns.HttpDnsResult resultDns = HttpDns.getIpListByHost(hostname);
            // 只有调用过resetFallbackFlag的线程才记录结果是否来自httpdns
            if (fallbackFlag.get() != null) {
                // Signal fallback flag
                fallbackFlag.set(resultDns.fromHttpDns);
            }
            return resultDns.ips;
        } catch (UnknownHostException e) {
            // Wraps the failure in a new UnknownHostException that names the host and keeps the
            // original as its cause.
            UnknownHostException unknownHostException =
                    new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
