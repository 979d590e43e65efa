/*
 * Static helpers for building an OkHttp request: appending query parameters to a URL, copying
 * string-valued headers onto an OkHttp builder, and choosing a body encoding by type number.
 */
package com.telnetor.sdk.net;

import com.telnetor.sdk.net.okhttp.BodyBuilder;

import java.util.List;

import okhttp3.RequestBody;

/**
 * BuilderTools工具类
 */
public class BuilderTools {

    /**
     * 构建URL
     */
    public static String buildUrl(String url, List<RequestParams> urlParams) {
        // Keys and values are appended as they are, with no encoding here. For example, base "/p"
        // with a=1 and b=2 becomes "/p?a=1&b=2". Null or empty parameters leave the URL unchanged.
        StringBuilder builder = new StringBuilder(url);
        if (urlParams != null && urlParams.size() > 0) {
            builder.append("?");

            for (RequestParams entity : urlParams) {
                builder.append(entity.mKey);
                builder.append("=");
                builder.append(entity.mValue);
                builder.append("&");
            }
            // Removes the trailing "&" left by the last parameter.
            int index = builder.lastIndexOf("&");
            if (index == builder.length() - 1) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        return builder.toString();
    }

    /**
     * 构建Header
     */
    public static void buildHeader(okhttp3.Request.Builder okBuilder, ParamsArrayList headers) {
        if (headers != null && headers.size() > 0) {
            for (RequestParams entity : headers) {
                // Headers whose value is not a String are skipped.
                if (entity.mValue instanceof String) {
                    okBuilder.addHeader(entity.mKey, (String) entity.mValue);
                }
            }
        }
    }

    /**
     * 构建请求体
     */
    public static RequestBody buildBody(int bodyType, ParamsArrayList bodyParams) {
        RequestBody body = null;
        // Type 1 gives a multipart form body, type 2 gives a form-encoded body, and any other
        // value gives null. A null body suits GET, but OkHttp rejects methods such as POST without
        // a body.
        switch (bodyType) {
            case 1:
                body = BodyBuilder.getMultipartFormBody(bodyParams);
                break;
            case 2:
                body = BodyBuilder.getFormEncodingBody(bodyParams);
                break;
            default:
                break;
        }
        return body;

    }

}
