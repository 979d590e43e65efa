/*
 * Asks ConnectivityManager about the active network to report whether it is available and whether
 * it goes through a carrier WAP proxy. Both methods log any exception and return false.
 */
package com.dortefen.commoncode.network.toolbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortefen.commoncode.network.VolleyLog;

/**
 * Proxy的装饰器工具类
 */
public class WapProxyManager {
	
	//true 为可以使用网络， false为不可以使用网络
	public static boolean isConnected(Context context){
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
		        return info.isAvailable();
		    }
		} catch (Exception e) {
			VolleyLog.ee("volley isConnected excetpion ",e);
		}
		// Reports not connected when there is no active network info or the lookup throws, as
		// well as for an active but unavailable network.
		return false;
	}
	/**
	 * 是否是用了wap代理
	 * @param context
	 * @return
	 */
	public static boolean isUseProxy(Context context) {
		try {
			boolean isNetReach;
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				isNetReach = true;
			} else {
				return false;
			}

			if (isNetReach) {
				String netType = "";
				String netWorkType = info.getTypeName();
				// For mobile networks the access point name from getExtraInfo is compared; if it
				// is null, the fallback is the type name plus #[] instead.
				if ("MOBILE".equalsIgnoreCase(netWorkType)) {
					netType = info.getExtraInfo();
					if (netType == null) {
						netType = netWorkType + "#" + "[]";
					}
				} else {
					netType = netWorkType;
				}
	          // Exact, case-sensitive match against four names; any other value, including an
	          // upper-case access point name, returns false.
	          return "cmwap".equals(netType) || "uniwap".equals(netType)
				      || "ctwap".equals(netType) || "3gwap".equals(netType);
			} else {
				return false;
			}
		} catch (Exception e) {
			VolleyLog.ee("networkapi getNetType", e);
		}
		return false;
	}
}
