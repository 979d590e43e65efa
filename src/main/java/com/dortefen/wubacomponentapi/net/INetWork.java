/*
 * Contract for a network layer that the host supplies: plain requests, file downloads, and uploads
 * of a file or a byte array under a form field name. Each comes as a blocking call that returns
 * the result and as an asynchronous one that returns an RxJava Observable emitting it.
 */
package com.dortefen.wubacomponentapi.net;

import java.io.File;
import java.util.Map;

import rx.Observable;

/**
 * 网络请求接口，由接入方实现后交给使用方（如 ActionLogSDK.Config.setNetWork）
 */
public interface INetWork {

    /**
     * Selects the HTTP verb for requests and downloads; the upload methods take no method.
     */
    enum Method {
        GET, POST
    }

    /**
     * The Sync variants return the result directly, so they block the caller until it is ready,
     * while the Async variants hand it out through the Observable.
     */
    Observable<String> httpAsync(String url, Method method, Map<String, String> header,
            Map<String, String> postParams);

    String httpSync(String url, Method method, Map<String, String> header,
            Map<String, String> postParams);

    Observable<File> downFileAsync(String downloadUrl, Method method, String savePath,
            Map<String, String> header, Map<String, String> postParams);

    File downFileSync(String downloadUrl, Method method, String savePath,
            Map<String, String> header, Map<String, String> postParams);

    Observable<String> uploadFileAsync(String uploadUrl, Map<String, String> header,
            Map<String, String> postParams, String formName, String fileName, File file);

    String uploadFileSync(String uploadUrl, Map<String, String> header,
            Map<String, String> postParams, String formName, String fileName, File file);

    Observable<String> uploadBytesAsync(String uploadUrl, Map<String, String> header,
            Map<String, String> postParams, String formName, String fileName, byte[] bytes);

    String uploadBytesSync(String uploadUrl, Map<String, String> header,
            Map<String, String> postParams, String formName, String fileName, byte[] bytes);
}
