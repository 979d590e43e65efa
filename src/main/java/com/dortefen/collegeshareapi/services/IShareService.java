package com.dortefen.collegeshareapi.services;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.mobile.middle.mis.base.route.IProvider;

/**
 * A way to share text, an image, a web page or a mini program; the outcome goes to the listener.
 * The router provides it (e.g. /college/shareService).
 */
public interface IShareService extends IProvider {

    void shareText(AppCompatActivity activity, String content, IShareListener iShareListener);

    void shareImage(AppCompatActivity activity, String imgUrl, IShareListener iShareListener);

    void shareUrl(AppCompatActivity activity, String title, String description, String bigImg, String thumb, String link, IShareListener iShareListener);

    void shareApplets(AppCompatActivity activity, String title, String description, String link, String bigImg, String thumb, String appId, String path, IShareListener iShareListener);

    /**
     * Hands WeChat's answer (the intent its entry activity got) to the share in progress.
     */
    void handleResult(Intent intent);

    void recycle();
}
