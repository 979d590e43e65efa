/*
 * Static network checks: the first non-loopback IPv4 address, the current connection type, overall
 * availability as reported by WChatClient, and whether Wi-Fi is up. The connectivity checks use
 * the ConnectivityManager from UIKitEnvi.appContext. Before Android M they query each network
 * type; from M on they read only the active network.
 */
package com.android.gmacs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.common.gmacs.core.WChatClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class NetworkUtil {

    /**
     * Walks every interface and address and returns the first IPv4 one that is not loopback; with
     * none, or on an exception, it returns a single space.
     */
    public static String getIpAddressString() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface netInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return " ";
    }

    public static NetworkConnectType getNetworkConnectType() {
        ConnectivityManager connMgr = (ConnectivityManager) UIKitEnvi.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            // Mobile is checked before Wi-Fi, so when both are connected or connecting this
            // reports MOBILE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo mMobileNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo mWifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mMobileNetworkInfo != null && mMobileNetworkInfo.isConnectedOrConnecting()) {
                    return NetworkConnectType.MOBILE;
                } else if (mWifiNetworkInfo != null && mWifiNetworkInfo.isConnectedOrConnecting()) {
                    return NetworkConnectType.WIFI;
                }
            } else {
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return NetworkConnectType.MOBILE;
                    } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        return NetworkConnectType.WIFI;
                    }
                }
            }
        }

        // Null when there is no manager, nothing connected, or the active network is neither
        // mobile nor Wi-Fi.
        return null;
    }

    public enum NetworkConnectType {
        MOBILE,
        WIFI
    }

    /* **
    *  网络连接是否可用
     */
    public static boolean isNetworkAvailable() {
        // Any non-zero result from WChatClient.setNetworkStatus counts as available.
        if (WChatClient.setNetworkStatus() != 0) {
            return true;
        }
        return false;
    }


    /* **
    *  无线连接是否可用
     */
    public static boolean isWIFIAvailable() {
        ConnectivityManager manager = (ConnectivityManager) UIKitEnvi.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Before M a connected Wi-Fi network counts even if it is not the active one; from M
            // it must be the active network.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    return true;
                }
            } else {
                NetworkInfo network = manager.getActiveNetworkInfo();
                if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI && network.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }
        return false;
    }

}
