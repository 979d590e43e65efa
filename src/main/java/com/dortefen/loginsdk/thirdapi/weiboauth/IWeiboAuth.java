package com.dortefen.loginsdk.thirdapi.weiboauth;

/**
 * The app's Weibo authorization, injected through LoginConfig.injectWeiboAuth.
 */
public interface IWeiboAuth {

    interface IWeiboAuthCalback {
        /**
         * resultCode 0 authorized, 1 cancelled, 2 failed, 3 not initialized.
         */
        void onWeiBoAuthFinished(int resultCode, String msg, WeiboAuthInfoBean info);
    }

    String getAppId();

    boolean isWeiboInstalled();

    void authorize(IWeiboAuthCalback callback);
}
