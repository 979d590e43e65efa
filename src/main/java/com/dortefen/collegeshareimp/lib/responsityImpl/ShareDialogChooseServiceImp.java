/*
 * Turns each share request into a Bundle and shows it through one ShareDialogFragment, so the user
 * goes through a choosing step before sharing. Every share method writes string keys plus an
 * integer TYPE (1 text, 2 image, 3 url, 4 applet), then sets the listener and the arguments and
 * shows the fragment, in that order. The constructor creates the fragment and every call reuses
 * it, so each call replaces the previous call's listener and arguments. Results delivered to an
 * activity are passed on to ShareProxy, and recycle destroys the fragment and then releases
 * ShareProxy.
 */
package com.dortefen.collegeshareimp.lib.responsityImpl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareapi.services.IShareService;
import com.dortefen.collegeshareimp.kit.fragments.ShareDialogFragment;
import com.dortefen.collegeshareimp.kit.utils.ShareProxy;
import com.dortefen.mobile.annotation.Route;

/**
 * desc   : 执行分享基本页面弹出弹窗，有选择的过程
 */
@Route(path = "/college/shareService")
public class ShareDialogChooseServiceImp implements IShareService {

    /**
     * One fragment for the service's whole life; the constructor assigns it and nothing in this
     * class sets it back to null.
     */
    private ShareDialogFragment shareDialogFragment;

    public ShareDialogChooseServiceImp(){
        shareDialogFragment = new ShareDialogFragment();
    }

    @Override
    public void init() {

    }

    @Override
    public void shareText(AppCompatActivity activity, @NonNull String content, IShareListener iShareListener) {
        Bundle bundle = new Bundle();
        //分享文本
        bundle.putInt("TYPE", 1);
        // Text content goes under the TITLE key, the same key shareUrl and shareApplets use for a
        // real title, so the fragment has to read TYPE first to tell the two apart.
        bundle.putString("TITLE", content);

        shareDialogFragment.setShareListener(iShareListener);
        // The Bundle built by this call replaces whatever an earlier call set on the shared
        // fragment.
        shareDialogFragment.setArguments(bundle);
        shareDialogFragment.show(activity.getSupportFragmentManager());
    }

    @Override
    public void shareImage(AppCompatActivity activity, @NonNull String imgUrl, IShareListener iShareListener) {
        Bundle bundle = new Bundle();
        //分享图片
        bundle.putInt("TYPE", 2);
        bundle.putString("IMAGE_URL", imgUrl);

        shareDialogFragment.setShareListener(iShareListener);
        shareDialogFragment.setArguments(bundle);
        shareDialogFragment.show(activity.getSupportFragmentManager());
    }

    @Override
    public void shareUrl(AppCompatActivity activity, String title, String description, String bigImg, String thumb, String link, IShareListener iShareListener) {
        Bundle bundle = new Bundle();
        //分享url
        bundle.putInt("TYPE", 3);
        bundle.putString("TITLE", title);
        bundle.putString("DESC", description);
        bundle.putString("IMAGE_URL", bigImg);
        // A null or empty thumb is stored as "", so the bundle never holds null for IMAGE_THUMB;
        // for example, thumb = null gives "".
        bundle.putString("IMAGE_THUMB", TextUtils.isEmpty(thumb)?"":thumb);
        bundle.putString("URL", link);
        shareDialogFragment.setShareListener(iShareListener);
        shareDialogFragment.setArguments(bundle);
        shareDialogFragment.show(activity.getSupportFragmentManager());
    }

    @Override
    public void shareApplets(AppCompatActivity activity, String title, String description, String link, String bigImg, String thumb, String appId, String path, IShareListener iShareListener) {
        Bundle bundle = new Bundle();
        //分享小程序
        bundle.putInt("TYPE", 4);
        bundle.putString("TITLE", title);
        bundle.putString("DESC", description);
        bundle.putString("URL", link);
        bundle.putString("IMAGE_URL", bigImg);
        // The same rule as in shareUrl: a null or empty thumb becomes "".
        bundle.putString("IMAGE_THUMB", TextUtils.isEmpty(thumb)?"":thumb);
        bundle.putString("APP_ID", appId);
        bundle.putString("PATH", path);
        shareDialogFragment.setShareListener(iShareListener);
        shareDialogFragment.setArguments(bundle);
        shareDialogFragment.show(activity.getSupportFragmentManager());
    }

    @Override
    public void handleResult(Intent intent) {
        // Only forwards to ShareProxy; the fragment takes no part in handling results.
        ShareProxy.handleResult(intent);
    }

    @Override
    public void recycle() {
        // onDestroy is called directly on the fragment before ShareProxy is released.
        if (null != shareDialogFragment){
            shareDialogFragment.onDestroy();
        }
        ShareProxy.recycle();
    }
}
