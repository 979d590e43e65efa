/*
 * Runs third-party sign-in for WeChat, QQ and Weibo in two steps. First authorize gets an app id
 * and code from the platform's module. Then, depending on the request's operate, loginThird sends
 * them through UserCenter's oauthLogin or bindThird sends them through PassportRequests.thirdBind.
 * Each path reports its outcome to LoginReporter and then to the IThirdLoginCallback, which may be
 * null. thirdUnbind skips authorization and only reports. A successful login or bind marks the
 * platform as bound through ThirdUtils, and a successful unbind marks it as unbound.
 */
package com.dortefen.loginsdk.thirdapi;

import android.text.TextUtils;

import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.QQAuthInfoBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.thirdapi.qqauth.IQQAuthCallback;
import com.dortefen.loginsdk.thirdapi.qqauth.QQAuthClient;
import com.dortefen.loginsdk.thirdapi.weiboauth.IWeiboAuth;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboAuthInfoBean;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboSignInAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.IWXAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.TextChecker;

/**
 * Third-party login, bind and unbind: gets the authorization from the platform's module, then asks
 * the passport. Login operates are 11 WeChat, 24 QQ, 25 Weibo; binds 10, 9, 6; unbinds 26, 27, 32.
 */
public class ThirdManager {
    private static final ThirdManager instance = new ThirdManager();

    public static ThirdManager getInstance() {
        return instance;
    }

    public void handleThirdRequest(final Request request, final IThirdLoginCallback callback) {
        // authorize recognises "weixin", "qq" and "sina"; a null type ends at once with a failure
        // that is not sent to LoginReporter.
        final String type = ThirdUtils.getThirdType(request);
        if (type == null) {
            finish(callback, false, "不支持的第三方类型");
            return;
        }
        // Operates 10, 9 and 6 are binds; any other operate, e.g. 24, is treated as a login.
        final boolean bind = request.getOperate() == 10 || request.getOperate() == 9 || request.getOperate() == 6;
        authorize(type, new AuthResult() {
            @Override
            public void onAuthorized(String appId, String code) {
                if (bind) {
                    bindThird(request, type, appId, code, callback);
                } else {
                    loginThird(request, type, appId, code, callback);
                }
            }

            @Override
            public void onFailed(int resultCode, String msg) {
                if (bind) {
                    LoginReporter.report(LoginReporter.TYPE_THIRD_BIND, false, msg, null);
                } else {
                    // Login failures are reported as -1 when the platform's result code is 1, and
                    // as -101 for any other code, e.g. 4 when WeChat is missing.
                    reportLoginFailure(request, resultCode == 1 ? -1 : -101, msg);
                }
                finish(callback, false, msg);
            }
        });
    }

