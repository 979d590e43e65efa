/*
 * Shared types between the engine and its callers: callback interfaces, error and proxy holders,
 * and status enums. NetworkStatus and ServerLevel add an int-based valueOf that maps a position to
 * a constant and falls back to a default instead of throwing.
 */
package com.dortefen.wchat.api;

import java.util.HashMap;

/**
 * 引擎（ClientInternal）与上层之间的回调、枚举和数据结构。
 */
public class Define {

    public interface RegLoginStatusCb {
        void onLoginStatus(String userId, int userSource, boolean loggedIn);
    }

    public interface RegReceiveCommandCb {
        void done(String data);
    }

    public interface RegDBUpgradeCb {
        void onProgress(int progress);
    }

    public interface LoginCallback {
        void onLoginCallback(ErrorInfo errorInfo);
    }

    public interface WmdaTraceCallback {
        void onReport(int type, HashMap<String, String> params);
    }

    public static class ErrorInfo {
        public int errorCode;
        public String errorMessage;

        public ErrorInfo(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            // A null message is stored as an empty string.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }
    }

    public static class ProxyInfo {
        /**
         * Defaults are empty strings and port -1 until the caller fills them in.
         */
        public String Host = "";
        public int Port = -1;
        public String Bypass = "";
        public String Pass = "";
        public String User = "";
    }

    public enum AppStatus {
        STATUS_RUNNING,
        STATUS_SUSPENDED
    }

    /**
     * 网络类型：0 无，1 其他移动网络，2 2G，3 3G，4 4G，5 WiFi。
     */
    public enum NetworkStatus {
        NONE, MOBILE, MOBILE_2G, MOBILE_3G, MOBILE_4G, WIFI;

        /**
         * Overloads the built-in valueOf(String); out-of-range input gives NONE instead of an
         * exception, e.g. 5 gives WIFI and 6 or -1 gives NONE.
         */
        public static NetworkStatus valueOf(int value) {
            NetworkStatus[] values = values();
            return value >= 0 && value < values.length ? values[value] : NONE;
        }
    }

    /**
     * 服务器环境，顺序同 WChatClient.SERVER_*。
     */
    public enum ServerLevel {
        ONLINE, RDTEST, QATEST, PRERELEASE, INTEGRATE;

        /**
         * Same pattern: 2 gives QATEST, and any value outside 0..4 falls back to ONLINE.
         */
        public static ServerLevel valueOf(int value) {
            ServerLevel[] values = values();
            return value >= 0 && value < values.length ? values[value] : ONLINE;
        }
    }
}
