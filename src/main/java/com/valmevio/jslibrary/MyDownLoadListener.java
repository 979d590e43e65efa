/*
 * Hands a page's download to whatever app handles a VIEW intent for its URL, instead of
 * downloading inside the app; only the URL is used.
 */
package com.valmevio.jslibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * @Description: 页面里的下载交给系统（浏览器/下载器）处理
 */
public class MyDownLoadListener implements DownloadListener {

    private final Activity activity;

    public MyDownLoadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            // When no activity can open the URL, the error is only logged and the page is not
            // told.
            e.printStackTrace();
        }
    }
}
