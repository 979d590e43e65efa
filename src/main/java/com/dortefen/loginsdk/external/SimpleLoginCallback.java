/*
 * Gives an app a LoginCallback base class to extend: LoginReporter calls the matching method on
 * each callback it finds through LoginClient.getRegisteredCallback, and any method not overridden
 * ignores the event. Several events have two overloads, and LoginReporter uses one fixed overload
 * per kind of result, so a subclass must override the overload that is actually called. Callbacks
 * are reached through weak references, so the app has to keep its own reference to a subclass
 * instance.
 */
package com.dortefen.loginsdk.external;

import androidx.annotation.Nullable;

import com.dortefen.loginsdk.auth.bean.ResponseAuthBean;
import com.dortefen.loginsdk.model.LoginSDKBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;

import java.util.Map;

/**
 * A LoginCallback whose every method does nothing, so callers override only what they need.
 */
public class SimpleLoginCallback implements LoginCallback {

    /**
     * Reached from LoginReporter.reportPhoneCodeToken, which passes its code and tokenCode as the
     * last two arguments.
     */
    @Override
    public void onSMSCodeSendFinished(boolean success, String msg, int actionType, String phoneNum) {
    }

    /**
     * Reached from LoginReporter.reportPhoneCodeResult.
     */
    @Override
    public void onSMSCodeSendFinished(boolean success, String msg, VerifyMsgBean msgBean) {
    }

    @Override
    public void onFetchUserInfoFinished(boolean success, String msg, @Nullable LoginSDKBean bean) {
    }

    @Override
    public void onLogoutFinished(boolean success, String msg) {
    }

    /**
     * Each type 0 report calls this and then onLogin58Finished on the same callback.
     */
    @Override
    public void onLoginFinished(boolean success, String msg, @Nullable LoginSDKBean loginSDKBean) {
    }

    @Override
    public void onResetPasswordFinished(boolean success, String msg) {
    }

    @Override
    public void onBindPhoneFinished(boolean success, String msg) {
    }

    @Override
    public void onUnBindPhoneFinished(boolean success, String msg) {
    }

    @Override
    public void onOffAccountFinished(boolean success, String msg) {
    }

    @Override
    public void onWebPageCloseFinished(boolean success, String msg, LoginSDKBean bean) {
    }

    @Override
    public void onNewUserRegister(boolean success, String msg, LoginSDKBean bean) {
    }

    @Override
    public void onLogin58Finished(boolean success, String msg, @Nullable LoginSDKBean loginSDKBean) {
    }

    @Override
    public void onAjkSwapTicketFinished(boolean success, String msg, LoginSDKBean bean) {
    }

    @Override
    public void onAuthFinished(boolean success, String msg, LoginSDKBean bean) {
    }

    /**
     * Reached from LoginReporter.reportAuthToken.
     */
    @Override
    public void onAuthTokenFinished(boolean success, String msg, ResponseAuthBean bean) {
    }

    @Override
    public void onFaceUploaded(boolean success, String msg) {
    }

    @Override
    public void onWXAuthUploaded(boolean success, String msg) {
    }

    @Override
    public void onUnbindThird(boolean success, String msg) {
    }

    /**
     * Type 106 reports arrive through this three-argument form.
     */
    @Override
    public void onUnbindThird(boolean success, String msg, LoginSDKBean loginSDKBean) {
    }

    @Override
    public void onThirdLoginBindFinished(boolean success, String msg) {
    }

    @Override
    public void onSocialAccountBound(boolean success, String msg) {
    }

    /**
     * Type 105 reports arrive through this three-argument form.
     */
    @Override
    public void onSocialAccountBound(boolean success, String msg, LoginSDKBean loginSDKBean) {
    }

    @Override
    public void onAccountAppealFinished(boolean success, String msg, LoginSDKBean loginSDKBean) {
    }

    @Override
    public void onBizFunctionFinished(boolean success, String msg, LoginSDKBean bean) {
    }

    @Override
    public void onCheckPPUFinished(boolean success, String msg, @Nullable LoginSDKBean loginSDKBean) {
    }

    @Override
    public void onDeleteAccountDataFinished(boolean success, String msg) {
    }

    @Override
    public void onWebSetPasswordFinished(boolean success, String msg) {
    }

    @Override
    public void onQQAuthCallback(boolean success, String msg) {
    }

    @Override
    public void onFingerVerify(boolean success, String msg) {
    }

    @Override
    public void onFingerCancelVerify(boolean success, String msg) {
    }

    /**
     * LoginReporter.reportLoginError calls this with level 1, its own tag, a null throwable and a
     * map whose only entry is the request's operate code, or -1 when there is no request.
     */
    @Override
    public void onInstantErrorLog(int logLevel, String tag, @Nullable Throwable throwable, @Nullable Map<String, Object> extMap) {
    }
}
