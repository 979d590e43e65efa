/*
 * Implements the framework's network hooks on the shared HTTP engine. downloadFile prepares the
 * target's directory and downloads the URL into it, and requestSingleBundleUpdate asks a
 * hot-update endpoint about one bundle and parses the reply into an update bean. Both use the
 * common request timeout.
 */
package com.valmevio.collegernimpl.kit.config;

import android.text.TextUtils;

import com.dortefen.commoncode.network.Request;
import com.dortefen.commoncode.network.rx.RxRequest;
import com.dortefen.commoncode.network.rx.parser.RxFileDownloadParser;
import com.dortefen.rn.config.IWubaRNNetHandler;
import com.dortefen.rn.net.CommonParser;
import com.dortefen.rn.net.bean.RNUpdateBean;
import com.dortefen.rx.RxDataManager;

import java.io.File;
import java.io.IOException;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RNNetHandler implements IWubaRNNetHandler {
    @Override
    public Observable<File> downloadFile(String downLoadUrl, File destFile) {
        // An empty or null URL yields an observable that completes without emitting, so no request
        // is made.
        if (TextUtils.isEmpty(downLoadUrl)) {
            return Observable.empty();
        }
        destFile.deleteOnExit();
        try {
            // Directories and the empty file are created only when the target is absent; an
            // IOException here is printed and the download still goes ahead.
            if (!destFile.exists()) {
                if (destFile.getParentFile().mkdirs() && !destFile.createNewFile()) {
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The parser writes into destFile's parent directory.
        RxRequest<File> request = new RxRequest<File>()
                .setUrl(downLoadUrl)
                .setDownloadDir(destFile.getParentFile().getAbsolutePath())
                .setMethod(Request.Method.GET)
                .setTimeout(RNConfigConstant.TIMEOUT_MS)
                .setParser(new RxFileDownloadParser());
        return RxDataManager.getHttpEngine().exec(request);
    }

    @Override
    public Observable<RNUpdateBean> requestSingleBundleUpdate(String bundleId, String version, String commonVersion, String rnVer) {
        String url = "https://api.example/hotupdate/getresource?";

        // The four arguments are sent as the bundleid, ver, commver and appversion parameters of a
        // GET, and the reply is parsed into RNUpdateBean.
        RxRequest<RNUpdateBean> request = new RxRequest<RNUpdateBean>()
                .setUrl(url)
                .addParam("bundleid", bundleId)
                .addParam("ver", version)
                .addParam("commver", commonVersion)
                .addParam("appversion", rnVer)
                .setParser(new CommonParser<RNUpdateBean>(RNUpdateBean.class))
                .setMethod(Request.Method.GET);
        request.setTimeout(RNConfigConstant.TIMEOUT_MS);
        // Unlike downloadFile, this subscribes on the io scheduler, so the request runs off the
        // caller's thread.
        return RxDataManager.getHttpEngine().exec(request)
                .subscribeOn(Schedulers.io());
    }
}