    public void thirdUnbind(final Request request) {
        final String type = ThirdUtils.getThirdType(request);
        if (type == null) {
            LoginReporter.report(LoginReporter.TYPE_THIRD_UNBIND, false, "不支持的第三方类型", null);
            return;
        }
        // Unbind results go only to LoginReporter, because there is no callback; the stored bind
        // status is cleared only when the passport reports success.
        PassportRequests.thirdUnbind(type, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean bean) {
                boolean ok = bean != null && bean.isSucc();
                if (ok) {
                    ThirdUtils.saveThirdBindStatus(type, false);
                }
                LoginReporter.report(LoginReporter.TYPE_THIRD_UNBIND, ok, bean != null ? bean.getMsg() : "解绑失败",
                        LoginSDKBeanParser.getLoginSDKBean(bean, request));
            }

            @Override
            public void onError(Exception e) {
                LoginReporter.report(LoginReporter.TYPE_THIRD_UNBIND, false, ErrorCode.getErrorMsg(-777), null);
            }
        }).exec();
    }

    /**
     * A result of authorize that is the same for every platform, so handleThirdRequest chooses
     * between login and bind in one place for all three.
     */
    private interface AuthResult {
        void onAuthorized(String appId, String code);

        void onFailed(int resultCode, String msg);
    }

    private void authorize(String type, final AuthResult result) {
        if ("weixin".equals(type)) {
            WXAuth.auth("login", new IWXAuth.Callback() {
                @Override
                public void onResult(int resultCode, String authCode, String state) {
                    // Success needs result code 0 and a non-empty auth code; the app id passed on
                    // is WXAuth's open id.
                    if (resultCode == 0 && !TextUtils.isEmpty(authCode)) {
                        result.onAuthorized(WXAuth.getOpenId(), authCode);
                    } else {
                        result.onFailed(resultCode, resultCode == 4 ? "您尚未安装微信" : TextChecker.getErrMsg(resultCode));
                    }
                }
            });
        } else if ("qq".equals(type)) {
            QQAuthClient.getAuthInfo(new IQQAuthCallback() {
                @Override
                public void onAuthFinished(int resultCode, String msg, QQAuthInfoBean info) {
                    if (resultCode == 0 && info != null) {
                        // For QQ, ThirdUtils builds the code sent to the passport from the auth
                        // info.
                        result.onAuthorized(QQAuthClient.getAppId(), ThirdUtils.generateQQbeanInfo(info));
                    } else {
                        result.onFailed(resultCode, msg);
                    }
                }
            });
        } else if ("sina".equals(type)) {
            WeiboSignInAuth.authorize(new IWeiboAuth.IWeiboAuthCalback() {
                @Override
                public void onWeiBoAuthFinished(int resultCode, String msg, WeiboAuthInfoBean info) {
                    if (resultCode == 0 && info != null) {
                        // For Weibo the code is the uid and the access token joined by "|", e.g.
                        // uid 42 and token t give "42|t".
                        result.onAuthorized(WeiboSignInAuth.getAppId(), info.uid + "|" + info.accessToken);
                    } else {
                        result.onFailed(resultCode, msg);
                    }
                }
            });
        } else {
            // Any other type fails with result code 3, which handleThirdRequest reports as -101
            // for a login.
            result.onFailed(3, TextChecker.getErrMsg(3));
        }
    }

    private void loginThird(final Request request, final String type, String appId, String code, final IThirdLoginCallback callback) {
        // The listener is registered before oauthLogin starts, so the result cannot arrive
        // unheard; each branch removes it first so later login results from UserCenter don't reach
        // it again.
        UserCenter.getUserInstance().registLoginRequestListener(new UserCenter.DoRequestListener() {
            @Override
            public void doRequestSuccess(PassportCommonBean bean) {
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
                UserInfoStore.setLoginType(request.getOperate());
                ThirdUtils.saveThirdBindStatus(type, true);
                // A successful login also saves the bind status as true, and the stored login type
                // is the request's operate.
                LoginReporter.reportLoginResult(0, true, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, request));
                finish(callback, true, bean.getMsg());
            }

            @Override
            public void doRequestWrong(PassportCommonBean bean) {
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
                // bean may be null here, in which case the -101 message is used.
                String msg = bean != null ? bean.getMsg() : ErrorCode.getErrorMsg(-101);
                LoginReporter.reportLoginResult(0, false, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
                finish(callback, false, msg);
            }

            @Override
            public void doRequestWithException(Exception e) {
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
                // An exception is reported with -110 through a bean built by reportLoginFailure,
                // because there is no passport bean.
                reportLoginFailure(request, -110, ErrorCode.getErrorMsg(-110));
                finish(callback, false, ErrorCode.getErrorMsg(-110));
            }
        });
        UserCenter.getUserInstance().oauthLogin(type, appId, code);
    }

    private void bindThird(final Request request, final String type, String appId, String code, final IThirdLoginCallback callback) {
        PassportRequests.thirdBind(type, appId, code, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean bean) {
                // A null bean or an unsuccessful one finishes with false and leaves the bind
                // status untouched.
                boolean ok = bean != null && bean.isSucc();
                if (ok) {
                    ThirdUtils.saveThirdBindStatus(type, true);
                }
                String msg = bean != null ? bean.getMsg() : "绑定失败";
                LoginReporter.report(LoginReporter.TYPE_THIRD_BIND, ok, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
                finish(callback, ok, msg);
            }

            @Override
            public void onError(Exception e) {
                LoginReporter.report(LoginReporter.TYPE_THIRD_BIND, false, ErrorCode.getErrorMsg(-777), null);
                finish(callback, false, ErrorCode.getErrorMsg(-777));
            }
        }).exec();
    }

    private void reportLoginFailure(Request request, int code, String msg) {
        // Builds a bean that carries only the code and message, so LoginSDKBeanParser can report
        // failures that have no passport response.
        PassportCommonBean bean = new PassportCommonBean();
        bean.setCode(code);
        bean.setMsg(msg);
        LoginReporter.reportLoginResult(0, false, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
    }

    private void finish(IThirdLoginCallback callback, boolean result, String msg) {
        if (callback != null) {
            callback.onFinish(result, msg);
        }
    }
}
