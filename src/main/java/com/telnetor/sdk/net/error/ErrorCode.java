/*
 * Maps each SDK failure to a numeric code and a Chinese user-facing message. Callers send codes as
 * strings, through getStringValue or value plus "", and valueOf turns a number back into a
 * constant.
 */
package com.telnetor.sdk.net.error;

/**
 * 错误码定义及枚举
 */

public enum ErrorCode {
    EMPTY_RESULT(0, "没有数据"),

    DECRYPT_RESULT(10001,"解密失败"),
    PARSE_ERROR(10002, "数据解析异常！"),

    PARSE_NO_PERMISSION(10003, "您没有权限访问此服务"),

    NET_CHANNEL_INVALID(10004,"网络异常，请检查您的网络"),

    NET_UNAVAILABLE(10005,"网络异常，请检查您的网络"),

    SOCKET_DISCONNECTED(10006,"网络异常，请检查您的网络"),


    UNKNOWN(-1, "unknown");


    private int code;
    private String msg;

    ErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getValue() {
        return this.code;
    }

    public String getStringValue() {
        return String.valueOf(code);
    }

    public String getMessage() {
        return this.msg;
    }

    /**
     * Scans values() in order, so valueOf(10003) gives PARSE_NO_PERMISSION, while an unmatched
     * number such as 42 falls back to UNKNOWN (-1).
     */
    public static ErrorCode valueOf(int code) {
        for (ErrorCode ecc : ErrorCode.values()) {
            if (code == ecc.getValue()) {
                return ecc;
            }
        }
        return ErrorCode.UNKNOWN;
    }
}
