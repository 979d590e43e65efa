/*
 * Loads a business bundle on demand and returns its JavaScript source text through a callback.
 * getBricks reads the local BundleInfo and asks the update service for the latest version of that
 * bundle id. When the versions match it reads the local file through sendToJs; otherwise
 * loadBundleZip downloads and unzips a new zip and then reads that. readBundleContent wraps the
 * file read in an Observable on the io scheduler. Results reach the callback as a map with strJs,
 * code and msg keys: code 201 means success, 412 an unzip failure, 413 a read failure and 500 any
 * other error.
 */
package com.dortefen.rn.support.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.RNUpdateService;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.base.ReactApplicationContextWrapper;
import com.dortefen.rn.base.WubaReactContextBaseJavaModule;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.net.bean.RNUpdateBean;
import com.dortefen.rn.strategy.BundleFileManager;
import com.dortefen.rn.utils.RNFileReader;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 该类为了提供按需加载 bundle （积木块）能力接口。
 */
public class WBGetToyBricks extends WubaReactContextBaseJavaModule {
    /**
     * Holds the context wrapper that loadBundleZip passes to the download service and the bundle
     * file manager.
     */
    private Context mContext;
    private static final String TAG = "WBGetToyBricks";

    /**
     * These values fill the code field of the map sent to JS. 201 marks success, and each other
     * value identifies which failure path built the map.
     */
    private static final int RN_READ_ERROR = 413;// Native  文件读取错误
    private static final int RN_UNZIP_ERROR = 412;// Native  unzip 报错
    private static final int RN_UNZIP = 201;// Native  解析成功
    private static final int OTHER_ERROR = 500;// 其他错误


    public WBGetToyBricks(ReactApplicationContextWrapper reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * 系统提供的业务方按需加载 bundle 的能力接口。
     *
     * @param readableMap json 格式入参，当中 bundleid 表示 bundle id
     * @param callback    执行的结果回调
     */
    @ReactMethod
    public void getBricks(ReadableMap readableMap, final Callback callback) {
        // A null map ends the call without invoking the callback, so JS waiting on it gets no
        // reply.
        if (readableMap == null) {
            return;
        }
        // A missing bundleid key becomes the empty string, which is still passed to the local
        // lookup and the update request.
        String bundleid = readableMap.hasKey("bundleid") ? readableMap.getString("bundleid") : "";
        WubaRNLogger.d("getBricks_bundleid=" + bundleid);

        final String bundleIdCopy = bundleid;

        final BundleInfo bundleInfo = BundleFileManager.getInstance().readbuzBundleInfoByBundleID(bundleid);
        // Version "0" is sent when there is no local info or its file is missing, so any server
        // version other than 0 triggers a download. For example, local info with version "3" and
        // an existing file sends "3".
        final String bundleVer = (bundleInfo == null || !bundleInfo.isBundleFileExist()) ? "0" : bundleInfo.getVersion();

        // The version request's result is observed on an io thread, so onNext and onError run
        // there. The later download and read steps set their own schedulers.
        RNUpdateService.getInstance().requestSingleBundleUpdate(bundleIdCopy, bundleVer, WubaRNManager.getInstance().getCoreVersion()).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).subscribe(new Subscriber<RNUpdateBean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Any failure of the version request reports code 500 with an empty strJs.
                WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "getBricks onError", e);

                WritableMap writeMap = Arguments.createMap();
                writeMap.putString("strJs", "");
                writeMap.putInt("code", OTHER_ERROR);
                writeMap.putString("msg", "其他错误");
                callback.invoke(writeMap);
            }

