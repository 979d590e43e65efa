package com.dortefen.college.collegeloginapi.interfaces;

import androidx.annotation.Keep;

@Keep
public interface ILoginCallBack {
    /**
     * 登录完成
     * @param isSuccess   是否登录成功
     * @param exception   异常信息
     */
    void onLoginFinish(boolean isSuccess, String exception);

    /**
     * 登录成功回调
     *
     * @param ppu          登录成功的用户信息
     * @param source       登录功能的source   部分业务登录结果依赖source
     */
    void loginSuccess(String ppu, String source);

    /**
     * loginFailure
     *
     * @param errorCode 错误码
     * @param msg       错误描述
     */
    void loginFailure(int errorCode, String msg);

    /**
     * 退出登录成功
     */
    void loginOutSuccess();

    /**
     * 退出登录失败
     */
    void loginOutFailures();

}
