package com.dortefen.loginsdk.utils;

import android.text.TextUtils;

/**
 * Url helpers for the passport addresses.
 */
public class UrlHelper {

    /**
     * Joins with exactly one "/" between: ("a/", "/b") and ("a", "b") both give "a/b".
     */
    public static String appendPath(String base, String path) {
        if (TextUtils.isEmpty(base)) {
            return path;
        }
        if (TextUtils.isEmpty(path)) {
            return base;
        }
        boolean baseSlash = base.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        if (baseSlash && pathSlash) {
            return base + path.substring(1);
        }
        if (!baseSlash && !pathSlash) {
            return base + "/" + path;
        }
        return base + path;
    }

    /**
     * The base address with a trailing "/".
     */
    public static String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Makes protocol-relative image urls ("//host/a.png") absolute with https.
     */
    public static String convertUrl(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }
}
