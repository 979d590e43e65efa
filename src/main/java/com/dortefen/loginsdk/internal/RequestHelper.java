/*
 * Runs logins, code requests, password reset and ticket swaps for one host without a login page,
 * and reports each result through LoginReporter. Each login method first registers a self-removing
 * listener with UserCenter through listenLogin and then starts the login, so the outcome arrives
 * through that listener. The other requests go through PassportRequests, and the returned request
 * is kept in pending. cancel aborts pending, drops the login listener and clears the cancelled
 * flag that isActive reads. Only one pending request and one login listener are held at a time,
 * and a new call replaces the earlier reference.
 */
package com.dortefen.loginsdk.internal;

import android.app.Activity;
import android.content.Context;

import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;

import java.lang.ref.WeakReference;

/**
 * Runs the UI-less requests of LoginClient for one host (activity or context): logins without a
 * login page, code requests, password reset. Results go to the LoginCallbacks through
 * LoginReporter. Active while its host is alive and it was not cancelled.
 */
public class RequestHelper {
    private static final String TAG = "RequestHelper";
    /**
     * Held weakly so the helper does not keep its host alive; once the host is collected, isActive
     * returns false.
     */
    private final WeakReference<Context> hostRef;
    /**
     * Volatile so a cancel on one thread is seen by isActive on another.
     */
    private volatile boolean cancelled;
    /**
     * Holds only the latest of requestPhoneCodeWithType, retrievePassword or ajkSwapTicket; each
     * call overwrites it.
     */
    private WuBaRequest<?> pending;
    private UserCenter.DoRequestListener loginListener;

    public RequestHelper(Context host) {
        hostRef = new WeakReference<>(host);
    }

    /**
     * A host that is not an Activity counts as active for as long as it is reachable; an Activity
     * counts as active only until it starts finishing.
     */
    public boolean isActive() {
        Context host = hostRef.get();
        if (cancelled || host == null) {
            return false;
        }
        return !(host instanceof Activity) || !((Activity) host).isFinishing();
    }

    /**
     * Sets the flag first, then aborts the pending request and unregisters the login listener
     * under the same "login" key that the listener itself uses.
     */
    public void cancel() {
        cancelled = true;
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        if (loginListener != null) {
            UserCenter.getUserInstance().cancelDoRequestListener(loginListener, "login");
            loginListener = null;
        }
    }

    public void loginWithAccountPassword(String userName, String password) {
        // The listener is registered before the login starts, so the result has a receiver; 35 is
        // the operate that is stored as the login type on success.
        listenLogin(35);
        UserCenter.getUserInstance().loginByAccount(userName, password);
    }

    public void loginWithPhone(String phone, String phoneCode, String tokenCode) {
        listenLogin(21);
        UserCenter.getUserInstance().loginByPhoneDynamic("0", phone, phoneCode, tokenCode, "", "", null);
    }

    public void gatewayLogin(String sessionId, String gatewayData, int operatorType) {
        listenLogin(45);
        UserCenter.getUserInstance().gatewayLogin(sessionId, gatewayData, operatorType);
    }

    /**
     * Registers for the next login result of UserCenter and reports it as a login of the operate.
     */
    private void listenLogin(final int operate) {
        // Drops a listener left from an earlier login so only one reports a result.
        if (loginListener != null) {
            UserCenter.getUserInstance().cancelDoRequestListener(loginListener, "login");
        }
        // Built once and shared by all three outcomes, so every reported bean carries this
        // operate.
        final Request request = new Request.Builder().setOperate(operate).create();
        loginListener = new UserCenter.DoRequestListener() {
            @Override
            public void doRequestSuccess(PassportCommonBean bean) {
                // Each outcome unregisters its own listener first, so one login reports once.
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
                UserInfoStore.setLoginType(operate);
                // A null or empty message from the server is replaced with the text for -111, so
                // success never reports a blank message.
                String msg = bean.getMsg() == null || bean.getMsg().isEmpty() ? ErrorCode.getErrorMsg(-111) : bean.getMsg();
                LoginReporter.reportLoginResult(0, true, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }

            @Override
            public void doRequestWrong(PassportCommonBean bean) {
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
                String msg = bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-101);
                LoginReporter.reportLoginResult(0, false, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }

            @Override
            public void doRequestWithException(Exception e) {
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
                LOGGER.d(TAG, "login failed", e);
                // The exception has no bean, so one is built with code -110 to give the parser and
                // the report the same shape as a server reply.
                PassportCommonBean bean = new PassportCommonBean();
                bean.setCode(-110);
                bean.setMsg(ErrorCode.getErrorMsg(-110));
                LoginReporter.reportLoginResult(0, false, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }
        };
        UserCenter.getUserInstance().registLoginRequestListener(loginListener);
    }

    public void requestPhoneCode(String phone) {
        requestPhoneCodeWithType(phone, "0");
    }

    /**
     * Asks for a login code by SMS; codeType tells the passport what the code is for.
     */
    public void requestPhoneCodeWithType(String phone, String codeType) {
        pending = PassportRequests.requestPhoneCode(phone, codeType, "", "", "", 0, "", null, new RequestCallback<VerifyMsgBean>() {
            @Override
            public void onSuccess(VerifyMsgBean bean) {
                // A reply counts as success only with code 0; a null reply reports code -1 and an
                // empty token.
                boolean ok = bean != null && bean.getCode() == 0;
                String msg = bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-107);
                LoginReporter.reportPhoneCodeResult(ok, msg, bean);
                LoginReporter.reportPhoneCodeToken(ok, msg, bean != null ? bean.getCode() : -1,
                        ok ? bean.getTokenCode() : "");
            }

            @Override
            public void onError(Exception e) {
                // A transport failure reports the same message on both channels, with no bean and
                // token "".
                String msg = ErrorCode.getErrorMsg(-107);
                LoginReporter.reportPhoneCodeResult(false, msg, null);
                LoginReporter.reportPhoneCodeToken(false, msg, -1, "");
            }
        }).exec();
    }

    public void retrievePassword(String phone, String password, String phoneCode, String tokenCode) {
        pending = PassportRequests.retrievePassword(phone, password, phoneCode, tokenCode, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean bean) {
                // Success follows isSucc; a null reply reports a fixed message and a bean parsed
                // from null.
                LoginReporter.report(LoginReporter.TYPE_RESET_PASSWORD, bean != null && bean.isSucc(),
                        bean != null ? bean.getMsg() : "设置密码失败", LoginSDKBeanParser.getLoginSDKBean(bean, null));
            }

            @Override
            public void onError(Exception e) {
                LoginReporter.report(LoginReporter.TYPE_RESET_PASSWORD, false, ErrorCode.getErrorMsg(-777), null);
            }
        }).exec();
    }

    public void ajkSwapTicket(String memberId, String memberToken, String imei, String macId, String appName, String cv) {
        pending = PassportRequests.ajkSwapTicket(memberId, memberToken, imei, macId, appName, cv, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean bean) {
                boolean ok = bean != null && bean.isSucc();
                if (ok) {
                    // UserCenter gets the bean before notifyResult runs, so callbacks see the
                    // updated state.
                    UserCenter.getUserInstance().setJumpToOtherSuccess(bean);
                }
                LoginReporter.notifyResult(LoginReporter.TYPE_SWAP_TICKET, ok, bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-122),
                        LoginSDKBeanParser.getLoginSDKBean(bean, null));
            }

            @Override
            public void onError(Exception e) {
                LoginReporter.notifyResult(LoginReporter.TYPE_SWAP_TICKET, false, ErrorCode.getErrorMsg(-122), null);
            }
        }).exec();
    }
}
