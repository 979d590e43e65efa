/*
 * Sits between the SDK's entry points and its pages: handleRequest turns a Request's operate code
 * into an activity start or a ThirdManager call, getRequest and parseRequest let a started page
 * read the Request back from its intent, and the report methods turn outcomes into LoginCallback
 * calls. Every outcome goes through forEach, which runs through MainThreadExecutor.runOnUiThread
 * and walks the callbacks held by LoginClient, so callback methods run on the main thread. Many
 * public methods are plain aliases that forward to LoginClient.launch, parseRequest, report or
 * reportLoginCancel with the same effect. No state is kept here; the callback list lives in
 * LoginClient.
 */
package com.dortefen.loginsdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dortefen.loginsdk.activity.account.PhoneRetrievePasswordActivity;
import com.dortefen.loginsdk.activity.account.UserAccountFragmentActivity;
import com.dortefen.loginsdk.activity.account.UserCommonWebActivity;
import com.dortefen.loginsdk.activity.account.gatewaylogin.GatewayLoginActivity;
import com.dortefen.loginsdk.auth.bean.ResponseAuthBean;
import com.dortefen.loginsdk.biometric.login.BiometricLoginActivity;
import com.dortefen.loginsdk.external.LoginCallback;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.gateway.AccountCache;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginSDKBean;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.VerifyMsgBean;
import com.dortefen.loginsdk.network.LoginUrls;
import com.dortefen.loginsdk.thirdapi.ThirdManager;
import com.dortefen.loginsdk.thread.MainThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes requests to the SDK's pages and actions, and reports every outcome to the registered
 * LoginCallbacks on the main thread.
 *
 * Operate codes: 1 login (one-tap gateway login when the gateway is usable, else phone login),
 * 2 register, 6/9/10 bind Weibo/QQ/WeChat, 11 WeChat login, 20 retrieve password, 21 phone code
 * login, 22 web page, 24 QQ login, 25 Weibo login, 26/27/32 unbind WeChat/QQ/Weibo, 31 account
 * cancellation page, 33 and 35 account (password) login, 40 guide page, 44 biometric login,
 * 45 gateway login page.
 *
 * Report types: 0 login, 2 PPU check, 3/4 phone bind, 21 account cancelled, 22 password set,
 * 26 ticket swap, 29 guide page, 32 account data deleted, and the TYPE_ constants below.
 */
public class LoginReporter {
    private static final String TAG = "LoginReporter";
    /**
     * startPage writes the Request under this key and getRequest reads it back from the same key,
     * so both sides must use it.
     */
    public static final String EXTRA_REQUEST = "request";

    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_CHECK_PPU = 2;
    /**
     * TYPE_BIND and TYPE_BIND_WITH_SETUP both end in onBindPhoneFinished, which carries no type,
     * so a callback cannot tell them apart.
     */
    public static final int TYPE_BIND = 3;
    public static final int TYPE_BIND_WITH_SETUP = 4;
    public static final int TYPE_OFF_ACCOUNT = 21;
    public static final int TYPE_RESET_PASSWORD = 22;
    public static final int TYPE_SWAP_TICKET = 26;
    public static final int TYPE_BIZ_FUNCTION = 29;
    public static final int TYPE_DELETE_DATA = 32;
    /**
     * Each type from 100 to 106 maps to one callback method in report.
     */
    public static final int TYPE_WEB_CLOSE = 100;
    public static final int TYPE_AUTH = 101;
    public static final int TYPE_LOGOUT = 102;
    public static final int TYPE_USER_INFO = 103;
    public static final int TYPE_REGISTER = 104;
    public static final int TYPE_THIRD_BIND = 105;
    public static final int TYPE_THIRD_UNBIND = 106;

    // ------------------------------------------------------------------ requests

