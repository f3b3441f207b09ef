/*
 * Reports the device's network type, addresses, DNS servers and gateways, and starts stream
 * downloads. Network queries go through one ConnectivityManager cached from the first context
 * passed in. Wi-Fi details (SSID, BSSID, RSSI, DHCP gateway and netmask) come from WifiUtils and
 * are read only when getNetworkTypeName reports "WiFi". The address helpers need API 21 and return
 * empty results below it; they walk every network the system knows, read its link properties and
 * return space-separated strings or lists. downloadStream passes the raw response body to a
 * DownloadCallback from OkHttp's worker thread.
 */
package com.evsafen.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.ShopLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("WeakerAccess")
public class NetworkUtils {

    /**
     * These are the codes returned by getNetworkType; NETWORK_OTHER also covers mobile subtypes
     * that are not listed.
     */
    public static final int NETWORK_NONE = 0;

    public static final int NETWORK_WIFI = 1;

    public static final int NETWORK_2G = 2;

    public static final int NETWORK_3G = 3;

    public static final int NETWORK_4G = 4;

    public static final int NETWORK_ETHERNET = 5;

    public static final int NETWORK_OTHER = 6;

    private static final String TAG = "NetworkUtils";

    /**
     * Set once by getConnectivityManager and then reused whatever context is passed later; it is
     * volatile so the double-checked lock publishes it to other threads.
     */
    private volatile static ConnectivityManager connectivityManager;

