/*
 * Preloads one business bundle ahead of use. It reads the locally installed version and asks the
 * update service for that bundle's latest version. When the versions differ, it downloads and
 * installs the zip on an io thread. The optional callback gets exactly one success or failure, on
 * the main thread. If the download fails, the downloaded zip is deleted in the background and the
 * result is only logged.
 */
package com.dortefen.rn.preload;

import androidx.annotation.NonNull;

import com.dortefen.rn.RNUpdateService;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.bean.BeiDouBean;
import com.dortefen.rn.common.bean.BundleInfo;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.net.bean.RNUpdateBean;
import com.dortefen.rn.strategy.BundleFileManager;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class WubaRNPreload {

    private WubaRNPreload(){}

    public static void applyPreload(@NonNull final BeiDouBean beiDouBean, IWubaPreloadCallback callback) {
        BundleInfo bundleInfo = BundleFileManager.getInstance().readbuzBundleInfoByBundleID(beiDouBean.bundleId);
        // When no bundle file exists the local version is "0", so any server version other than
        // "0" triggers a download.
        final String currentVersion = (bundleInfo != null && bundleInfo.isBundleFileExist()) ? bundleInfo.getVersion() : "0";
        final IWubaPreloadCallback preloadCallback = callback;
        // The version request is both subscribed and observed on the main thread. A null callback
        // is allowed, and every callback use is guarded.
        RNUpdateService.getInstance()
                .requestSingleBundleUpdate(beiDouBean.bundleId, currentVersion, WubaRNManager.getInstance().getCoreVersion())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RNUpdateBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null != preloadCallback) {
                            preloadCallback.onPreloadFailed("Request getResources fail: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(RNUpdateBean updateBean) {
                        // The bundle id is copied onto the response because the download step and
                        // deleteTmpBundleZip later read it from updateBean.
                        updateBean.setBundleId(beiDouBean.bundleId);
                        String newVersion = String.valueOf(updateBean.getVer());
                        // The comparison is plain string equality, not ordering. Local "12"
                        // against server ver 12 gives "12" on both sides and reports success
                        // without a download. Any difference, newer or older, starts a download.
                        if (!currentVersion.equals(newVersion)) {
                            downloadBundleZipAndUpdate(updateBean, beiDouBean, preloadCallback);
                        } else {
                            if (null != preloadCallback) {
                                preloadCallback.onPreloadSuccess();
                            }
                        }
                    }
                });
    }

    private static void downloadBundleZipAndUpdate(@NonNull final RNUpdateBean updateBean, BeiDouBean beiDouBean, final IWubaPreloadCallback callback) {
        String newVersion = String.valueOf(updateBean.getVer());
        //起线程下载，更新
        RNUpdateService.getInstance()
                .downloadZipAndUpdate(WubaRNManager.getInstance().getAppContext(), updateBean, false, beiDouBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BundleInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (null != callback) {
                            callback.onPreloadFailed("Download bundle zip fail: " + e.getMessage());
                        }
                        // The zip cleanup runs only on the error path, after the failure callback.
                        deleteTmpBundleZip(updateBean.getBundleId());
                    }

                    @Override
                    public void onNext(BundleInfo bundleInfo) {
                        if (null != callback) {
                            callback.onPreloadSuccess();
                        }
                    }
                });
    }

    /**
     * The deletion runs on an io thread. Its boolean result, and any error, is only written to the
     * log.
     */
    private static void deleteTmpBundleZip(@NonNull final String bundleId) {
        Observable<Boolean> observable = BundleFileManager.getInstance().deleteBundleZip(bundleId);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        WubaRNLogger.e(e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        WubaRNLogger.i("WubaRNPreload deleteTmpBundleZip isSuccessful = " + aBoolean);
                    }
                });
    }

}
