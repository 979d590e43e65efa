/*
 * Shares without any chooser: each method packs its arguments into a ShareBean and hands it to the
 * matching ShareProxy method, always passing the fixed platForm value. Text and image shares build
 * beans with the literal type codes 1 and 2, while url and applet shares use ShareBean's
 * constants. handleResult and recycle only forward to ShareProxy.
 */
package com.dortefen.collegeshareimp.lib.responsityImpl;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareapi.services.IShareService;
import com.dortefen.collegeshareimp.kit.utils.ShareProxy;
import com.dortefen.collegeshareimp.lib.model.ShareBean;

/**
 * desc   : 执行直接分享，没有选择的过程
 */
public class ShareDirectServiceImpl implements IShareService {

    /**
     * Platform code passed unchanged to every ShareProxy call. Only the constructor sets it, to
     * ShareBean.TYPE_URL (a chat session).
     */
    private int platForm;

    public ShareDirectServiceImpl(){
        platForm = ShareBean.TYPE_URL;
    }

    @Override
    public void init() {

    }

    @Override
    public void shareText(AppCompatActivity activity, String content, IShareListener iShareListener) {
        // Judging by the field order in shareUrl (type, title, description, big image, thumb,
        // link), the content fills the title, description and both image fields, and the link is
        // empty.
        ShareBean shareBean = new ShareBean(1,content,content,content,content,"");
        ShareProxy.shareText(activity,platForm,shareBean,iShareListener);
    }

    @Override
    public void shareImage(AppCompatActivity activity, String imgUrl, IShareListener iShareListener) {
        // Fixed title "image" and fixed description; imgUrl serves as both the big image and the
        // thumb.
        ShareBean shareBean = new ShareBean(2,"image","分享图片",imgUrl,imgUrl,"");
        ShareProxy.shareImage(activity,platForm,shareBean,iShareListener);
    }

    @Override
    public void shareUrl(AppCompatActivity activity, String title, String description, String bigImg, String thumb, String link, IShareListener iShareListener) {
        ShareBean shareBean = new ShareBean(ShareBean.TYPE_URL,title,description,bigImg,thumb,link);
        ShareProxy.shareUrl(activity,platForm,shareBean,iShareListener);
    }

    @Override
    public void shareApplets(AppCompatActivity activity, String title, String description, String link, String bigImg, String thumb, String appId, String path, IShareListener iShareListener) {
        // The bean takes bigImg and thumb before link, while this method receives link before
        // bigImg, so the arguments are reordered here.
        ShareBean shareBean = new ShareBean(ShareBean.TYPE_APPLETS,title,description,bigImg,thumb,link,appId,path);
        ShareProxy.shareApplets(activity,platForm,shareBean,iShareListener);
    }

    @Override
    public void handleResult(Intent intent) {
        ShareProxy.handleResult(intent);
    }

    @Override
    public void recycle() {
        // There is no fragment here, so only ShareProxy is released.
        ShareProxy.recycle();
    }
}
