/*
 * Reports the active network through ConnectivityManager, using WRTCEnvi.context.
 * isNetworkAvailable is true only for a connected active network, and getNetworkConnectType maps
 * that network to a coarse type. A missing context, service or active network, or one that is not
 * connected, counts as unavailable and as NONE.
 */
package com.dortefen.android.wrtckit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class WRTCNetworkUtil {

    public enum NetworkConnectType {NONE, WIFI, MOBILE, OTHER}

    private static NetworkInfo activeNetwork() {
        if (WRTCEnvi.context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) WRTCEnvi.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static NetworkConnectType getNetworkConnectType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkConnectType.NONE;
        }
        switch (info.getType()) {
            // Ethernet is reported as WIFI; any other connected type, such as TYPE_BLUETOOTH or
            // TYPE_VPN, is reported as OTHER.
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkConnectType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkConnectType.MOBILE;
            default:
                return NetworkConnectType.OTHER;
        }
    }
}
