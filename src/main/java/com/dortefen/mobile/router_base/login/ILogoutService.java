package com.dortefen.mobile.router_base.login;

import android.content.Context;

import com.dortefen.mobile.middle.mis.base.route.IProvider;

/**
 * <p>
 * Description: 退出处理类
 */
public interface ILogoutService extends IProvider {

    /**
     * 退出
     */
    void logout(Context context);
}
