package com.dortefen.rn.config;

import com.dortefen.rn.net.bean.RNUpdateBean;

import java.io.File;

import rx.Observable;

/**
 * Lets the app make the SDK's network calls (bundle download and update check) itself.
 */
public interface IWubaRNNetHandler {
    Observable<File> downloadFile(String url, File destFile);

    Observable<RNUpdateBean> requestSingleBundleUpdate(String bundleId, String version, String commonVersion, String appVersion);
}
