/*
 * Requests an auth code from the passport for the given auth source and reports the outcome once.
 * requestAuth posts to the auth code URL along with the pending request data, and every reply or
 * failure goes through finish. finish reports the outcome under TYPE_AUTH to LoginReporter, then
 * passes it to the UI action registered under key 14.
 */
package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.util.Pair;

import com.dortefen.loginsdk.authcenter.NetConfigManager;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.network.LoginUrls;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.utils.ErrorCode;

/**
 * Asks the passport for an auth code for another app (Auth 1.0) and reports it as onAuthFinished.
 */
public class AuthPresenter extends LoginRxBasePresenter {
    private static final int ACTION_KEY_REQUEST_AUTH = 14;

    public AuthPresenter(Activity activity) {
        setActivity(activity);
    }

    public void addRequestAuthAction(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        // The action gets a pair of the success flag and the bean that was reported.
        addActionWith(ACTION_KEY_REQUEST_AUTH, action);
    }

    public void requestAuth(String authSource) {
        // The pending request data goes through String.valueOf, so a missing value is sent as the
        // text "null".
        PassportRequests.hybridRequest(LoginUrls.authCodeUrl(), "post", null, null, null,
                new RequestCallback<PassportCommonBean>() {
                    @Override
                    public void onSuccess(PassportCommonBean bean) {
                        // A null reply is turned into an empty bean so finish never dereferences
                        // null.
                        if (bean == null) {
                            finish(false, new PassportCommonBean());
                            return;
                        }
                        finish(bean.isSucc(), bean);
                    }

                    @Override
                    public void onError(Exception e) {
                        // A transport failure is reported as code -135 with its stock message.
                        PassportCommonBean bean = new PassportCommonBean();
                        bean.setCode(-135);
                        bean.setMsg(ErrorCode.getErrorMsg(-135));
                        finish(false, bean);
                    }
                })
                .addParam("authsource", authSource)
                .addParam("requestdata", String.valueOf(NetConfigManager.getInstance().getPendingRequestData()))
                .exec();
    }

    private void finish(boolean success, PassportCommonBean bean) {
        // Reports to the SDK callbacks first, then to the page's action.
        LoginReporter.report(LoginReporter.TYPE_AUTH, success, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, null));
        callActionWith(ACTION_KEY_REQUEST_AUTH, new Pair<>(success, bean));
    }
}