            @Override
            public void onNext(RNUpdateBean rnUpdateBean) {
                WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "getBricks onNext");
                // The id is stored on the response because loadBundleZip later calls getBundleId()
                // on it to locate the downloaded zip to delete on failure.
                rnUpdateBean.setBundleId(bundleIdCopy);
                // The comparison is done on strings: local "5" matches server ver 5 through
                // String.valueOf, and the local file is read. A missing local file sent "0", so it
                // matches only if the server also reports 0. In that case sendToJs receives the
                // same bundleInfo, which may be null and then yields code 413.
                if (bundleVer.equals(String.valueOf(rnUpdateBean.getVer()))) {//本地即最新
                    sendToJs(bundleInfo, callback);
                } else {
                    loadBundleZip(rnUpdateBean, callback);
                }
            }
        });
    }

    /**
     * 加载 bundle zip 到本地
     *
     * @param rnUpdateBean rn 服务端响应对象
     * @param callback     执行回调
     */
    private void loadBundleZip(final RNUpdateBean rnUpdateBean, final Callback callback) {
        WubaRNLogger.d("loadBundleZip");
        WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "loadBundleZip");
        // Without a page trigger, a placeholder BeiDouBean labelled for this module is used;
        // otherwise the trigger's own bean is passed to the download.
        IWubaRNTrigger pageRnTrigger = getPageRNTrigger();
        BeiDouBean beiDouBean = null;
        if (pageRnTrigger == null) {
            beiDouBean = new BeiDouBean("WBGetToyBricks-unknown");
        } else {
            beiDouBean = pageRnTrigger.getBeiDouBean();
        }

        // The download and unzip run on io, and results are delivered on the main thread. false is
        // passed as the third argument.
        RNUpdateService.getInstance().downloadZipAndUpdate(mContext, rnUpdateBean, false, beiDouBean).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BundleInfo>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "loadBundleZip onError", e);

                WubaRNLogger.e(Log.getStackTraceString(e));
                try {
                    BundleFileManager bundleFileManager = WubaRNManager.getInstance().getBundleFileManager(mContext);
                    File tempZip = bundleFileManager.getDownloadBuzBundleZip(rnUpdateBean.getBundleId());
                    if (tempZip != null && tempZip.exists()) {
                        tempZip.delete();
                    }
                } catch (Exception e1) {
                    WubaRNLogger.e(e1);
                }

                WritableMap writeMap = Arguments.createMap();
                writeMap.putString("strJs", "");
                writeMap.putInt("code", RN_UNZIP_ERROR);
                writeMap.putString("msg", "该按需加载 bundle 在 Native unzip 报错");
                callback.invoke(writeMap);
            }

            @Override
            public void onNext(BundleInfo bundleInfo) {
                // A null BundleInfo from the download produces no callback at all.
                if (bundleInfo != null) {
                    sendToJs(bundleInfo, callback);
                }
            }
        });
    }

    /**
     * 从本地读取 bundle 并提供给 JS 解析
     *
     * @param bundleInfo 本地 info
     * @param callback   执行回调
     */
    private void sendToJs(final BundleInfo bundleInfo, final Callback callback) {
        WubaRNLogger.d("sendToJs");
        WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "sendToJs");
        // readBundleContent already applies subscribeOn(io) nearest the source, and in RxJava that
        // one wins. So the file read runs on io, the outer subscribeOn(main) does not move it, and
        // results are delivered on main.
        readBundleContent(bundleInfo).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "sendToJs onError", e);

                WritableMap writeMap = Arguments.createMap();
                writeMap.putString("strJs", "");
                writeMap.putInt("code", RN_READ_ERROR);
                writeMap.putString("msg", "该按需加载 bundle 在 Native 文件读取错误");
                callback.invoke(writeMap);
            }

            @Override
            public void onNext(String s) {
                WubaRNLogger.d(TAG, "sendToJs:" + Thread.currentThread().getName());
                WritableMap writeMap = Arguments.createMap();
                writeMap.putString("strJs", s);
                // An empty or null string from the reader is reported as a read error (413) even
                // though onNext was reached. Otherwise code is 201 and strJs carries the content.
                writeMap.putInt("code", TextUtils.isEmpty(s) ? RN_READ_ERROR : RN_UNZIP);
                writeMap.putString("msg", TextUtils.isEmpty(s) ? "该按需加载 bundle 在 Native 文件读取错误" : "该按需加载 bundle 在 Native 解析成功");

                WubaRNManager.getInstance().writeLog(WBGetToyBricks.class, "sendToJs onNext" ,s , TextUtils.isEmpty(s) ? RN_READ_ERROR : RN_UNZIP, TextUtils.isEmpty(s) ? "该按需加载 bundle 在 Native 文件读取错误" : "该按需加载 bundle 在 Native 解析成功");
                callback.invoke(writeMap);
            }
        });
    }

    /**
     * 读取 bundle，返回 js 字符串的 Observable
     *
     * @param bundleInfo 本地 info
     * @return js 字符串的 Observable，bundleInfo 为空时返回以错误结束的 Observable
     */
    private Observable<String> readBundleContent(final BundleInfo bundleInfo) {
        WubaRNLogger.d("readBundleContent");
        // A null bundleInfo yields an error Observable, which sendToJs turns into code 413.
        if (bundleInfo == null) {
            return Observable.error(new IllegalArgumentException("bundleInfo is null"));
        }
        RNFileReader reader = new RNFileReader();

        return Observable.just(reader)
                .map(new Func1<RNFileReader, String>() {
                    @Override
                    public String call(RNFileReader rnFileReader) {
                        WubaRNLogger.d(TAG, "readBundleContent:" + Thread.currentThread().getName());
                        // The file is looked up by bundle id through the BundleFileManager
                        // singleton inside map, so both the lookup and the read happen on the io
                        // thread.
                        return rnFileReader.readContent(BundleFileManager.getInstance().getBundleFileByID(bundleInfo.getBundleID()));
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
