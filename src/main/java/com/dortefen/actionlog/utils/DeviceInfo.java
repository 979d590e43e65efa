/*
 * Reports device details for logging. getScreenSize formats the display size in pixels.
 * getMacAddress finds the WLAN MAC address by trying several sources in turn: a field cached in
 * memory, the configured shared preferences, the "wlan0" network interface, and then WifiManager.
 * A found address is saved to shared preferences for later processes. A failure ends as an empty
 * string.
 */
package com.dortefen.actionlog.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 获取设备详细信息
 */
public class DeviceInfo {

    /**
     * Cached for the process lifetime; once set, even to "", getMacAddress returns it without
     * another lookup.
     */
    private static String macAddress = null;

    /**
     * 获取屏幕尺寸
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080-pixel-wide and 1920-pixel-tall display gives "1080_1920".
        return metrics.widthPixels + "_" + metrics.heightPixels;
    }


    /**
     * 获取wlanMac地址
     */
    public static String getMacAddress(Context ctx) {

        if (macAddress != null) {
            return macAddress;
        }

        macAddress = ActionLogSetting.getSharePreferences().getMacAddress();
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    // Only the interface named wlan0 is checked. The loop stops there even if that
                    // interface has no hardware address.
                    if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        byte[] address = networkInterface.getHardwareAddress();
                        if (address != null && address.length != 0) {
                            StringBuilder buf = new StringBuilder();
                            for (byte b : address) {
                                // Each byte becomes two uppercase hex digits and a colon, so bytes
                                // 0x0A and 0xBC become "0A:BC:". The trailing colon is then
                                // removed, giving "0A:BC".
                                buf.append(String.format("%02X:", b));
                            }
                            if (buf.length() > 0) {
                                buf.deleteCharAt(buf.length() - 1);
                            }
                            macAddress = buf.toString();
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while listing interfaces clears the value, so the WifiManager fallback
            // below is tried.
            macAddress = null;
        }

        if (TextUtils.isEmpty(macAddress)) {
            try {
                WifiManager wm = (WifiManager) ctx
                        .getSystemService(Context.WIFI_SERVICE);
                // Any exception here, including a null service or connection info, is swallowed
                // and leaves the value as it was.
                macAddress = wm.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
            }
        }

        // An empty result is normalized to "" and is not saved, so preferences hold only a found
        // address.
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "";
        } else {
            ActionLogSetting.getSharePreferences().saveMacAddress(macAddress);
        }

        return macAddress;
    }


}
