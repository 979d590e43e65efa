package com.dortefen.loginsdk.thirdapi.wxauth;

/**
 * The app's WeChat authorization, injected through LoginConfig.injectWxAuth.
 */
public interface IWXAuth {

    interface Callback {
        /**
         * resultCode 0 authorized (authCode set), 1 cancelled, 2 failed, 4 WeChat not installed.
         */
        void onResult(int resultCode, String authCode, String state);
    }

    void auth(String state, Callback callback);

    boolean checkInsert();

    String getOpenId();

    boolean openWXApp();
}
