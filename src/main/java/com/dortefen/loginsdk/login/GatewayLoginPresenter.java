/*
 * Logs in with the carrier session id and data and passes the outcome to both the page and the SDK
 * callbacks. gatewayLogin registers the one listener field with UserCenter and then starts the
 * login. Each outcome calls the UI action under key 12 and then LoginReporter with the presenter's
 * login Request, or a request with operate 45 when there is none. onExit and detach both
 * unregister the listener, and only onExit also reports a cancel.
 */
package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.util.Pair;

import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;

/**
 * Logs in with the carrier's login data of the gateway page and reports the result.
 */
public class GatewayLoginPresenter extends LoginRxBasePresenter {
    private static final int ACTION_KEY_GATEWAY_LOGIN = 12;

    public GatewayLoginPresenter(Activity activity) {
        setActivity(activity);
    }

    public void addGatewayLoginAction(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        addActionWith(ACTION_KEY_GATEWAY_LOGIN, action);
    }

    public void gatewayLogin(String sessionId, String gatewayData, int operator) {
        // Registered before the login starts so the result has a receiver.
        UserCenter.getUserInstance().registLoginRequestListener(listener);
        UserCenter.getUserInstance().gatewayLogin(sessionId, gatewayData, operator);
    }

    private Request request() {
        Request request = getLoginRequest();
        // Without a login request from the page, a request with operate 45 is used so that reports
        // still carry one.
        return request != null ? request : mockRequest(45);
    }

    /**
     * A single final instance, so the register and the later cancel calls refer to the same
     * listener.
     */
    private final UserCenter.DoRequestListener listener = new UserCenter.DoRequestListener() {
        @Override
        public void doRequestSuccess(PassportCommonBean bean) {
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            // Stores 45 as the login type before the page and the callbacks are told.
            UserInfoStore.setLoginType(45);
            callActionWith(ACTION_KEY_GATEWAY_LOGIN, mapLoginData(true, bean));
            LoginReporter.reportLoginResult(0, true, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, request()));
        }

        @Override
        public void doRequestWrong(PassportCommonBean bean) {
            // For a proxy register reply the listener stays registered, so a later result of the
            // same login can still arrive.
            if (bean == null || !bean.isProxyRegister()) {
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            }
            checkCode(bean);
            callActionWith(ACTION_KEY_GATEWAY_LOGIN, mapLoginData(false, bean));
            // A null bean is reported with the message for -124.
            LoginReporter.reportLoginResult(0, false, bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-124),
                    LoginSDKBeanParser.getLoginSDKBean(bean, request()));
        }

        @Override
        public void doRequestWithException(Exception e) {
            UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            // The exception has no bean, so one with code -124 is built for the page and the
            // report.
            PassportCommonBean bean = new PassportCommonBean();
            bean.setCode(-124);
            bean.setMsg(ErrorCode.getErrorMsg(-124));
            callActionWith(ACTION_KEY_GATEWAY_LOGIN, mapLoginData(false, bean));
            LoginReporter.reportLoginResult(0, false, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, request()));
        }
    };

    /**
     * The user left the page: stop listening and report the login as cancelled.
     */
    @Override
    public void onExit() {
        super.onExit();
        // Unregisters before reporting the cancel, so a late login result is not reported after
        // it.
        UserCenter.getUserInstance().cancelDoRequestListener(listener, "login");
        LoginReporter.reportLoginCancel("取消一键登录", request());
    }

    @Override
    public void detach() {
        super.detach();
        // Only unregisters; a cancel is reported only by onExit.
        UserCenter.getUserInstance().cancelDoRequestListener(listener, "login");
    }
}
