/*
 * Lists the network attributes read from the cached network info, each carrying a display name
 * that getName returns; the three annotated constants need API 21 or later.
 */
package com.evsafen.sdk.network;

import android.support.annotation.RequiresApi;

/**
 * 网络属性枚举
 */
public enum NetworkEnum {
    IP("IP"),
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP) DNS("dns"),
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP) SubnetMask("SubnetMask"),
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP) GateWay("GateWay"),
    NetType("NetType"),
    SSID("SSID"),
    BSSID("BSSID"),
    RSSI("RSSI"),
    ;

    /**
     * May differ from name(): DNS returns "dns".
     */
    private String name;

    NetworkEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
