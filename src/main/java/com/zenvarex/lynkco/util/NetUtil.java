package com.zenvarex.lynkco.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetUtil {

    /**
     * The SSID of the joined Wi-Fi without the double quotes Android wraps it in, e.g. "\"Cam01\""
     * gives "Cam01". An empty string when Wi-Fi is off or nothing is joined.
     */
    public static String getConnectedWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) return "";
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) return "";
        return info.getSSID().replace("\"", "");
    }
}
