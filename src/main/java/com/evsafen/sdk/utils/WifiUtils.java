/*
 * Wraps WifiManager for reading the current connection's details and for creating, saving and
 * joining Wi-Fi networks. One WifiManager, taken from the application context on first use, is
 * cached in a static field and reused by every method that needs it. A connection request flows
 * through createAndConnect: Wi-Fi is switched on, a configuration is built for the chosen security
 * type while any saved network with the same SSID is removed, then addAndConnect saves it and
 * connectToSsid finds it by quoted SSID, lifts its priority above the others and enables it.
 * Readers return placeholders such as "-" or 0 when no information is available.
 */
package com.evsafen.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evsafen.sdk.errors.ThrowableStringifier;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiUtils {
    private static WifiManager wifiManager;
    private static ConnectivityManager connectivityManager;
    private static List<WifiConfiguration> savedNetworks;

    /**
     * Ceiling for connection priorities; reaching it makes connectToSsid renumber every saved
     * network from 0.
     */
    private final static int maxPriority = 999999;

    public static String getNetmask(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Returns "-" when there is no DHCP information, while getGateway uses a different
        // placeholder in that case.
        return dhcpInfo == null ? "-" : intToIp(dhcpInfo.netmask);
    }

    public static String getSsid(Context context) {
        WifiInfo wifiInfo = null;

        try {
            WifiManager manager = getWifiManager(context);
            // Any Throwable from obtaining the manager or the connection info is logged and turns
            // into the "-" result.
            wifiInfo = manager.getConnectionInfo();
        } catch (Throwable e) {
            Logger.error("WifiUtils", ThrowableStringifier.stringify(e));
        }

        return wifiInfo == null ? "-" : wifiInfo.getSSID();
    }

    public static String getBssid(Context context) {
        WifiInfo wifiInfo = null;

        try {
            WifiManager manager = getWifiManager(context);
            wifiInfo = manager.getConnectionInfo();
        } catch (Throwable e) {
            Logger.error("WifiUtils", ThrowableStringifier.stringify(e));
        }

        String bssid = wifiInfo == null ? "-" : wifiInfo.getBSSID();
        // A missing BSSID also yields "-"; otherwise it is lower-cased so comparisons don't depend
        // on letter case.
        return bssid == null ? "-" : bssid.toLowerCase();
    }

    public static int getRssi(Context context) {
        WifiInfo wifiInfo = null;

        try {
            WifiManager manager = getWifiManager(context);
            wifiInfo = manager.getConnectionInfo();
        } catch (Throwable e) {
            Logger.error("WifiUtils", ThrowableStringifier.stringify(e));
        }

        // 0 stands for unavailable connection info.
        return wifiInfo == null ? 0 : wifiInfo.getRssi();
    }

    public static String getGateway(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return dhcpInfo == null ? "" : intToIp(dhcpInfo.gateway);
    }

    private static WifiManager getWifiManager(Context context) {
        // Double-checked lazy setup: the lock is taken only while the cache is empty, and the
        // application context is used so the static field holds no activity.
        if (wifiManager == null) {
            synchronized (WifiUtils.class) {
                if (wifiManager == null) {
                    wifiManager =
                            (WifiManager)
                                    context.getApplicationContext()
                                            .getSystemService(Context.WIFI_SERVICE);
                }
            }
        }

        return wifiManager;
    }

    public static String intToIp(int i) {
        return (i & 0xFF)
                + "."
                + ((i >> 8) & 0xFF)
                + "."
                + ((i >> 16) & 0xFF)
                + "."
                + (i >> 24 & 0xFF);
    }

    public static void enableWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // Calls setWifiEnabled only when the state differs.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public static void disableWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Adds the configuration and connects to its SSID.
     */
    public static boolean addAndConnect(Context context, WifiConfiguration config) {
        WifiManager wifiManager = getWifiManager(context);
        // The returned network id isn't used; the network is found again by SSID below.
        wifiManager.addNetwork(config);
        return connectToSsid(context, config.SSID);
    }

    /**
     * connect to the ssid
     *
     * @return the result of enableNetwork, or false if no configured network matches the ssid
     */
    public static boolean connectToSsid(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A null or empty list of saved networks means nothing can match.
        if (configuredNetworks == null || configuredNetworks.size() == 0) {
            return false;
        }
        for (WifiConfiguration config : configuredNetworks) {
            // Saved SSIDs are quoted, so the argument is quoted first; a bare name and its already
            // quoted form match the same network.
            if (config.SSID != null && config.SSID.equals(quoteSsid(ssid))) {
                wifiManager.disconnect();
                // The chosen network gets one more than the highest saved priority, e.g. 41 when
                // the top is 40.
                int newPriority = getMaxPriority(context) + 1;

                /*Keep the priority below maxPriority by renumbering all networks*/
                if (newPriority >= maxPriority) {
                    // Renumbering sets the saved networks to 0..n-1 and returns n, so the chosen
                    // network still ends above all others; with three networks it gets 3.
                    newPriority = reassignPriorities(context);
                }

                config.priority = newPriority;
                wifiManager.updateNetwork(config); // returns -1 if
                // failed
                wifiManager.saveConfiguration();
                // The true argument asks the framework to connect to this network in preference to
                // the others; its boolean result is returned.
                return wifiManager.enableNetwork(config.networkId, true);
            }
        }

        return false;
    }

    /**
     * Renumbers the priorities of all the configured networks in ascending order and returns the
     * number of networks.
     *
     * @return The number of networks
     */
    private static int reassignPriorities(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        // Ascending sort, and Collections.sort is stable, so equal priorities keep their list
        // order.
        sortByPriority(networks);
        int size = networks.size();
        for (int i = 0; i < size; i++) {
            WifiConfiguration network = networks.get(i);
            // The lowest old priority becomes 0; relative order is kept while the gaps are
            // removed.
            network.priority = i;
            wifiManager.updateNetwork(network);
        }

        wifiManager.saveConfiguration();
        return size;
    }

    private static int getMaxPriority(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        // Starts at 0, so an empty list or only negative priorities give 0.
        int maxPri = 0;
        for (WifiConfiguration network : networks) {
            maxPri = network.priority > maxPri ? network.priority : maxPri;
        }
        return maxPri;
    }

    public static String quoteSsid(String ssid) {
        // Null or empty input gives an empty, unquoted result.
        if (TextUtils.isEmpty(ssid)) {
            ssid = "";
        } else {
            int lastPos = ssid.length() - 1;

            // A one-character string can't be quoted at both ends, so a lone quote character is
            // wrapped into three quotes; a bare name gets quotes added and an already quoted name
            // is returned as is.
            if (lastPos <= 0
                    || !(ssid.charAt(0) == '"' && ssid.charAt(lastPos) == '"')) { // not double quoted
                ssid = '\"' + ssid + '\"';
            }
        }
        return ssid;
    }

    private static void sortByPriority(final List<WifiConfiguration> configurations) {
        Collections.sort(
                configurations,
                new Comparator() {

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareByPriority((WifiConfiguration) arg0, (WifiConfiguration) arg1);
                    }

                    public int compareByPriority(WifiConfiguration a, WifiConfiguration b) {
                        // Subtraction sorts lower priorities first.
                        return a.priority - b.priority;
                    }
                });
    }

    public static WifiConfiguration createConfiguration(
            Context context, String ssid, String pwd, int type) {
        return createConfiguration(context, null, ssid, pwd, type);
    }

    public static WifiConfiguration createConfiguration(
            Context context, String bssid, String ssid, String pwd, int type) {
        WifiManager wifiManager = getWifiManager(context);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Every algorithm set starts empty so only the flags chosen below are set.
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        if (ssid != null) {
            wifiConfig.SSID = quoteSsid(ssid);
        }

        if (bssid != null) {
            wifiConfig.BSSID = bssid;
        }

        // A saved network with the same SSID is removed here, so a later add leaves only the new
        // configuration for connectToSsid's first-match lookup.
        WifiConfiguration tempConfig = findConfiguration(context, ssid);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        // Type 1 is open, 2 is WEP and 3 is WPA/WPA2 with a pre-shared key; other values leave key
        // management empty.
        if (type == 1) { // WIFICIPHER_NOPASS
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (type == 2) { // WIFICIPHER_WEP
            wifiConfig.hiddenSSID = true;
            // The key is quoted so the framework reads it as ASCII text rather than hex digits.
            wifiConfig.wepKeys[0] = quoteSsid(pwd);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
        }
        if (type == 3) { // WIFICIPHER_WPA
            // Quoted for the same ASCII-versus-hex reason as the WEP key.
            wifiConfig.preSharedKey = quoteSsid(pwd);
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); // For WPA
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // For WPA
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(
                    WifiConfiguration.PairwiseCipher.TKIP); // For WPA
            // For WPA2
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
        }
        return wifiConfig;
    }

    private static WifiConfiguration findConfiguration(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
        if (configuredList == null || configuredList.size() == 0) return null;

        for (WifiConfiguration wifiConfig : configuredList) {
            if (wifiConfig.SSID != null && wifiConfig.SSID.equals(quoteSsid(ssid))) {
                return wifiConfig;
            }
        }
        return null;
    }

    public static boolean createAndConnect(Context context, String ssid, String pwd, int type) {
        // The BSSID is left unset.
        return createAndConnect(context, null, ssid, pwd, type);
    }

    public static boolean createAndConnect(
            Context context, String bssid, String ssid, String pwd, int type) {
        // Order matters: Wi-Fi is switched on, then the old same-SSID network is removed while the
        // config is built, then the new one is added and joined.
        enableWifi(context);
        WifiConfiguration config = createConfiguration(context, bssid, ssid, pwd, type);
        return addAndConnect(context, config);
    }
}
