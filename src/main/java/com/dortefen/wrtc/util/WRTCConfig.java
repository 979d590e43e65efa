package com.dortefen.wrtc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Server addresses and the user info the room server checks. The host sets the server URL
 * (WRTCContext.setWRTCServeURL); the system property jiuyetong.wrtc.serveurl, when set, replaces
 * it, so a local signalling server can be used.
 */
public class WRTCConfig {

    public static final String SERVE_URL_PROPERTY = "jiuyetong.wrtc.serveurl";

    private static volatile String serveUrl;
    private static volatile String reportUrl;

    public static void setServeUrl(String url) {
        serveUrl = url;
    }

    public static String getServeUrl() {
        return serveUrl;
    }

    public static void setReportUrl(String url) {
        reportUrl = url;
    }

    public static String getReportUrl() {
        return reportUrl;
    }

    /**
     * The room server: the host's URL without a trailing slash, or the override property.
     */
    public static String getRoomServerUrl() {
        String url = System.getProperty(SERVE_URL_PROPERTY, serveUrl);
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Where a new room id is requested.
     */
    public static String getRequestRoomUrl() {
        return getRoomServerUrl() + "/requestroom";
    }

    /**
     * The user info map as JSON text; an empty map or null gives "".
     */
    public static String buildUserInfo(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    json.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
        } catch (Exception e) {
            return "";
        }
        return json.toString();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("wrtc_config", Context.MODE_PRIVATE);
    }
}