    /**
     * Starts the page or action of the request; false when the operate code is not supported.
     */
    public static boolean handleRequest(Context context, Request request) {
        // A null context or request returns false, the same as an unsupported operate, and starts
        // nothing.
        if (context == null || request == null) {
            return false;
        }
        switch (request.getOperate()) {
            case 1:
                // AccountCache is asked on every call, so the same request can open different
                // pages as the gateway state changes; operate 45 below opens the gateway page
                // without asking.
                if (AccountCache.isGatewayLoginAvailable()) {
                    startPage(context, GatewayLoginActivity.class, request, null);
                } else {
                    startPage(context, UserAccountFragmentActivity.class, request, UserAccountFragmentActivity.TAG_LOGIN);
                }
                return true;
            case 45:
                startPage(context, GatewayLoginActivity.class, request, null);
                return true;
            case 2:
                startPage(context, UserAccountFragmentActivity.class, request, UserAccountFragmentActivity.TAG_REGISTER);
                return true;
            case 21:
            case 33:
            case 35:
                // These three open the same page and tag and differ only in the operate code
                // carried by the request.
                startPage(context, UserAccountFragmentActivity.class, request, UserAccountFragmentActivity.TAG_LOGIN);
                return true;
            case 20:
                startPage(context, PhoneRetrievePasswordActivity.class, request, null);
                return true;
            case 44:
                startPage(context, BiometricLoginActivity.class, request, null);
                return true;
            case 22:
            case 40:
                // Title and URL are the params set by Builder.setJumpLoginTitle and
                // setJumpLoginUrl; an absent key gives an empty string rather than null.
                UserCommonWebActivity.start(context, request.getParams().getString("com.dortefen:loginsdk:jump_login_title", ""),
                        request.getParams().getString("com.dortefen:loginsdk:jump_login_url", ""), null, null, request);
                return true;
            case 31:
                // Uses a fixed title and the URL from LoginUrls, so title and URL params in the
                // request play no part here.
                UserCommonWebActivity.start(context, "注销账号", LoginUrls.unsubscribeUiUrl(), null, null, request);
                return true;
            case 6:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
                // The whole request goes to ThirdManager with a null second argument.
                ThirdManager.getInstance().handleThirdRequest(request, null);
                return true;
            case 26:
            case 27:
            case 32:
                // true here and above only means the operate was recognised and handed off, not
                // that the login, bind or unbind finished.
                ThirdManager.getInstance().thirdUnbind(request);
                return true;
            // Includes -1, the operate of a request built without setOperate, such as the empty
            // request parseRequest returns.
            default:
                return false;
        }
    }

