package com.dortefen.loginsdk.thirdapi.qqauth;

/**
 * The app's QQ authorization, injected through LoginConfig.injectQQAuth.
 */
public interface IQQAuth {
    String getAppId();

    void getAuthInfo(IQQAuthCallback callback);

    boolean isQQInstalled();
}
