/*
 * Contract for one share platform. It has four send methods for text, link, image and mini program
 * content, each taking a platform code, the bean and a listener. It also covers handling the
 * result Intent the platform returns, releasing resources, checking the app is installed, and the
 * message shown when that check fails.
 */
package com.dortefen.collegeshareimp.kit.share;

import android.content.Context;
import android.content.Intent;

import com.dortefen.collegeshareapi.interfaces.IShareListener;
import com.dortefen.collegeshareimp.lib.model.ShareBean;

public interface ShareInstance {

    /**
     * 分享文本
     */
    void shareText(int platform, Context context, ShareBean shareBean, IShareListener shareListener);

    /**
     * 分享链接
     */
    void shareUrl(int platform, ShareBean shareBean, Context context, IShareListener shareListener);

    /**
     * 分享图片
     */
    void shareImage(int platform, Context context, ShareBean shareBean, IShareListener shareListener);

    /**
     * 分享小程序
     */
    void shareApplets(int platForm, Context context, ShareBean shareBean, IShareListener shareListener);


    /**
     * 处理返回结果
     */
    void handleResult(Intent intent);

    /**
     * 回收资源
     */
    void recycle();

    /**
     * 是否安装
     */
    boolean isInstall(Context context);

    /**
     * 未安装时的提示文本
     */
    String getMsg();

}
