/*
 * Runs the module's HTTP calls: file downloads, single-bundle update queries, fire-and-forget
 * collection posts, and URL prefetches that return a map. The download and update calls first look
 * for a net handler in the WubaRNManager config and hand the whole call to it when one is set.
 * Otherwise each call builds an RxRequest and runs it through RxDataManager's HTTP engine. Update,
 * collect and prefetch subscribe on the io scheduler; the download observable is returned without
 * a scheduler. The only state is the shared timeout constant.
 */
package com.dortefen.rn.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.parser.RxFileDownloadParser;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.net.bean.BeiDouCollectRequest;
import com.dortefen.rn.net.bean.RNUpdateBean;
import com.dortefen.rn.strategy.PrefetchBean;
import com.dortefen.rx.RxDataManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

/**
 * 网络相关的操作类
 */
public final class WubaRNNetCenter {

    /**
     * Timeout in milliseconds, applied to the download, update and prefetch requests.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * 下载文件
     *
     * @param url      url
     * @param destFile 文件存储路径
     */
    public static Observable<File> downloadFile(String url, final File destFile) {
        // 记录外部调用日志
        WubaRNManager.getInstance().writeLog(WubaRNNetCenter.class, "start download file: url=", url,
                ", destFile=", destFile == null ? "null" : destFile.getAbsolutePath());

        // A configured handler takes over the download entirely, so the url check and file
        // preparation below are skipped and an empty url reaches the handler unchanged.
        if (WubaRNManager.getInstance().getWubaRNConfig() != null &&
                WubaRNManager.getInstance().getWubaRNConfig().getWubaRNNetHandler() != null) {
            return WubaRNManager.getInstance().getWubaRNConfig().getWubaRNNetHandler().downloadFile(url, destFile);
        }

        // An empty or null url gives an observable that completes without emitting a file and
        // without an error.
        if (TextUtils.isEmpty(url)) {
            return Observable.empty();
        }

        // destFile must be non-null from here on, because the earlier null check only affects the
        // log text.
        destFile.deleteOnExit();
        try {
            // The empty file is created only when mkdirs actually made the parent directories. If
            // those directories already existed, no file is created here. If creation fails after
            // mkdirs, the method returns null instead of an observable.
            if (!destFile.exists()) {
                if (destFile.getParentFile().mkdirs()) {
                    if (!destFile.createNewFile()) {
                        return null;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException is only printed, and the download request below is still built and
            // returned.
            e.printStackTrace();
        }

        // Only the parent directory of destFile is handed to the request as the download location.
        RxRequest<File> rxRequest = new RxRequest<File>()
                .setUrl(url)
                .setDownloadDir(destFile.getParentFile().getAbsolutePath())
                .setMethod(Request.Method.GET)
                .setTimeout(TIMEOUT_MS)
                .setParser(new RxFileDownloadParser());

        return RxDataManager
                .getHttpEngine()
                .exec(rxRequest);
    }

    /**
     * 单个bundle更新接口请求，成功后返回RNUpdateBean实体
     */
    public static Observable<RNUpdateBean> requestSingleBundleUpdate(String bundleid, String ver, String commver, String appversion) {
        // 记录外部调用日志
        if (WubaRNManager.getInstance().getWubaRNConfig() != null &&
                WubaRNManager.getInstance().getWubaRNConfig().getWubaRNNetHandler() != null) {
            WubaRNManager.getInstance().writeLog(WubaRNNetCenter.class, "request single bundle update by WubaRNNetHandler");
            return WubaRNManager.getInstance().getWubaRNConfig().getWubaRNNetHandler().requestSingleBundleUpdate(bundleid, ver, commver, appversion);
        }

        // The request carries the four inputs plus appshort, and os for some host states, with one
        // retry.
        RNUpdateBean.Request request = RNUpdateBean.Request.buildRequest(bundleid, ver, commver, appversion);
        RxRequest<RNUpdateBean> rxRequest = request.createRxRequest();
        rxRequest.setTimeout(TIMEOUT_MS);
        rxRequest.addParam("appversion", appversion);

        // The query string in this log is assembled by hand for logging only, so it leaves out
        // appshort and os.
        WubaRNManager.getInstance().writeLog(WubaRNNetCenter.class
                , "start request single bundle update: url=", rxRequest.getUrl()
                , "?commver=", commver
                , "&ver=", ver
                , "&bundleid=", bundleid
                , "&appversion=", appversion);

        return RxDataManager
                .getHttpEngine()
                .exec(rxRequest)
                .subscribeOn(Schedulers.io());
    }

    /**
     * 北斗收集请求实现（并不关注响应）
     */
    public static void beidouCollectRequest(final BeiDouCollectRequest requestParams) {
        // Common headers are fetched for a fixed page URL and then copied onto the post one key at
        // a time; a null or empty map adds nothing.
        Map<String, String> commonHeaders = WubaRNManager.getInstance().getCommonHeaders("http://m.portal.example");

        // The host comes from the jiuyetong.rn.collect system property, falling back to the
        // default, and the whole request object is sent as JSON in the content form field.
        RxRequest<String> rxRequest = new RxRequest<String>()
                .setUrl(System.getProperty("jiuyetong.rn.collect", "https://collector.portal.example") + "/collect/rn")
                .addParam("content", new Gson().toJson(requestParams))
                .setParser(new CommonParser<>(String.class))
                .setMethod(Request.Method.POST);

        if (commonHeaders != null && !commonHeaders.isEmpty()) {
            Set<String> keySet = commonHeaders.keySet();
            for (String key : keySet) {
                rxRequest.addHeader(key, commonHeaders.get(key));
            }
        }

        // The call subscribes here with an empty success action and an error action that does
        // nothing, so failures are swallowed and the caller gets nothing back.
        RxDataManager.getHttpEngine()
                .exec(rxRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * 根据Url请求，并返回Map
     */
    public static Observable<Map<String, Object>> requestUrl(String url,
                                                             int method, PrefetchBean prefetchBean) {
        // The raw CommonParser has Gson read the body into a Map, so numeric values come back as
        // Double under Gson's default handling.
        RxRequest<Map<String, Object>> rxRequest = new RxRequest<Map<String, Object>>()
                .setUrl(url)
                .setTimeout(TIMEOUT_MS)
                .setParser(new CommonParser(Map.class))
                .setMethod(method);

        // prefetchBean must be non-null; its params and headers are optional and are skipped when
        // null or empty.
        Map<String, String> mParams = prefetchBean.getParams();
        if (mParams != null && !mParams.isEmpty()) {
            rxRequest.addParamMap(mParams);
        }
        Map<String, String> mHeaders = prefetchBean.getHeaders();
        if (mHeaders != null && !mHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                rxRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return RxDataManager
                .getHttpEngine()
                .exec(rxRequest)
                .subscribeOn(Schedulers.io());
    }
}
