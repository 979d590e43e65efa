/*
 * Builds the new-order page URL for a user and picks between the online and test hosts from the
 * client's current server environment. The query is built from the user's cached token, so that
 * token should be stored before the URL is requested.
 */
package com.android.gmacs;

import com.common.gmacs.core.WChatClient;

public class BaseURLConstant {

    public static final String onlineBaseUrl = "http://online.example/";
    public static final String testBaseUrl = "http://test.example/";

    public static String getNewOrderUrl(String userId){
        StringBuilder sb = new StringBuilder();
        // The query part is built first and the host and path are then inserted at index 0. For
        // example, on a test environment the result is testBaseUrl +
        // "third/neworder?token=<token>&app_env=<env>". A token that is not cached is appended as
        // the text null.
        sb.append("?").append("token=").append(WChatAppDataCache.getInstance().getToken(userId)).append("&").append("app_env=").append(WChatClient.getServerEnvi());

        if (isOnlineServer()) {
            sb.insert(0,onlineBaseUrl + "third/neworder");

        } else {
            sb.insert(0,testBaseUrl + "third/neworder");
        }

        return sb.toString();
    }

    public static boolean isOnlineServer() {
        // The online, pre-release and integration environments count as online. Every other value
        // falls through to the test base URL.
        switch (WChatClient.getServerEnvi()) {
            case WChatClient.SERVER_ONLINE:
            case WChatClient.SERVER_PREREALEASE:
            case WChatClient.SERVER_INTEGRATE:
                return true;
        }
        return false;
    }
}
