/*
 * Lazily created singleton that builds endpoint URLs from a configurable base. It issues the
 * public-key request through OkHttpUtils and hands the reply to the caller's OkHttp callback.
 */
package com.dortefen.college.scanner.impl.http.ok;

import java.util.Map;

import okhttp3.Callback;

public final class ApiWrapperUtils {


    /**
     * The host comes from a JVM system property with a fixed default, and a slash is appended, so
     * the key endpoint is <base>/system/encrypt.
     */
    private final String baseUrl = System.getProperty("jiuyetong.scanner", "https://college.example") + "/";
    private final String encryptUrl = baseUrl + "system/encrypt";


    public static ApiWrapperUtils getApiWrapperUtils() {
        return ApiWrapperUtils.ApiWrapperUtilsInner.instance;
    }

    /**
     * Holder idiom: JVM class initialisation creates the instance once, on the first
     * getApiWrapperUtils call.
     */
    private static class ApiWrapperUtilsInner {
        /**
         * 单例实例
         */
        private static final ApiWrapperUtils instance = new ApiWrapperUtils();
    }

    private ApiWrapperUtils() {

    }

    /**
     * 获取加密公钥
     */
    public void getPublicKey(Callback callback,Map cookies) throws Exception{
        OkHttpUtils.get(encryptUrl,cookies,null,callback);
    }


}