    private static void startPage(Context context, Class<? extends Activity> page, Request request, String tag) {
        Intent intent = new Intent(context, page);
        intent.putExtra(EXTRA_REQUEST, request);
        if (tag != null) {
            // Of the starts in handleRequest, only those of UserAccountFragmentActivity pass a
            // tag.
            intent.putExtra(UserAccountFragmentActivity.EXTRA_TAG, tag);
        }
        // Starting an activity from an application or service context needs
        // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * launch, launchRequest and startRequest all forward unchanged to LoginClient.launch.
     */
    public static void launch(Context context, Request request) {
        LoginClient.launch(context, request);
    }

    public static void launchRequest(Context context, Request request) {
        LoginClient.launch(context, request);
    }

    public static void startRequest(Context context, Request request) {
        LoginClient.launch(context, request);
    }

    /**
     * The request the page was started with, or null.
     */
    public static Request getRequest(Intent intent) {
        // A null intent returns null, which parseRequest turns into an empty request.
        if (intent == null) {
            return null;
        }
        // A broken extra, or one of another type under the key, can throw while being read; that
        // is logged and treated as no request.
        try {
            return intent.getParcelableExtra(EXTRA_REQUEST);
        } catch (Exception e) {
            LOGGER.d(TAG, "getRequest", e);
            return null;
        }
    }

    /**
     * Like getRequest, but never null: an empty request (operate -1) stands in.
     */
    public static Request parseRequest(Intent intent) {
        Request request = getRequest(intent);
        return request != null ? request : new Request.Builder().create();
    }

    public static Request parseIntent(Intent intent) {
        return parseRequest(intent);
    }

    // ------------------------------------------------------------------ results

    public static void reportLoginResult(int loginType, boolean success, String msg, LoginSDKBean bean) {
        // Always reported as TYPE_LOGIN, so callbacks get onLoginFinished and onLogin58Finished
        // whatever loginType holds; callbackLoginResult does the same.
        report(TYPE_LOGIN, success, msg, bean);
    }

    public static void callbackLoginResult(int loginType, boolean success, String msg, LoginSDKBean bean) {
        report(TYPE_LOGIN, success, msg, bean);
    }

    /**
     * reportResult, onLoginResult and notifyResult forward their type unchanged to report.
     */
    public static void reportResult(int type, boolean success, String msg, LoginSDKBean bean) {
        report(type, success, msg, bean);
    }

    public static void onLoginResult(int type, boolean success, String msg, LoginSDKBean bean) {
        report(type, success, msg, bean);
    }

    public static void notifyResult(int type, boolean success, String msg, LoginSDKBean bean) {
        report(type, success, msg, bean);
    }

    /**
     * A login the user left: reported as a failed login of the request.
     */
    public static void reportLoginCancel(String msg, Request request) {
        // Builds a bean with code -1 and the message so the cancel goes through LoginSDKBeanParser
        // like a server result and carries the request.
        PassportCommonBean bean = new PassportCommonBean();
        bean.setCode(-1);
        bean.setMsg(msg);
        report(TYPE_LOGIN, false, msg, LoginSDKBeanParser.getLoginSDKBean(bean, request));
    }

    /**
     * callbackLoginExit and reportEvent both end in reportLoginCancel, so each sends a failed
     * login.
     */
    public static void callbackLoginExit(String msg, Request request) {
        reportLoginCancel(msg, request);
    }

    public static void reportEvent(String msg, Request request) {
        reportLoginCancel(msg, request);
    }

    public static void reportLoginError(final String msg, Request request) {
        final Map<String, Object> ext = new HashMap<>();
        // The callback map holds only the operate code, -1 with no request; msg is only written to
        // the local log.
        ext.put("operate", request != null ? request.getOperate() : -1);
        forEach(new Delivery() {
            @Override
            public void deliver(LoginCallback callback) {
                callback.onInstantErrorLog(1, TAG, null, ext);
            }
        });
        LOGGER.d(TAG, msg);
    }

    /**
     * Goes to the three-argument onSMSCodeSendFinished that takes a VerifyMsgBean.
     */
    public static void reportPhoneCodeResult(final boolean success, final String msg, final VerifyMsgBean bean) {
        forEach(new Delivery() {
            @Override
            public void deliver(LoginCallback callback) {
                callback.onSMSCodeSendFinished(success, msg, bean);
            }
        });
    }

    /**
     * Goes to the four-argument onSMSCodeSendFinished, with code and tokenCode in that order.
     */
    public static void reportPhoneCodeToken(final boolean success, final String msg, final int code, final String tokenCode) {
        forEach(new Delivery() {
            @Override
            public void deliver(LoginCallback callback) {
                callback.onSMSCodeSendFinished(success, msg, code, tokenCode);
            }
        });
    }

    public static void reportAuthToken(final boolean success, final String msg, final ResponseAuthBean bean) {
        forEach(new Delivery() {
            @Override
            public void deliver(LoginCallback callback) {
                callback.onAuthTokenFinished(success, msg, bean);
            }
        });
    }

    /**
     * Delivers a result of the given type to every registered callback.
     */
    public static void report(final int type, final boolean success, final String msg, final LoginSDKBean bean) {
        // Logged before posting, so the line appears even when no callback is registered.
        LOGGER.d(TAG, "report type:" + type + " success:" + success + " msg:" + msg);
        forEach(new Delivery() {
            @Override
            public void deliver(LoginCallback callback) {
                switch (type) {
                    case TYPE_LOGIN:
                        callback.onLoginFinished(success, msg, bean);
                        // Both methods run for each login report, in this order, inside one
                        // deliver call, so an exception in the first skips the second for that
                        // callback.
                        callback.onLogin58Finished(success, msg, bean);
                        break;
                    case TYPE_CHECK_PPU:
                        callback.onCheckPPUFinished(success, msg, bean);
                        break;
                    case TYPE_BIND:
                    case TYPE_BIND_WITH_SETUP:
                        callback.onBindPhoneFinished(success, msg);
                        break;
                    case TYPE_OFF_ACCOUNT:
                        callback.onOffAccountFinished(success, msg);
                        break;
                    case TYPE_RESET_PASSWORD:
                        callback.onResetPasswordFinished(success, msg);
                        break;
                    case TYPE_SWAP_TICKET:
                        callback.onAjkSwapTicketFinished(success, msg, bean);
                        break;
                    case TYPE_BIZ_FUNCTION:
                        callback.onBizFunctionFinished(success, msg, bean);
                        break;
                    case TYPE_DELETE_DATA:
                        callback.onDeleteAccountDataFinished(success, msg);
                        break;
                    case TYPE_WEB_CLOSE:
                        callback.onWebPageCloseFinished(success, msg, bean);
                        break;
                    case TYPE_AUTH:
                        callback.onAuthFinished(success, msg, bean);
                        break;
                    case TYPE_LOGOUT:
                        callback.onLogoutFinished(success, msg);
                        break;
                    case TYPE_USER_INFO:
                        callback.onFetchUserInfoFinished(success, msg, bean);
                        break;
                    case TYPE_REGISTER:
                        callback.onNewUserRegister(success, msg, bean);
                        break;
                    case TYPE_THIRD_BIND:
                        callback.onSocialAccountBound(success, msg, bean);
                        break;
                    case TYPE_THIRD_UNBIND:
                        callback.onUnbindThird(success, msg, bean);
                        break;
                    default:
                        // Runs once per live callback, so an unknown type is logged as many times
                        // as there are callbacks, and no callback method is called.
                        LOGGER.d(TAG, "unknown report type " + type);
                        break;
                }
            }
        });
    }

    /**
     * One action that forEach runs against each live callback.
     */
    private interface Delivery {
        void deliver(LoginCallback callback);
    }

    private static void forEach(final Delivery delivery) {
        MainThreadExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The array is read when the runnable runs on the main thread, not when report is
                // called.
                WeakReference<LoginCallback>[] callbacks = LoginClient.getRegisteredCallback();
                if (callbacks == null) {
                    return;
                }
                for (WeakReference<LoginCallback> ref : callbacks) {
                    // Entries are weak references: null slots and collected callbacks are skipped,
                    // so an app keeps receiving results only while it holds its own reference.
                    LoginCallback callback = ref != null ? ref.get() : null;
                    if (callback == null) {
                        continue;
                    }
                    // An Exception from one callback is logged and the loop goes on to the next;
                    // Errors are not caught.
                    try {
                        delivery.deliver(callback);
                    } catch (Exception e) {
                        LOGGER.d(TAG, "callback failed", e);
                    }
                }
            }
        });
    }
}