    /**
     * 下载文件，直接处理返回的IO流，这里不做任务IO操作
     */
    public static void downloadStream(String url, final DownloadCallback callback) {
        // This is a plain GET for url, and enqueue makes it asynchronous, so the method returns
        // before either callback fires.
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = OkHttpClientProvider.getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "network failed", e);
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // The body stream is passed on unclosed and the response is not closed here,
                    // so the callback owns reading and closing it.
                    callback.onSuccess(response.body().byteStream());
                } else {
                    Logger.warn(TAG, "response status code:" + response.code());
                    // A non-2xx response is closed here before onError, because the callback never
                    // receives it.
                    response.close();
                    callback.onError();
                }
            }
        });
    }

    public static String getNetworkTypeName(Context context) {
        if (context == null) {
            return "";
        }
        String NetType;
        // A non-empty mock value from ShopLogger.mockNetConfig is returned verbatim and skips the
        // real lookup, even when it is none of the names below.
        if (!TextUtils.isEmpty(ShopLogger.mockNetConfig)) {
            //Mock网络条件
            NetType = ShopLogger.mockNetConfig;
            return NetType;
        }
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  //注意权限要添加正确
        // With no active network the name is "", the same as for any transport other than Wi-Fi,
        // mobile and Ethernet.
        if (networkInfo == null) {
            NetType = "";
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                NetType = "WiFi";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subtype = networkInfo.getSubtype();
                if (subtype == TelephonyManager.NETWORK_TYPE_CDMA
                        || subtype == TelephonyManager.NETWORK_TYPE_GPRS
                        || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                        ) {
                    NetType = "2G";
                } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS
                        || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                        || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || subtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                        || subtype == TelephonyManager.NETWORK_TYPE_HSPA
                        ) {
                    NetType = "3G";
                } else if (subtype == TelephonyManager.NETWORK_TYPE_LTE) {
                    NetType = "4G";
                } else {
                    // A mobile subtype not listed above keeps its number, so subtype 20 yields
                    // "undispachtype_20".
                    NetType = "undispachtype_" + subtype;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                NetType = "ETHERNET";
            } else {
                NetType = "";
            }
        }
        return NetType;
    }

    public static int getNetworkType() {
        // Starts at 1, which equals NETWORK_WIFI; the Wi-Fi case has no branch of its own and
        // keeps this value.
        int type = 1;
        // Uses the context from UELogHelper.registry, which must already be set when this runs.
        ConnectivityManager connectivityManager = getConnectivityManager(UELogHelper.registry.context);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  //注意权限要添加正确
        if (networkInfo == null) {
            type = NETWORK_NONE;
        } else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int subtype = networkInfo.getSubtype();
                // The subtype grouping matches getNetworkTypeName, except that HSPA is not counted
                // as 3G here and falls through to NETWORK_OTHER.
                if (subtype == TelephonyManager.NETWORK_TYPE_CDMA
                        || subtype == TelephonyManager.NETWORK_TYPE_GPRS
                        || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                        ) {
                    type = NETWORK_2G;
                } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS
                        || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                        || subtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || subtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || subtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                        ) {
                    type = NETWORK_3G;
                } else if (subtype == TelephonyManager.NETWORK_TYPE_LTE) {
                    type = NETWORK_4G;
                } else {
                    type = NETWORK_OTHER;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                type = NETWORK_ETHERNET;
            } else {
                type = NETWORK_OTHER;
            }
        }
        return type;
    }

    /**
     * Walks every interface and returns the first non-loopback address of the requested family; an
     * address counts as IPv4 when its text has no colon. IPv6 results lose any scope suffix and
     * are upper-cased, so "fe80::1%wlan0" becomes "FE80::1". With no match, or if enumeration
     * throws, the result is "".
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        String hostAddress;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        hostAddress = addr.getHostAddress();
                        boolean isIPv4 = hostAddress.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return hostAddress;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = hostAddress.indexOf('%');
                                return delim < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        hostAddress = "";
        return hostAddress;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getIpAddresses(Context context) {
        // Below API 21 the LinkProperties calls used here are not available, so an empty string is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        StringBuilder stringBuilder = new StringBuilder();
        for (Network network : allNetworks) {
            NetworkInfo netWorkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                LogDog.recordUeLog(TAG, "netWorkInfo == null ");
                continue;
            }
            int type = netWorkInfo.getType();
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties properties = getConnectivityManager(context).getLinkProperties(network);
                if (properties != null) {
                    List<LinkAddress> linkAddresses = properties.getLinkAddresses();
                    for (int i = 0; i < linkAddresses.size(); i++) {
                        String hostAddress = linkAddresses.get(i).getAddress().getHostAddress();
                        stringBuilder.append(hostAddress).append(" ");
                    }
                }
            }
        }
        Logger.info(TAG, "ip=" + stringBuilder.toString());
        return stringBuilder.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getSubnetMasks(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        StringBuilder stringBuilder = new StringBuilder();
        for (Network network : allNetworks) {
            NetworkInfo netWorkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                LogDog.recordUeLog(TAG, "netWorkInfo == null ");
                continue;
            }
            int type = netWorkInfo.getType();
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties properties = getConnectivityManager(context).getLinkProperties(network);
                if (null == properties) {
                    continue;
                }
                List<LinkAddress> linkAddresses = properties.getLinkAddresses();
                if (linkAddresses == null) {
                    continue;
                }
                for (int i = 0; i < linkAddresses.size(); i++) {
                    int mask = linkAddresses.get(i).getPrefixLength();
                    stringBuilder.append(mask).append(" ");
                }
            }
        }
        Logger.info(TAG, "subnetMask=" + stringBuilder.toString());
        return stringBuilder.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getDnsServers(Context context) {
        List<String> dnsServers = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return dnsServers;
        }
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        StringBuilder stringBuilder = new StringBuilder();
        // DNS servers are collected from every network regardless of type, with no NetworkInfo
        // lookup. The builder only feeds the log line; the list is what the method returns.
        for (Network network : allNetworks) {

            LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
            if (null == linkProperties) {
                continue;
            }
            List<InetAddress> dnsServersAddress = linkProperties.getDnsServers();
            for (int i = 0; i < dnsServersAddress.size(); i++) {
                String hostAddress = dnsServersAddress.get(i).getHostAddress();
                dnsServers.add(hostAddress);
                stringBuilder.append(hostAddress).append(" ");
            }

        }
        Logger.info(TAG, "dnses=" + stringBuilder.toString());
        return dnsServers;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getGateways(Context context) {
        LinkProperties linkProperties;
        List<String> gateways = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return gateways;
        }
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        StringBuilder stringBuilder = new StringBuilder();
        for (Network network : allNetworks) {
            NetworkInfo netWorkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                LogDog.recordUeLog(TAG, "netWorkInfo == null ");
                continue;
            }
            int type = netWorkInfo.getType();
            if (type == ConnectivityManager.TYPE_ETHERNET) {
                linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (null == linkProperties) {
                    continue;
                }
                List<RouteInfo> routes = linkProperties.getRoutes();
                for (int i = 0; i < routes.size(); i++) {
                    String gateway = routes.get(i).getGateway().toString();
                    if (gateway.contains("0.0.0.0") || routes.get(i).getGateway().isAnyLocalAddress()) {
                        continue;
                    }
                    gateway.startsWith("/");
                    gateway = gateway.replaceFirst("/", "");
                    stringBuilder.append(gateway).append(" ");
                    gateways.add(gateway);
                }
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                // For Wi-Fi networks the DHCP gateway from WifiUtils is used instead of the route
                // table.
                stringBuilder.append(WifiUtils.getGateway(context));
                gateways.add(WifiUtils.getGateway(context));
            }
        }
        Logger.info(TAG, "gateway=" + stringBuilder.toString());
        return gateways;
    }

    public static String getWifiSsid(Context context) {
        // Returns "" unless the current type name is "WiFi", and a mocked "WiFi" value also
        // counts.
        return getNetworkTypeName(context).equals("WiFi") ? WifiUtils.getSsid(context) : "";
    }

    public static String getWifiBssid(Context context) {
        return getNetworkTypeName(context).equals("WiFi") ? WifiUtils.getBssid(context) : "";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        if (getNetworkTypeName(context).equals("ETHERNET")) {
            Logger.info(TAG, "getSubnetMask: " + getSubnetMasks(context));
            return getSubnetMasks(context);
        } else {
            Logger.info(TAG, "getSubnetMask: " + WifiUtils.getSubnetMask(context));
            return WifiUtils.getSubnetMask(context);
        }
    }

    public static int getWifiRssi(Context context) {
        // Returns the RSSI in dBm from WifiInfo, or 0 when the device is not on Wi-Fi.
        return getNetworkTypeName(context).equals("WiFi") ? WifiUtils.getRssi(context) : 0;
    }

    /**
     * Uses double-checked locking, so the system service is fetched only while the cached field is
     * null. After the first call, context is not read at all.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            synchronized (NetworkUtils.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return connectivityManager;
    }

    /**
     * Each item is followed by a space, so ["a", "b"] gives "a b " and an empty list gives "".
     */
    public static String join(List<String> gateways) {
        StringBuilder result = new StringBuilder();
        for (String gateway : gateways) {
            result.append(gateway).append(" ");
        }
        return result.toString();
    }

    /**
     * Implemented by callers of downloadStream; its methods are invoked from OkHttp's background
     * thread.
     */
    public interface DownloadCallback {

        /**
         * The stream is still open when passed in, and nothing else closes it, so the
         * implementation must read it and then close it.
         */
        void onSuccess(InputStream inputStream);

        void onError();
    }
}
