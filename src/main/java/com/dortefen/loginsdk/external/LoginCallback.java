/*
 * Declares the result callbacks that the login SDK reports through. Every method except
 * onInstantErrorLog takes a success flag and a message, and many add a payload such as a
 * LoginSDKBean, a VerifyMsgBean or a ResponseAuthBean. Several results come as two overloads: a
 * deprecated one and one that carries a payload. onInstantErrorLog carries a log level, a tag, an
 * optional throwable and an optional extra map instead of a result.
 */
package com.dortefen.loginsdk.external;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.auth.bean.ResponseAuthBean;
import com.dortefen.loginsdk.model.LoginSDKBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;

import java.util.Map;

/**
 * The interface has no default methods, so an implementer must supply every method here,
 * deprecated overloads included. An implementation that only needs some results still needs empty
 * bodies for the rest.
 */
public interface LoginCallback {

    /**
     * 发送验证码失败/成功回调
     */
    @Deprecated
    void onSMSCodeSendFinished(boolean success, String msg, int actionType, String phoneNum);

    /**
     * 发送验证码失败/成功回调
     */
    void onSMSCodeSendFinished(boolean success, String msg, VerifyMsgBean msgBean);

    /**
     * 获取个人信息失败/成功的回调
     */
    void onFetchUserInfoFinished(boolean success, String msg, @Nullable LoginSDKBean bean);

    /**
     * 用户登出成功/失败的回调
     */
    void onLogoutFinished(boolean success, String msg);

    /**
     * 登录失败/成功的回调
     */
    void onLoginFinished(boolean success, String msg, @Nullable LoginSDKBean loginSDKBean);

    /**
     * 重置密码的回调
     */
    void onResetPasswordFinished(boolean success, String msg);

    /**
     * 绑定手机回调
     */
    void onBindPhoneFinished(boolean success, String msg);

    /**
     * 解绑手机的回调
     */
    @Deprecated
    void onUnBindPhoneFinished(boolean success, String msg);

    /**
     * 用户注销的回调
     */
    void onOffAccountFinished(boolean success, String msg);

    /**
     * 网页关闭回调
     */
    void onWebPageCloseFinished(boolean success, String msg, LoginSDKBean bean);

    /**
     * 新用户注册的回调
     */
    void onNewUserRegister(boolean success, String msg, LoginSDKBean bean);

    /**
     * 账号登录回调
     */
    @Deprecated
    void onLogin58Finished(boolean success, String msg, @Nullable LoginSDKBean loginSDKBean);

    /**
     * ticket换票回调
     */
    void onAjkSwapTicketFinished(boolean success, String msg, LoginSDKBean bean);

    /**
     * 生成授权码回调
     */
    void onAuthFinished(boolean success, String msg, LoginSDKBean bean);

    /**
     * 授权码换token回调
     */
    void onAuthTokenFinished(boolean success, String msg, ResponseAuthBean bean);

    /**
     * 人脸上传回调
     */
    void onFaceUploaded(boolean success, String msg);

    /**
     * 微信授权上传回调
     */
    void onWXAuthUploaded(boolean success, String msg);

    /**
     * 解绑三方的回调
     */
    @Deprecated
    void onUnbindThird(boolean success, String msg);

    /**
     * 解绑三方的回调
     */
    void onUnbindThird(boolean success, String msg, LoginSDKBean loginSDKBean);

    /**
     * Reports only a flag and a message. Unlike onSocialAccountBound, it has no overload that
     * carries a LoginSDKBean.
     */
    void onThirdLoginBindFinished(boolean success, String msg);

    /**
     * 第三方登录绑定的回调
     */
    void onSocialAccountBound(boolean success, String msg);

    /**
     * 第三方登录绑定的回调
     */
    void onSocialAccountBound(boolean success, String msg, LoginSDKBean loginSDKBean);

    /**
     * 账号申诉成功失败的回调
     */
    void onAccountAppealFinished(boolean success, String msg, LoginSDKBean loginSDKBean);

    /**
     * 业务方功能结束回调
     */
    void onBizFunctionFinished(boolean success, String msg, LoginSDKBean bean);

    /**
     * 检查ppu功能完成回调
     */
    void onCheckPPUFinished(boolean success, String msg, @Nullable LoginSDKBean loginSDKBean);

    /**
     * 注销账号的数据删除
     */
    void onDeleteAccountDataFinished(boolean success, String msg);

    /**
     * H5 SetPassword 接口调用结果回调
     */
    void onWebSetPasswordFinished(boolean success, String msg);

    /**
     * qq认证结果回调
     */
    void onQQAuthCallback(boolean success, String msg);

    /**
     * 指纹验证成功后回调
     */
    @Deprecated
    void onFingerVerify(boolean success, String msg);

    /**
     * 用户取消指纹验证回调
     */
    @Deprecated
    void onFingerCancelVerify(boolean success, String msg);

    /**
     * Delivers a log entry rather than an operation result. Both throwable and extMap may be null,
     * so an implementation must check each before using it.
     */
    void onInstantErrorLog(int logLevel, String tag, @Nullable Throwable throwable, @Nullable Map<String, Object> extMap);
}
