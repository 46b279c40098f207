/*
 * Static helpers that take a Context on every call. The connection state comes from
 * ConnectivityManager's Wi-Fi NetworkInfo. The SSID and the on/off switch go through the
 * WifiManager of the application context, so the caller's context type does not matter.
 */
package com.talveria.wifibluetoothtoggle.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Reads and switches the Wi-Fi state.
 */
public class WifiHelper {
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null when there is no Wi-Fi network type, and that case counts
        // as not connected.
        return wifiInfo != null && wifiInfo.isConnected();
    }

    // The SSID as the platform gives it: surrounded by quotes when it is valid UTF-8.
    public static String getSSID(Context context) {
        return getWifiManager(context).getConnectionInfo().getSSID();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        getWifiManager(context).setWifiEnabled(enabled);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
