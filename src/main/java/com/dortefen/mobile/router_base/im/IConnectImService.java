package com.dortefen.mobile.router_base.im;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

/**
 * <p>
 * Description: 连接IM 服务层
 */
public interface IConnectImService extends IProvider {

    /**
     * 连接到 IM
     *
     * @param callBack 连接结果回调
     */
    void onConnectToIm(IConnectCallBack callBack , String uid, String token);

    /**
     * 重置IM 用户
     */
    void onShouldResetImUser();

    void onLoginSplashStart();
}
