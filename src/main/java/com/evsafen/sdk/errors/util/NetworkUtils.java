/*
 * Gathers the device's network details: IP addresses, subnet prefix lengths, DNS servers,
 * gateways, WiFi signal level and the active connection type. Every method that needs the system
 * connectivity service goes through a single lazily cached ConnectivityManager. The ethernet
 * helpers walk every Network the manager reports and keep only those typed as ethernet. WiFi
 * values come from WifiUtils, and getNetworkType decides which of the two sources the WiFi and
 * subnet helpers use. Results that hold several values come back as one string, each value
 * followed by a space, or as a list.
 */
package com.evsafen.sdk.errors.util;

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
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    /**
     * Filled on the first getConnectivityManager call and kept for the life of the process. It is
     * volatile so the double-checked lock publishes it safely to other threads.
     */
    private static volatile ConnectivityManager connectivityManager;

    public static final int NETWORK_TYPE_0 = 0;
    public static final int NETWORK_TYPE_1 = 1;
    public static final int NETWORK_TYPE_2 = 2;
    public static final int NETWORK_TYPE_3 = 3;
    public static final int NETWORK_TYPE_4 = 4;
    public static final int NETWORK_TYPE_5 = 5;
    public static final int NETWORK_TYPE_6 = 6;

    /**
     * 获取ipv4地址或者ipv6地址
     *
     * @return ipv6地址按照标准格式返回
     */
    public static String getIpAddress(boolean useIPv4) {

        // Set by the eth0 pass below. If it is still empty after that pass, the fallback pass
        // runs.
        String strIp = "";
        try {
            // A SocketException or any other failure in either pass lands in the catch block, and
            // the method returns "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // First pass: only the interface named "eth0". Every matching address overwrites
                // strIp, so the last match on eth0 wins.
                if ("eth0".equals(intf.getName())) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;

                            if (useIPv4) {
                                if (isIPv4) {
                                    strIp = sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    // Example: "fe80::1a2b%eth0" loses its zone and becomes
                                    // "FE80::1A2B".
                                    strIp = delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
            // Fallback pass over all interfaces, eth0 included. Unlike the first pass, it returns
            // the first matching address it finds.
            if (TextUtils.isEmpty(strIp)) {
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;

                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // exceptions are swallowed
            strIp = "";
        }
        return strIp;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getEthernetIpAddresses(Context context) {
        // Runtime guard for callers that ignore the @RequiresApi hint. Below Lollipop,
        // getAllNetworks and LinkProperties are not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        StringBuilder ipBuilder = new StringBuilder();
        // Covers every network the manager knows, not just the active one. Ethernet addresses are
        // found even when WiFi is the default network.
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        for (Network network : allNetworks) {
            final NetworkInfo netWorkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                Log.e("NetworkUtils", "netWorkInfo == null " );
            } else if (netWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (linkProperties != null) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    for (int index = 0; index < linkAddresses.size(); index++) {
                        LinkAddress linkAddress = linkAddresses.get(index);
                        String address = linkAddress.getAddress().getHostAddress();
                        ipBuilder.append(address).append(" ");
                    }
                }
            }
        }
        Log.i("NetworkUtils","ip=" + ipBuilder.toString() );
        return ipBuilder.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getEthernetSubnetMasks(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        StringBuilder ipBuilder = new StringBuilder();
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        for (Network network : allNetworks) {
            // Starts as null so that a NullPointerException from getNetworkInfo is treated like a
            // missing NetworkInfo, and the network is skipped.
            NetworkInfo netWorkInfo = null;
            try {
                netWorkInfo = getConnectivityManager(context)
                        .getNetworkInfo(network);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (netWorkInfo == null) {
                Log.e("NetworkUtils", "netWorkInfo == null " );
            } else if (netWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if (linkProperties != null) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    if (linkAddresses != null) {
                        for (int index = 0; index < linkAddresses.size(); index++) {
                            LinkAddress linkAddress = linkAddresses.get(index);
                            // The value is a CIDR prefix length, not a dotted mask. Example: 24
                            // stands for 255.255.255.0. The traversal matches
                            // getEthernetIpAddresses, so the n-th prefix pairs with the n-th
                            // address when nothing changes between calls.
                            int prefixLength = linkAddress.getPrefixLength();
                            ipBuilder.append(prefixLength).append(" ");
                        }
                    }
                }
            }
        }
        Log.i("NetworkUtils","subnetMask=" + ipBuilder.toString() );
        return ipBuilder.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getDnsServers(Context context) {
        List<String> dnsList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return dnsList;
        }
        try {
            // Unlike the ethernet helpers, DNS servers are taken from every network whatever its
            // type. A server shared by two networks appears twice.
            Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
            StringBuilder ipBuilder = new StringBuilder();
            for (Network network : allNetworks) {
                LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                if(linkProperties == null){
                    continue;
                }
                List<InetAddress> inetAddresses = linkProperties.getDnsServers();
                for (int index = 0; index < inetAddresses.size(); index++) {
                    InetAddress inetAddress = inetAddresses.get(index);
                    String dns = inetAddress.getHostAddress();
                    dnsList.add(dns);
                    ipBuilder.append(dns).append(" ");
                }
            }
            Log.i("NetworkUtils","dnses=" + ipBuilder.toString() );
        } catch (Exception e) {
            String stack = StackTraceUtils.getStackTraceString(e);
            Log.e("com.error.dns",stack);
        }
        return dnsList;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static List<String> getGateways(Context context) {
        List<String> gatewayList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return gatewayList;
        }
        Network[] allNetworks = getConnectivityManager(context).getAllNetworks();
        StringBuilder ipBuilder = new StringBuilder();
        for (Network network : allNetworks) {
            NetworkInfo netWorkInfo = getConnectivityManager(context).getNetworkInfo(network);
            if (netWorkInfo == null) {
                Log.e("NetworkUtils", "netWorkInfo == null " );
                continue;
            } else {
                int type = netWorkInfo.getType();
                if (type == ConnectivityManager.TYPE_ETHERNET) {
                    LinkProperties linkProperties = getConnectivityManager(context).getLinkProperties(network);
                    if (linkProperties != null) {
                        List<RouteInfo> routes = linkProperties.getRoutes();
                        for (int index = 0; index < routes.size(); index++) {
                            RouteInfo routeInfo = routes.get(index);
                            String gateway = routeInfo.getGateway().toString();
                            if (!gateway.contains("0.0.0.0") && !routeInfo.getGateway().isAnyLocalAddress()) {
                                gateway.startsWith("/");
                                gateway = gateway.replaceFirst("/", "");
                                ipBuilder.append(gateway).append(" ");
                                gatewayList.add(gateway);
                            }
                        }
                    }
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    // WiFi networks add one gateway from WifiUtils instead of reading routes.
                    ipBuilder.append(WifiUtils.getGateway(context));
                    gatewayList.add(WifiUtils.getGateway(context));
                }
            }
        }
        Log.i("NetworkUtils","gateway=" + ipBuilder.toString() );
        return gatewayList;
    }

    public static String getWifiIpAddress(Context context) {
        // The value comes from WifiUtils only while the active connection is WiFi; otherwise the
        // result is "".
        return getNetworkType(context).equals("WiFi") ? WifiUtils.getIpAddress(context) : "";
    }

    public static String getWifiSubnetMask(Context context) {
        return getNetworkType(context).equals("WiFi") ? WifiUtils.getNetmask(context) : "";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getSubnetMask(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "";
        }
        String subnetMask = "";
        // Ethernet gives space-separated prefix lengths, such as "24 ". Every other state,
        // including no connection, asks WifiUtils.
        if (getNetworkType(context).equals("ETHERNET")) {
            // getEthernetSubnetMasks runs twice here, once for the log and once for the result, so
            // it walks all networks twice.
            Log.i("NetworkUtils","getSubnetMask: " + getEthernetSubnetMasks(context) );
            subnetMask = getEthernetSubnetMasks(context);
        } else {
            Log.i("NetworkUtils","getSubnetMask: " + WifiUtils.getSubnetMask(context) );
            subnetMask = WifiUtils.getSubnetMask(context);
        }
        return subnetMask;
    }

    public static int getWifiSignalLevel(Context context) {
        // Returns 0 when the active connection is not WiFi.
        return getNetworkType(context).equals("WiFi") ? WifiUtils.getSignalLevel(context) : 0;
    }

    /**
     * Classifies only the active (default) network. A null context, no active network or an
     * unknown transport type all give "".
     */
    public static String getNetworkType(Context context) {
        if (context == null) {
            return "";
        }
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return "";
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = info.getSubtype();
            // Raw subtype values 4 and 1, plus EDGE, count as "2G". Raw value 3 and the
            // HSPA/HSDPA/EVDO constants below count as "3G".
            if (subType == 4 || subType == 1 || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return "2G";
            } else if (subType == 3 || subType == TelephonyManager.NETWORK_TYPE_HSPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_HSDPA) {
                return "3G";
            } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                return "4G";
            } else {
                // Any other mobile subtype is passed through with its number. Example: subtype 99
                // gives "undispachtype_99".
                return "undispachtype_" + subType;
            }
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "ETHERNET";
        } else {
            return "";
        }
    }

    /**
     * Double-checked locking: the synchronized block runs only until the field is set, and the
     * second null check stops a second lookup by a racing thread. The context from the first call
     * is the one used; later contexts are ignored.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            synchronized (NetworkUtils.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return connectivityManager;
    }

    /**
     * Appends a space after every element, including the last. Example: ["a","b"] gives "a b ",
     * and an empty list gives "".
     */
    public static String join(List<String> strings) {
        StringBuilder builder = new StringBuilder();
        for (String string : strings) {
            builder.append(string).append(" ");
        }
        return builder.toString();
    }

    public static boolean isEthernet(Context context) {
        return "ETHERNET".equals(getNetworkType(context));
    }
}
