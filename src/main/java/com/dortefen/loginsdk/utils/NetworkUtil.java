/*
 * Reports whether the device has a usable network, which kind of connection is active, and a
 * carrier code. isNetworkAvailable and getNetworkConnectType query ConnectivityManager and fall
 * back to false or NORMAL on any exception. getSimOperator always answers Default. toOperatorCode
 * turns a SimOperator into a number (1 telecom, 2 mobile, 3 unicom, 0 otherwise), the same
 * numbering LoginProtocolController reads as the gateway type.
 */
package com.dortefen.loginsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    public static boolean isNetworkAvailable() {
        boolean available = false;
        try {
            // Uses the shared LoginSetting.appContext rather than a passed context; any exception
            // here is caught and false is returned.
            ConnectivityManager connectivityManager = (ConnectivityManager) LoginSetting.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            available = ni != null && ni.isAvailable();
        } catch (Exception e) {
            LOGGER.d(TAG, "isNetworkAvailable:" + e.getMessage());
        }
        return available;
    }

    /**
     * 网络连接 类型
     */
    public enum NetworkConnectType {
        /**
         * 未知或未连接
         */
        NORMAL,
        /**
         * 移动网络，流量状态
         */
        MOBILE,
        /**
         * wifi 状态
         */
        WIFI
    }

    public static NetworkConnectType getNetworkConnectType(Context context) {
        ConnectivityManager connectivityManager = null;
        NetworkConnectType connectType = NetworkConnectType.NORMAL;
        try {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return connectType;
            // Before Android M, mobile is checked before Wi-Fi, so a device with both connected
            // reports MOBILE. From M on, only the active network's type counts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mobNetInfo != null && mobNetInfo.isConnectedOrConnecting()) {
                    //mobile 网络
                    connectType = NetworkConnectType.MOBILE;
                } else if (wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting()) {
                    //wifi
                    connectType = NetworkConnectType.WIFI;
                }
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    // Connection types other than mobile and Wi-Fi, such as Ethernet, stay NORMAL.
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectType = NetworkConnectType.MOBILE;
                    } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectType = NetworkConnectType.WIFI;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getMasterSimOperator:" + "catch" + e.toString());
        }

        return connectType;
    }



    public enum SimOperator {
        /**
         * 默认类型
         */
        Default,
        /**
         * 中国电信
         */
        ChinaTelecom,
        /**
         * 中国移动
         */
        ChinaMobile,
        /**
         * 中国联通
         */
        ChinaUnicom
    }



    public static SimOperator getSimOperator(Context context) {
        // Ignores the context and returns Default, so toOperatorCode on its result gives 0.
        return SimOperator.Default;
    }

    public static int toOperatorCode(SimOperator simOperator) {
        // A null argument throws NullPointerException, as switching on a null enum does in Java.
        switch (simOperator) {
            case ChinaTelecom:
                return 1;
            case ChinaMobile:
                return 2;
            case ChinaUnicom:
                return 3;
            default:
                return 0;
        }
    }


}
