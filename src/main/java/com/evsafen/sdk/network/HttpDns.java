/*
 * Wraps a native resolver library behind static methods. The class initializer loads its two
 * shared libraries, init hands it the app files directory and id and starts watching connectivity,
 * and the lookup methods parse the JSON string it returns. getIpListByHost falls back to the
 * system resolver whenever the native answer has no usable addresses, and reports whether the
 * addresses came from the native path. A connectivity change, at most once per five seconds,
 * clears the native cache on a new thread. Separate helpers resolve through the system resolver or
 * a plain HTTP request, and log writes only outside production.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.annotation.Keep;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.TimeLogger;
import com.evsafen.standardwormpex.thread.PerfTrace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class HttpDns {
    static {
        PerfTrace.beginTrace("dnsLoadSo");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("httpdns_adr");
        PerfTrace.endTrace();
    }

    private static final boolean OPEN_LOG = true;
    private static AtomicBoolean isInit = new AtomicBoolean(false);
    public static final String TAG = "HttpDns";

    /**
     * Time of the last accepted connectivity broadcast; starting at 0 means the first broadcast
     * always passes the five-second check.
     */
    private static long lastChangeTime;

    /**
     * isInit is set only at the end, after the receiver is registered, so available() stays false
     * until this overload has completed.
     */
    public static void init(Context context, int appId) {
        init(context.getFilesDir().getAbsolutePath(), appId);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long now = System.currentTimeMillis();
                // Drops broadcasts that arrive within five seconds of the last accepted one, and
                // runs the cache clearing on its own thread so the receiver returns at once.
                if (now - lastChangeTime > 5 * 1000) {
                    lastChangeTime = now;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long expireTime = System.currentTimeMillis();
                            expireAllCache();
                            log("expireAllCache time:", System.currentTimeMillis() - expireTime);
                        }
                    }).start();
                }
            }
        }, intentFilter);
        isInit.set(true);
    }

    /**
     * True only after init(Context, int) has run and the SDK flag is on; the lookup methods below
     * do not check it themselves.
     */
    public static boolean available() {
        return isInit.get() && SdkInitHelper.httpDnsEnabled;
    }

    /**
     * 进行域名解析
     *
     * @throws UnknownHostException
     */
    @NonNull
    public static HttpDnsResult getIpListByHost(String hostName) throws UnknownHostException {
        HttpDnsResult ret;
        if (hostName == null) {
            throw new UnknownHostException("hostname == null");
        }
        log("开始请求dns:", hostName);
        TimeLogger logger = new TimeLogger(TAG, OPEN_LOG);

        // The native result is read as a JSON object with an "ips" string array and an optional
        // "httpDns" boolean.
        final String ips = getIps(hostName);

        logger.logElapsed("getIpListByHost:hostName=%s,result=%s", hostName, ips);
        // A missing or empty "ips" array, malformed JSON or an entry that fails to resolve all
        // lead to the system resolver with fromHttpDns false. If that lookup fails too, its
        // UnknownHostException reaches the caller, so the method never returns null.
        try {
            JSONObject jsonObject = new JSONObject(ips);
            JSONArray jsonArray = jsonObject.optJSONArray("ips");
            if (jsonArray == null) {
                ret = new HttpDnsResult(Arrays.asList(InetAddress.getAllByName(hostName)), false);
            } else if (jsonArray.length() == 0) {
                ret = new HttpDnsResult(Arrays.asList(InetAddress.getAllByName(hostName)), false);
            } else {
                List<InetAddress> addresses = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    addresses.add(InetAddress.getByName(jsonArray.getString(i)));
                }
                // fromHttpDns comes only from the native flag and defaults to false when the key
                // is absent.
                ret = new HttpDnsResult(addresses, jsonObject.optBoolean("httpDns", false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = new HttpDnsResult(Arrays.asList(InetAddress.getAllByName(hostName)), false);
        }
        return ret;
    }

    @Nullable
    public static String getIPByHost(String hostName) {
        String ret = null;
        if (hostName != null) {
            log("开始请求dns:", hostName);
            TimeLogger logger = new TimeLogger(TAG, OPEN_LOG);
            final String result = getIps(hostName);
            logger.logElapsed("getIPByHost:hostName=%s,result=%s", hostName, result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.optJSONArray("ips");
                if (jsonArray != null && jsonArray.length() != 0) {
                    ret = jsonArray.getString(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private static native void init(String dirPath, int appId);

    private static native String getIps(String hostName);

    private static native void expireAllCache();

    private static native void addExcludeHost(String[] excludeHostList);

    private static native void removeExcludeHost(String[] removeHostList);

    /**
     * Converts the list to an array for the native call; a null list throws here before any native
     * code runs.
     */
    public static void addExcludeHost(List<String> excludeHostList) {
        addExcludeHost(excludeHostList.toArray(new String[0]));
    }

    public static void removeExcludeHost(List<String> removeHostList) {
        removeExcludeHost(removeHostList.toArray(new String[0]));
    }

    public static class HttpDnsResult {
        public final List<InetAddress> ips;
        public final boolean fromHttpDns;

        public HttpDnsResult(List<InetAddress> ips, boolean fromHttpDns) {
            this.ips = ips;
            this.fromHttpDns = fromHttpDns;
        }
    }

    /**
     * Example: a host resolving to two addresses gives "a1;a2;" with a trailing separator, and any
     * failure gives an empty string.
     */
    public static String getLocalDnsFromDomainName(String domainName) {
        log("localdns开始请求：", domainName);
        try {


            InetAddress[] inetAdds = InetAddress.getAllByName(domainName);

            StringBuilder sb = new StringBuilder();
            if (inetAdds != null) {
                for (InetAddress address : inetAdds) {
                    sb.append(address.getHostAddress()).append(";");
                }
            }
            log("localdns请求：", domainName, "结果为:", sb.toString());
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            log("localdns请求：", domainName, "失败");
            return "";
        }
    }

    //通过url解析ip
    public static String getHttpDnsFromUrl(String dnsUrl) {
        log("httpdns开始请求：", dnsUrl);
        Response response = null;
        try {
            OkHttpClient okHttpClient = OkHttpClientProvider.getClient();

            Request getMorRequest = new Request.Builder()
                    .url(dnsUrl)
                    .build();

            response = okHttpClient.newCall(getMorRequest).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    log("httpdns请求：", dnsUrl, "结果为:", result);
                    return result;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        log("httpdns请求：", dnsUrl, "失败");
        return "";
    }

    /**
     * Concatenates the arguments with no separator, so callers supply their own labels and
     * spacing.
     */
    private static void log(Object... args) {

        if (!GlobalEnv.isProduct()) {
            StringBuilder stringBuilder = new StringBuilder();

            for (Object arg : args) {
                stringBuilder.append(arg);
            }
            Logger.debug(TAG, stringBuilder.toString());
        }
    }
}
