/*
 * Reads the current Wi-Fi connection and its DHCP lease through a WifiManager cached from the
 * first context's application context. When the platform returns no info, the string getters fall
 * back to "-" (getGateway to ""), and getRssi falls back to 0. DHCP addresses are turned into
 * dotted text by intToIp.
 */
package com.evsafen.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;

    public static String getSubnetMask(Context context) {
        DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
        if (dhcpInfo == null) {
            return "-";
        }
        return intToIp(dhcpInfo.netmask);
    }

    public static String getSsid(Context context) {
        WifiInfo connection = getWifiManager(context).getConnectionInfo();
        if (connection == null) {
            return "-";
        }
        return connection.getSSID();
    }

    public static String getBssid(Context context) {
        WifiInfo connection = getWifiManager(context).getConnectionInfo();
        String bssid = connection == null ? "-" : connection.getBSSID();
        // A null BSSID also becomes "-"; otherwise it is lower-cased, so "AA:BB:CC:DD:EE:FF"
        // becomes "aa:bb:cc:dd:ee:ff".
        return bssid == null ? "-" : bssid.toLowerCase();
    }

    public static int getRssi(Context context) {
        WifiInfo connection = getWifiManager(context).getConnectionInfo();
        return connection == null ? 0 : connection.getRssi();
    }

    public static String getGateway(Context context) {
        DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
        if (dhcpInfo == null) {
            return "";
        }
        return intToIp(dhcpInfo.gateway);
    }

    private static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            synchronized (WifiUtils.class) {
                if (wifiManager == null) {
                    wifiManager =
                            (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
            }
        }
        return wifiManager;
    }

    /**
     * Reads the lowest byte as the first octet, so 0x0101A8C0 gives 192.168.1.1. Masking with 0xFF
     * after each shift drops the sign bits that an arithmetic shift copies in for negative values.
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);

    }
}
