package com.dortefen.loginsdk.utils;

import android.text.TextUtils;

/**
 * Small text helpers.
 */
public class TextChecker {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isValid(String s) {
        return !isBlank(s) && !"null".equalsIgnoreCase(s.trim());
    }

    /**
     * Message for a third-party result code: 0 done, 1 cancelled, 2 failed, 3 not supported, 4 app
     * missing.
     */
    public static String getErrMsg(int resultCode) {
        switch (resultCode) {
            case 0:
                return "成功";
            case 1:
                return "用户取消";
            case 2:
                return "认证失败";
            case 3:
                return "暂不支持";
            case 4:
                return "应用未安装";
            default:
                return "未知错误";
        }
    }

    /**
     * Inserts the separator before each given position: ("13800138000", " ", 3, 7) gives
     * "138 0013 8000". Positions past the end are skipped.
     */
    public static String insertSeparator(String text, String separator, int... positions) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text);
        for (int i = positions.length - 1; i >= 0; i--) {
            if (positions[i] > 0 && positions[i] < text.length()) {
                builder.insert(positions[i], separator);
            }
        }
        return builder.toString();
    }

    /**
     * Masks the middle four digits of an 11-digit number: 138****8000; other text is kept.
     */
    public static String maskPhone(String phone) {
        if (phone == null || phone.length() != 11 || phone.contains("*")) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
