/*
 * None of these helpers keeps state. The URL helpers work on plain strings or android.net.Uri, and
 * buildWith reads only the path, identifier, platform and data keys of the page's map.
 * getUrlParameter produces a form body by keeping the URL's existing query and appending encoded
 * extra pairs.
 */
package com.valmevio.weblib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * weblib 通用工具：窗口、地址参数、网络，以及把页面请求转成 RequestProviderBean
 */
public class utils {

    public static void fullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setScreenOrientationHorizontal(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void clearScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 取地址里某个查询参数，没有时为 null
     */
    public static String parseUrlParams(String url, String key) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // Opaque URIs such as mailto:x make getQueryParameter throw, and that case reads as no
            // parameter. For a repeated key, only the first value is returned, already decoded.
            return Uri.parse(url).getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * 去掉查询串后的地址
     */
    public static String getRealUrl(String url) {
        // Cuts at the first '?', so a fragment after the query is dropped as well: "a/b?x=1#t"
        // gives "a/b".
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * POST 的表单：地址原有的查询参数，加上用户名、客户端类型和登录数据
     */
    public static String getUrlParameter(String url, String misUser, String appSign, String loginUrl) {
        StringBuilder builder = new StringBuilder();
        int index = url.indexOf('?');
        // The old query is copied only when '?' is present and is not the last character, so "p?"
        // adds nothing. The copied text is kept as it is, without re-encoding.
        if (index >= 0 && index < url.length() - 1) {
            builder.append(url.substring(index + 1));
        }
        appendParam(builder, "mis_user", misUser);
        appendParam(builder, "appSign", appSign);
        appendParam(builder, "loginUrl", loginUrl);
        return builder.toString();
    }

    /**
     * Skips empty values and puts '&' only between pairs: query "a=1" plus misUser "tom" gives
     * "a=1&mis_user=tom".
     */
    private static void appendParam(StringBuilder builder, String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('&');
        }
        try {
            // Only the value is URL-encoded (a space becomes '+', '&' becomes %26); the keys are
            // fixed ASCII.
            builder.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            builder.append(key).append('=').append(value);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * 页面请求（path=college://service/method、identifier、data、platform）转成路由服务的请求
     */
    public static RequestProviderBean buildWith(HashMap<String, Object> data) {
        RequestProviderBean bean = new RequestProviderBean();
        String path = (String) data.get("path");
        if (!TextUtils.isEmpty(path)) {
            Uri uri = Uri.parse(path);
            bean.service = uri.getHost();
            String method = uri.getPath();
            bean.method = (method != null && method.startsWith("/")) ? method.substring(1) : method;
        }
        // identifier, like path, must be a String when present, or the cast throws
        // ClassCastException.
        bean.callId = (String) data.get("identifier");
        Object platform = data.get("platform");
        if (platform != null) {
            bean.platform = platform.toString();
        }
        Object params = data.get("data");
        // A value that is already a JsonElement is used as it is. Anything else is parsed from its
        // toString, so the text {"a":1} becomes a JsonObject.
        if (params instanceof JsonElement) {
            bean.params = (JsonElement) params;
        } else if (params != null && !TextUtils.isEmpty(params.toString())) {
            try {
                bean.params = JsonParser.parseString(params.toString());
            } catch (JsonParseException e) {
                // Text that Gson cannot parse is kept as a JSON string instead of failing the
                // request. A null or empty value leaves params unset.
                bean.params = new JsonPrimitive(params.toString());
            }
        }
        return bean;
    }
}
