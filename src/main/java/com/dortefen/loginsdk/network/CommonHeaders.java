/*
 * Builds the header maps for passport requests: the app source and SDK version, the app's extra
 * params from LoginSetting, and, for urls under LoginSetting.passportUrl only, a Cookie header
 * made from the current biz path's stored tickets. Each method returns a separate map.
 */
package com.dortefen.loginsdk.network;

import android.text.TextUtils;

import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Headers every passport request carries: the app source and SDK version, the app's extend params,
 * and for passport addresses the current user's tickets as cookies.
 */
public class CommonHeaders {

    public static Map<String, String> getBaseHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A null appId is sent as an empty source rather than being left out.
        headers.put("source", LoginSetting.appId == null ? "" : LoginSetting.appId);
        headers.put("sdkversion", "2.4.3.26");
        return headers;
    }

    public static Map<String, String> getExtraHeaders() {
        return LoginSetting.getExtraParams();
    }

    public static Map<String, String> getHeadersForUrl(String url) {
        Map<String, String> headers = new HashMap<>();
        // A plain prefix test; a null url, or a passportUrl that is not set, gives an empty map
        // and no cookies.
        if (url == null || LoginSetting.passportUrl == null || !url.startsWith(LoginSetting.passportUrl)) {
            return headers;
        }
        List<TicketBean> tickets = MultiTicketsManager.getInstance().getTicketsByBizPath(LoginSetting.bizPath);
        StringBuilder cookie = new StringBuilder();
        if (tickets != null) {
            for (TicketBean ticket : tickets) {
                // Tickets with an empty name or a null value are skipped. If no usable ticket is
                // left, no Cookie header is added at all, rather than an empty one.
                if (TextUtils.isEmpty(ticket.getName()) || ticket.getValue() == null) {
                    continue;
                }
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                cookie.append(ticket.getName()).append('=').append(ticket.getValue());
            }
        }
        if (cookie.length() > 0) {
            headers.put("Cookie", cookie.toString());
        }
        return headers;
    }
}
