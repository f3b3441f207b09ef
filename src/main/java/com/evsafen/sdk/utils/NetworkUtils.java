/*
 * Reads the device's connection type and addressing details from ConnectivityManager,
 * NetworkInterface and a Wi-Fi helper, and offers an asynchronous download. Type detection comes
 * in two forms: getNetworkTypeName returns text labels such as "WiFi" or "ETHERNET", and
 * getNetworkType returns the TYPE_ constants. The Wi-Fi getters and getSubnetMask branch on the
 * text label, so a mock label in ShopLogger.ENABLE_MOCK_NET also steers them. All lookups share
 * one ConnectivityManager cached from the first Context passed in. The API 21 methods for IP,
 * mask, DNS and gateway iterate every network and join their results with spaces.
 */
package com.evsafen.sdk.utils;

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

import com.evsafen.sdk.errors.ThrowableStringifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    /**
     * Integer codes returned by getNetworkType; TYPE_NONE covers both no active network and a
     * failed lookup.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_ETHERNET = 5;
    public static final int TYPE_OTHER = 6;
    private static final String TAG = "NetworkUtils";
    /**
     * Filled on first use by getConnectivityManager; volatile so other threads see the value
     * written under the lock there.
     */
    private static volatile ConnectivityManager connectivityManager;

    public static void download(String url, final DownloadCallback callback) {
        // The request is enqueued on the shared client, so both callbacks run on OkHttp's
        // dispatcher threads, not on the caller's thread.
        OkHttpClientProvider.getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "network failed", e);
                callback.onFailure3();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    // The response is not closed on success: the callback receives the open body
                    // stream and must read and close it.
                    callback.onSuccess(response.body().byteStream());
                } else {
                    Logger.info(TAG, "response status code:" + response.code());
                    // The response is closed before failure is reported because its body is never
                    // handed out on this path.
                    response.close();
                    callback.onFailure3();
                }
            }
        });
    }

    /**
     * Returns "" for a null context or no active network, and also for active types other than
     * WiFi, mobile and ethernet. A non-empty ShopLogger.ENABLE_MOCK_NET overrides real detection.
     */
    public static String getNetworkTypeName(Context context) {
        String networkType = "";

        if (context == null) {
            return networkType;
        }

        if (!TextUtils.isEmpty(ShopLogger.ENABLE_MOCK_NET)) {
            return ShopLogger.ENABLE_MOCK_NET;
        }

        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        if (networkInfo == null) {
            return networkType;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = "WiFi";
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            // Unlisted mobile subtypes give a label made of "undispachtype_" followed by the raw
            // subtype number.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4G";
                    break;
                default:
                    networkType = "undispachtype_" + networkInfo.getSubtype();
                    break;
            }

        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            networkType = "ETHERNET";
        }

        return networkType;

    }


    public static int getNetworkType() {
        int networkType = TYPE_NONE;

        NetworkInfo networkInfo = null;
        try {
            // Uses the application context; any exception is printed and the result stays
            // TYPE_NONE.
            networkInfo = getConnectivityManager(ApplicationUtil.getApplication()).getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (networkInfo == null) {
            return networkType;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = TYPE_WIFI;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkType = TYPE_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkType = TYPE_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = TYPE_4G;
                    break;
                default:
                    // Unlisted mobile subtypes report TYPE_OTHER here rather than a numbered
                    // label.
                    networkType = TYPE_OTHER;
            }

        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            networkType = TYPE_ETHERNET;

        } else {
            networkType = TYPE_OTHER;
        }

        return networkType;
    }

    /**
     * Prefers a non-loopback address on the interface named eth0, keeping the last match there.
     * Only if that finds nothing does it return the first match from any interface. useIPv4
     * chooses between addresses without ':' and IPv6 addresses.
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        String host = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!"eth0".equals(intf.getName())) {
                    continue;
                }
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Classifies by the presence of a colon, which only IPv6 text forms
                        // contain.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                host = sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 scope suffix
                                // IPv6 text is upper-cased after the scope is cut, so
                                // "fe80::1%eth0" gives "FE80::1".
                                host = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
            // The fallback pass returns on the first match, unlike the eth0 pass, which keeps
            // overwriting host.
            if (TextUtils.isEmpty(host)) {
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (useIPv4) {
                                if (isIPv4) {
                                    return sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 scope suffix
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // exceptions are swallowed
            host = "";
        }
        // Returns "" when nothing matches or the interface enumeration throws.
        return host;

    }

    /**
     * 获取Ip地址
     * {@link Build.VERSION_CODES#LOLLIPOP}
     *
     * @param context 上下文
     * @return Ip地址
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getIpAddresses(Context context) {
        // Runtime guard alongside the annotation; below API 21 the result is "".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        ConnectivityManager manager = getConnectivityManager(context);

        Network[] networks = manager.getAllNetworks();

        StringBuilder ip = new StringBuilder();
        // Only ethernet networks contribute. Each of their link addresses, IPv4 and IPv6 alike, is
        // appended with a following space, so a non-empty result ends in a space.
        for (Network network : networks) {
            NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);

            if (null == networkInfo) {
                Logger.info(TAG, "netWorkInfo == null ");
                continue;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (null != linkProperties) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    for (int i = 0; i < linkAddresses.size(); i++) {
                        // LinkAddress.getAddress gives the bare address without its prefix length.
                        ip.append(linkAddresses.get(i).getAddress().getHostAddress()).append(" ");
                    }

                }
            }
        }

        Logger.info(TAG, "ip=" + ip.toString());
        return ip.toString();
    }

    /**
     * 获取以太网子网掩码
     * {@link Build.VERSION_CODES#LOLLIPOP}
     *
     * @param context Android上下文
     * @return 子网掩码
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getSubnetMasks(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }


        ConnectivityManager manager = getConnectivityManager(context);

        Network[] networks = manager.getAllNetworks();

        StringBuilder subnetMask = new StringBuilder();
        for (Network network : networks) {
            NetworkInfo networkInfo;

            try {
                // A NullPointerException from the lookup is treated like a missing NetworkInfo,
                // and that network is skipped.
                networkInfo = getConnectivityManager(context).getNetworkInfo(network);
            } catch (NullPointerException e) {
                e.printStackTrace();
                networkInfo = null;
            }

            if (null == networkInfo) {
                Logger.info(TAG, "netWorkInfo == null ");
                continue;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (null != linkProperties) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();

                    if (linkAddresses != null) {
                        for (int i = 0; i < linkAddresses.size(); i++) {
                            // Prefix lengths are appended, not dotted masks: an address with
                            // prefix /24 contributes "24 ".
                            subnetMask.append(linkAddresses.get(i).getPrefixLength()).append(" ");
                        }
                    }
                }

            }
        }

        Logger.info(TAG, "subnetMask=" + subnetMask.toString());
        return subnetMask.toString();
    }

    /**
     * 获取DNS列表
     * {@link Build.VERSION_CODES#LOLLIPOP}
     *
     * @param context 上下文
     * @return DNS列表
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getDnsServers(Context context) {
        // The catch below keeps the list, so entries added before an exception are still returned.
        List<String> dnses = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return dnses;
        }

        try {
            ConnectivityManager manager = getConnectivityManager(context);

            Network[] networks = manager.getAllNetworks();

            StringBuilder dns = new StringBuilder();
            // DNS servers are gathered from every network, not only ethernet, and duplicates
            // across networks are kept.
            for (Network network : networks) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (null != linkProperties) {
                    List<InetAddress> systemDnses = linkProperties.getDnsServers();
                    for (int i = 0; i < systemDnses.size(); i++) {
                        String addr = systemDnses.get(i).getHostAddress();
                        dnses.add(addr);
                        dns.append(addr).append(" ");
                    }
                }
            }

            Logger.info(TAG, "dnses=" + dns.toString());
        }catch (Exception e){
            // Failures are logged under their own tag and do not clear the list.
            Logger.info("com.error.dns",ThrowableStringifier.stringify(e));
        }

        return dnses;
    }

    /**
     * 获取网关
     *
     * @param context 上下文
     * @return 网关
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getGateways(Context context) {
        List<String> gateways = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return gateways;
        }

        try {
            ConnectivityManager manager = getConnectivityManager(context);

            Network[] networks = manager.getAllNetworks();

            StringBuilder gateway = new StringBuilder();
            for (Network network : networks) {
                NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(network);

                if (null == networkInfo) {
                    Logger.info(TAG, "netWorkInfo == null ");
                    continue;
                }
                int type = networkInfo.getType();

                if (type == ConnectivityManager.TYPE_ETHERNET) {

                    LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                    if (null != linkProperties) {

                        List<RouteInfo> routeInfos = linkProperties.getRoutes();
                        for (int i = 0; i < routeInfos.size(); i++) {
                            String gw = extractIpv4(routeInfos.get(i).getGateway().toString());
                            if (gw.contains("0.0.0.0")) {
                                continue;
                            }

                            if (TextUtils.isEmpty(gw)) {
                                continue;
                            }

                            gateway.append(gw).append(" ");
                            gateways.add(gw);
                        }

                    }
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    // Wi-Fi gateways come from WifiUtils instead of from route data.
                    gateway.append(WifiUtils.getGateway(context));
                    gateways.add(WifiUtils.getGateway(context));
                }
            }

            Logger.info(TAG, "gateway=" + gateway.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gateways;
    }

    /**
     * 获取WiFiSSID
     *
     * @param context 上下文
     * @return SSID
     */
    public static String getWifiSsid(Context context) {
        String result = "";
        String networkTypeName = getNetworkTypeName(context);
        // Only a "WiFi" label, real or mocked, triggers the lookup; otherwise "" is returned.
        if (networkTypeName.equals("WiFi")) {
            result = WifiUtils.getSsid(context);
        }
        return result;
    }

    /**
     * 获取WifiMacAddress
     *
     * @param context 上下文
     * @return WifiMacAddress
     */
    public static String getWifiMacAddress(Context context) {
        String result = "";
        String networkTypeName = getNetworkTypeName(context);
        // Same gate as getWifiSsid; the BSSID is returned only for a "WiFi" label.
        if (networkTypeName.equals("WiFi")) {
            result = WifiUtils.getBssid(context);
        }
        return result;
    }

    /**
     * 获取SubnetMask
     * {@link Build.VERSION_CODES#LOLLIPOP}
     *
     * @param context 上下文
     * @return SubnetMask
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }

        String networkTypeName = getNetworkTypeName(context);
        String result;
        // Ethernet returns the space-separated prefix lengths from getSubnetMasks; every other
        // label, including "", goes to WifiUtils' netmask.
        if (networkTypeName.equals("ETHERNET")) {
            Logger.info(TAG, "getSubnetMask: " + getSubnetMasks(context));
            result = getSubnetMasks(context);

        } else {
            Logger.info(TAG, "getSubnetMask: " + WifiUtils.getNetmask(context));
            result = WifiUtils.getNetmask(context);
        }

        return result;
    }

    /**
     * 获取WIFI信号RSSI
     *
     * @param context 上下文
     * @return WifiRssi
     */
    public static int getWifiRssi(Context context) {
        int result = 0;
        String networkTypeName = getNetworkTypeName(context);
        // Any label other than "WiFi" returns 0.
        if (networkTypeName.equals("WiFi")) {
            result = WifiUtils.getRssi(context);
        }
        return result;
    }

    /**
     * Caches the service from whichever Context arrives first, and later contexts are ignored. The
     * context must be non-null on the first call.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            synchronized (NetworkUtils.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                }
            }
        }

        return connectivityManager;
    }

    /**
     * 用空格连接内容
     *
     * @param strings 字符串列表
     * @return 字符串
     */
    public static String joinWithSpaces(List<String> strings) {
        // Each element is followed by a space, including the last, so ["a", "b"] gives "a b ".
        StringBuilder stringBuilder = new StringBuilder();
        for (String dnse : strings) {
            stringBuilder.append(dnse).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * 判断是否是有线连接
     * @param context 上下文
     * @return 是否有线连接
     */
    public static boolean isEthernet(Context context) {
        // True only when getNetworkTypeName reports ETHERNET, which a mock label can also produce.
        return "ETHERNET".equals(getNetworkTypeName(context));
    }

    public static String extractIpv4(String string) {
        // Each octet alternative accepts only 0-255: 25[0-5], 2[0-4] plus a digit, 1 plus two
        // digits, or an optional 1-9 followed by one digit.
        String regex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            String address = matcher.group();
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
        }
        return "";
    }

    /**
     * Callbacks for download, invoked from OkHttp's callback thread.
     */
    public interface DownloadCallback {
        /**
         * 处理返回流
         *
         * @param stream 返回流
         */
        void onSuccess(InputStream stream);

        /**
         * 下载错误
         */
        void onFailure3();
    }

}
