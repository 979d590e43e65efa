/*
 * Holds two login values, PPU and COOKIE, in static memory only. setPpu parses a cookie string
 * into them, and the getters return whatever the last call left.
 */
package com.telnetor.sdk.net.okhttp;

import android.text.TextUtils;

/**
 * 提供保存用户信息的功能
 * PPU及非PPU信息，暂时没有做持久化
 */

public class CookieUtils {
    private static String PPU;
    private static String COOKIE;

    public static void setPpu(String str) {
        // Only strings that start with "PPU=" or contain the second cookie name are parsed;
        // anything else, null and empty included, is stored raw as PPU.
        if (!TextUtils.isEmpty(str) && (str.startsWith("PPU=") || str.contains("www58com="))) {
            // 支持 PPU=xxx 以及 PPU="xxx"; www58com="yyy" 两种格式
            String[] cookies;
            // Splitting on a closing quote plus semicolon keeps quoted values whole. For example,
            // PPU="abc";x splits into PPU="abc and x, which gives PPU abc.
            if (str.contains("\";")) {
                cookies = str.split("\";");
            } else {
                cookies = str.split(";");
            }

            for (int i = 0; i < cookies.length; i++) {
                String tempCookie = cookies[i].trim();
                if (tempCookie.startsWith("PPU=\"")) {
                    PPU = tempCookie.substring(5);
                } else if (tempCookie.startsWith("PPU=")) {
                    PPU = tempCookie.substring(4);
                } else if (tempCookie.startsWith("www58com=\"")) {
                    COOKIE = tempCookie.substring(10);
                } else if (tempCookie.startsWith("www58com=")) {
                    COOKIE = tempCookie.substring(9);
                } else {
                    // Pieces without a known prefix fill by position: index 0 becomes PPU and
                    // index 1 becomes COOKIE (x in the example above), while later pieces are
                    // dropped.
                    if (i == 0) {
                        PPU = tempCookie;
                    } else if (i == 1) {
                        COOKIE = tempCookie;
                    }
                }
            }
        } else {
            PPU = str;
        }
    }

    public static String getPpu() {
        return PPU;
    }

    public static String getCookie() {
        return COOKIE;
    }
}
