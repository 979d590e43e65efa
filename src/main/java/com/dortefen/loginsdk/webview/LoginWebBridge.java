/*
 * Exposes login operations to JavaScript in a WebView. Each @JavascriptInterface method reads
 * parameters from a WNBridgeRequest and starts native work: third-party binding, face and gateway
 * challenges, photo pick and upload, proxied network requests, ticket updates and page control.
 * Where it answers, it uses sendResult or sendResponse from BaseBridgeHandler. The challenge,
 * login and gateway request fields and the two login listener fields are shared state: each new
 * call cancels or unregisters the previous value before storing its own. Helper classes in this
 * package keep a reference to the bridge and call its package-visible methods to finish a request.
 */
package com.dortefen.loginsdk.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.loginsdk.activity.account.PhoneRetrievePasswordActivity;
import com.dortefen.loginsdk.activity.account.UserCommonWebActivity;
import com.dortefen.loginsdk.alert.AlertBusiness;
import com.dortefen.loginsdk.alert.IDialogCallback;
import com.dortefen.loginsdk.common.CommonWebActivity;
import com.dortefen.loginsdk.external.ILoginCallback;
import com.dortefen.loginsdk.external.LoginClient;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.external.SimpleLoginCallback;
import com.dortefen.loginsdk.internal.InternalDispatcher;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.internal.TokenProvider;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.GatewayInfoBean;
import com.dortefen.loginsdk.model.LoginSDKBean;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.ResponseParser2;
import com.dortefen.loginsdk.network.WuBaRequest;
import com.dortefen.loginsdk.profile.PhotoPicker;
import com.dortefen.loginsdk.thirdapi.ThirdManager;
import com.dortefen.loginsdk.thirdapi.faceapi.FaceVerify;
import com.dortefen.loginsdk.thirdapi.faceapi.IFaceVerify;
import com.dortefen.loginsdk.thirdapi.qqauth.QQAuthClient;
import com.dortefen.loginsdk.thirdapi.weiboauth.WeiboSignInAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.IWXAuth;
import com.dortefen.loginsdk.thirdapi.wxauth.WXAuth;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.TextChecker;
import com.dortefen.loginsdk.utils.ToastUtil;
import com.dortefen.loginsdk.webview.bridge.BaseBridgeHandler;
import com.dortefen.loginsdk.webview.bridge.WNBridgeRequest;
import com.dortefen.loginsdk.webview.biometric.BiometricHybridHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebBridge extends BaseBridgeHandler {
    /**
     * Package-visible because the helper callbacks in this package log under
     * LoginWebBridge.JS_TAG.
     */
    protected static final String JS_TAG = "JavaScriptInterface";

    public LoginWebBridge(WebView webView) {
        super(webView);
    }

    /**
     * Used only by showWeixinInstallDialog.
     */
    private AlertBusiness alertBusiness = new AlertBusiness();
    /**
     * The four biometric calls pass both the request and this bridge to this handler.
     */
    private BiometricHybridHandler biometricHandler = new BiometricHybridHandler();
    /**
     * Face challenge request in flight. sendChallengeRequest cancels it before storing a new one.
     */
    private WuBaRequest challengeRequest;
    /**
     * Direct-URL login request in flight. sendLoginRequest cancels the previous one, so only the
     * latest login request is kept.
     */
    private WuBaRequest loginRequest;
    /**
     * Package-visible so GatewayCallback can cancel and replace the gateway challenge request.
     */
    WuBaRequest gatewayRequest;
    private WuBaRequest verifyRequest;

    /**
     * Hands the request to a new ChallengeFinishCtrl built around this bridge.
     */
    @JavascriptInterface
    public void challengeFinished(@NonNull final WNBridgeRequest request) {
        new ChallengeFinishCtrl(this).handle(request);
    }

    /**
     * Binds or unbinds a third-party account. The result arrives through a SimpleLoginCallback
     * registered with LoginClient: bind results come through onSocialAccountBound and unbind
     * results through onUnbindThird. Operate values 6, 9 and 10 go to handleThirdRequest, and 26,
     * 27 and 32 go to thirdUnbind. Any other value fails at once with -1.
     */
    @JavascriptInterface
    public void thirdBindOrUnBind(@NonNull final WNBridgeRequest request) {
        // operate has no default. It alone selects the branch in the switch below.
        int operate = request.getIntParams("operate");
        int scene = 0;
        if (request.hasParams("scene")) {
            scene = request.getIntParams("scene");
        }
        int authScenes = 1;
        if (request.hasParams("authScenes")) {
            authScenes = request.getIntParams("authScenes");
        }
        // Example: operate 9 with no scene or authScenes parameters sends extras third_scene 0 and
        // third_auth_scene 1 to handleThirdRequest.
        Bundle bundle = new Bundle();
        bundle.putInt("third_scene", scene);
        bundle.putInt("third_auth_scene", authScenes);
        final Request tickRequest = new Request.Builder().setOperate(operate).setExtra(bundle).create();
        // Only one third-party listener is kept. A repeated call unregisters the earlier listener
        // before creating its own.
        if (thirdCallback != null) {
            LoginClient.unregister(thirdCallback);
        }
        thirdCallback = new SimpleLoginCallback() {
            @Override
            public void onSocialAccountBound(boolean succ, String msg, LoginSDKBean data) {
                String verifyData = null;
                // Non-empty server data becomes the whole response through finishThirdBind.
                // Otherwise only a code (0 on success, -1 on failure) and the message are sent.
                if (data != null && !TextUtils.isEmpty(data.getServerData())) {
                    verifyData = data.getServerData();
                    LOGGER.d(JS_TAG, "onSocialAccountBound:server data:" + verifyData);
                }
                if (!TextUtils.isEmpty(verifyData)) {
                    finishThirdBind(request, verifyData);
                } else {
                    finishThirdCallback(request, succ ? 0 : -1, msg);
                }
            }

            @Override
            public void onUnbindThird(boolean succ, String msg, LoginSDKBean data) {
                finishThirdCallback(request, succ ? 0 : -1, msg);
            }
        };
        // The listener is registered before the switch, so it is in place whenever ThirdManager
        // reports.
        LoginClient.register(thirdCallback);
        switch (operate){
            case 9:
            case 10:
            case 6: {
                ThirdManager.getInstance().handleThirdRequest(tickRequest, null);
                break;
            }
            case 27:
            case 26:
            case 32:{
                ThirdManager.getInstance().thirdUnbind(tickRequest);
                break;
            }
            // Unsupported values still go through finishThirdCallback, which also unregisters the
            // listener registered just above.
            default:{
                String error = "不支持当前协议 operate = " + operate;
                finishThirdCallback(request, -1, error);
                break;
            }
        }
    }

    /**
     * Sends {code:0, msg, data:{third_state, third_appId}} as a raw JSON response. The data is
     * built from WXAuth, QQAuthClient, WeiboSignInAuth and FaceVerify. Any exception while
     * building, including one from JSONObject.put, answers -1 instead.
     */
    @JavascriptInterface
    public void getThirdState(@NonNull final WNBridgeRequest request) {
        LOGGER.d(JS_TAG, "getThirdState");
        try {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "成功");
            JSONObject data = new JSONObject();
            {
                // The install and ready states are encoded as 1 or 0, so the page reads numbers,
                // not booleans.
                JSONObject status = new JSONObject();
                status.put("is_wx_install", WXAuth.checkInsert() ? 1 : 0);
                status.put("is_qq_install", QQAuthClient.isQQInstalled() ? 1 : 0);
                status.put("is_wb_install", WeiboSignInAuth.isWeiboInstalled() ? 1 : 0);
                status.put("is_wx_func_ready", WXAuth.isInject() ? 1 : 0);
                status.put("is_qq_func_ready", QQAuthClient.isInject() ? 1 : 0);
                status.put("is_wb_func_ready", WeiboSignInAuth.isInject() ? 1 : 0);
                data.put("third_state", status);
            }
            {
                // Each app id is added only when it is non-empty, so the page should treat a
                // missing key as unset.
                JSONObject appId = new JSONObject();
                String id = WXAuth.getOpenId();
                if (!TextUtils.isEmpty(id)) {
                    appId.put("wx_appId", id);
                }
                id = QQAuthClient.getAppId();
                if (!TextUtils.isEmpty(id)) {
                    appId.put("qq_appId", id);
                }
                id = WeiboSignInAuth.getAppId();
                if (!TextUtils.isEmpty(id)) {
                    appId.put("weibo_appId", id);
                }
                {
                    FaceVerify faceVerify = new FaceVerify();
                    id = faceVerify.getFaceAppId();
                    String pid = faceVerify.getPId();
                    // The certify id and pid are added as a pair, and only when both are
                    // non-empty.
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(pid)) {
                        appId.put("certify_appId", id);
                        appId.put("certify_pid", pid);
                    }
                }
                data.put("third_appId", appId);
            }
            result.put("data", data);
            LOGGER.d(JS_TAG, result.toString());
            sendResponse(request, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(request, -1, "获取第三方应用状态失败");
            LOGGER.d(JS_TAG, "getThirdState error", e);
        }
    }

    /**
     * Routes on the verifyType string: "6" starts the face challenge and "11" the gateway
     * challenge. Any other value gets no answer.
     */
    @JavascriptInterface
    public void verifyChallenge(@NonNull final WNBridgeRequest request) {
        String verifyType = request.getStringParams("verifyType");
        if (verifyType.equalsIgnoreCase("6")) {
            startFaceChallenge(request);
        } else if (verifyType.equalsIgnoreCase("11")) {
            startGatewayChallenge(request);
        }
    }

    /**
     * When offline, it only shows a toast and does not answer the request. Otherwise it starts the
     * loading state and reads the SIM operator as an operator code. GatewayCallback and
     * ChallengeResultCallback then continue the flow until sendLoginRequest or a failure ends
     * loading.
     */
    private void startGatewayChallenge(WNBridgeRequest request) {
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.show(com.dortefen.loginsdk.R.string.net_unavailable_exception_msg);
            return;
        }
        String challengeToken = request.getStringParams("challengeToken");
        notifyLoading();
        int operator = NetworkUtil.toOperatorCode(NetworkUtil.getSimOperator(LoginSetting.appContext));
        LoginClient.fetchGatewayInfo(new GatewayCallback(this, challengeToken, operator, request));
    }

    /**
     * Runs the face SDK with the session id as orderId and empty userId and ppu, then reports the
     * outcome as a challenge. Result code 0 and any code other than 1 or 3 call
     * sendChallengeRequest with verifyRet. Codes 1 and 3 answer -1 with TextChecker's message, and
     * 3 also shows a toast. It returns without answering when offline (after a toast) or when
     * isUnavailable() is true.
     */
    private void startFaceChallenge(final WNBridgeRequest request) {
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtil.show(com.dortefen.loginsdk.R.string.net_unavailable_exception_msg);
            return;
        }
        if (isUnavailable()) {
            return;
        }
        final String sessionId = request.getStringParams("sessionid");
        String verifyType = request.getStringParams("verifyType");

        Bundle params = new Bundle();
        params.putString("orderId", sessionId);
        params.putString("faceType", verifyType);
        params.putString("userId", "");
        params.putString("ppu", "");
        // Declared final so the callback reads getFaceAppId from the same instance that ran the
        // verification.
        final FaceVerify faceVerify = new FaceVerify();
        faceVerify.start(params, new IFaceVerify.CallBack() {
            @Override
            public void onResult(int resultCode, int verifyRet) {
                if (resultCode == 0) {
                    sendChallengeRequest(request, faceVerify.getFaceAppId(), String.valueOf(verifyRet));
                    LOGGER.d(JS_TAG, "人脸挑战成功");
                } else if (resultCode == 1) {
                    sendResult(request, -1, TextChecker.getErrMsg(1));
                    LOGGER.d(JS_TAG, "人脸挑战取消");
                } else if (resultCode == 3) {
                    sendResult(request, -1, TextChecker.getErrMsg(3));
                    ToastUtil.show("暂不支持，请选择其他认证方式");
                    LOGGER.d(JS_TAG, "不支持人脸挑战");
                } else {
                    sendChallengeRequest(request, faceVerify.getFaceAppId(), String.valueOf(verifyRet));
                    LOGGER.d(JS_TAG, "人脸挑战失败" + verifyRet);
                }
            }
        });
    }

    /**
     * Opens url through LoginReporter.launch with operate 22 and the given title. An empty url is
     * only logged, and no reply is sent.
     */
    @JavascriptInterface
    @Deprecated
    public void pageTrans(@NonNull WNBridgeRequest request) {
        String url = request.getStringParams("url");
        String title = request.getStringParams("title");
        if (TextUtils.isEmpty(url)) {
            LOGGER.d(JS_TAG, "url is null , " + request.toString());
            return;
        }
        Request.Builder builder = new Request.Builder().setOperate(22).setJumpLoginUrl(url).setJumpLoginTitle(title);
        LoginReporter.launch(getActivity(), builder.create());
    }

    /**
     * This method and the other fragment-jump calls pass a fixed tag to jumpToLoginFragment. Their
     * reply comes from the UserCenter listener registered there.
     */
    @JavascriptInterface
    @Deprecated
    public void passportSafeGuard(@NonNull WNBridgeRequest request) {
        jumpToLoginFragment(request, "PassportSafeGuard");
    }

    @JavascriptInterface
    @Deprecated
    public void telVerify(@NonNull WNBridgeRequest request) {
        jumpToLoginFragment(request, "TelVerify");
    }

    @JavascriptInterface
    @Deprecated
    public void phoneBind(@NonNull WNBridgeRequest request) {
        jumpToLoginFragment(request, "PhoneBind");
    }

    /**
     * Replies with code 0 and a fixed message. No version value is included.
     */
    @JavascriptInterface
    public void getVersion(@NonNull WNBridgeRequest request) {
        sendResult(request, 0, "成功");
    }

    /**
     * Only the title is handled, and only when both the title and pageAction are non-null. No
     * reply is sent.
     */
    @JavascriptInterface
    public void modifyPageProperty(@NonNull WNBridgeRequest request) {
        if (request.hasParams("title")) {
            String title = request.getStringParams("title");
            if (title != null && pageAction != null) {
                pageAction.setActivityTitle(title);
            }
        }
    }


    /**
     * type 1 opens UserCommonWebActivity with a key from TokenProvider.register. The registered
     * callback sends whatever result string it receives as the response. Any other type opens
     * CommonWebActivity and sends no reply.
     */
    @JavascriptInterface
    public void loadWebUrl(@NonNull WNBridgeRequest request) {
        String url = request.getStringParams("url");
        if (TextUtils.isEmpty(url)) {
            LOGGER.d(JS_TAG, "url is null");
            return;
        }
        final int style = request.getIntParams("type");
        if (style == 1) {
            UserCommonWebActivity.start(getActivity(), "", url, "get_real_url", TokenProvider.register(new ILoginCallback<String>() {
                @Override
                public void onResult(String result) {
                    sendResponse(request, result);
                }
            }));
        } else {
            CommonWebActivity.start(getActivity(), url);
        }
    }

    @JavascriptInterface
    public void isSupportJsHybrid(@NonNull WNBridgeRequest request) {
        sendResult(request, 0, "js inject ok");
    }

    /**
     * Dispatches -1 with the flag false before closing. The close path in eventNotify dispatches
     * the same code with true.
     */
    @JavascriptInterface
    public void pageClose(@NonNull WNBridgeRequest request) {
        InternalDispatcher.dispatch(-1, false, "web页面关闭", null);
        finishActivity();
    }

    /**
     * Same as hybridRequest, except that isSign is false, so PassportRequests.commonRequest builds
     * the request.
     */
    @JavascriptInterface
    @Deprecated
    public void doRequest(@NonNull WNBridgeRequest request) {
        doNetworkRequest(request, false);
    }

    /**
     * isSign true makes doNetworkRequest use PassportRequests.hybridRequest.
     */
    @JavascriptInterface
    public void hybridRequest(@NonNull WNBridgeRequest request) {
        doNetworkRequest(request, true);
    }

    /**
     * Starts face verification with the logged-in user id and the PPU ticket. Result code 0 and
     * any code other than 1 or 3 send the outcome to the server through ensureFaceVerify, whose
     * reply answers the page. Codes 1 and 3 answer -1 directly. If FaceVerify.start throws, it
     * answers -1 with TextChecker's message for 2. It returns silently when the page is
     * unavailable.
     */
    @JavascriptInterface
    public void faceVerify(@NonNull final WNBridgeRequest request) {
        if (isUnavailable()) {
            return;
        }
        final String sessionId = request.getStringParams("sessionid");
        final String faceType = request.getStringParams("facetype");
        final String ext = request.getStringParams("ext");

        Bundle params = new Bundle();
        params.putString("orderId", sessionId);
        params.putString("ext", ext);
        params.putString("faceType", faceType);
        params.putString("userId", LoginClient.getUserID());
        params.putString("ppu", LoginClient.getTicket("passport.58.com", "PPU"));
        try {
            new FaceVerify().start(params, new IFaceVerify.CallBack() {
                @Override
                public void onResult(int resultCode, int verifyRet) {
                    if (resultCode == 0) {
                        ensureFaceVerify(request, verifyRet, sessionId, faceType, ext);
                        LOGGER.d(JS_TAG, "人脸认证成功");
                    } else if (resultCode == 1) {
                        sendResult(request, -1, TextChecker.getErrMsg(1));
                        LOGGER.d(JS_TAG, "人脸认证取消");
                    } else if (resultCode == 3) {
                        sendResult(request, -1, TextChecker.getErrMsg(3));
                        ToastUtil.show("暂不支持，请选择其他认证方式");
                        LOGGER.d(JS_TAG, "不支持人脸认证");
                    } else {
                        ensureFaceVerify(request, verifyRet, sessionId, faceType, ext);
                        LOGGER.d(JS_TAG, "人脸认证失败" + verifyRet);
                    }
                }
            });
        } catch (Exception e) {
            sendResult(request, -1, TextChecker.getErrMsg(2));
            e.printStackTrace();
            LOGGER.d(JS_TAG, "error" + e);
        }
    }

    /**
     * MultiTicketsManager is updated only when the list is non-empty. No reply is sent.
     */
    @JavascriptInterface
    public void setTickets(@NonNull WNBridgeRequest request) {
        ArrayList<TicketBean> tickets = request.getTickets();
        if (tickets.size() != 0) {
            MultiTicketsManager.getInstance().updateTickets(tickets);
        }
    }

    /**
     * Each biometric call passes the request together with this bridge to BiometricHybridHandler.
     */
    @JavascriptInterface
    public void getBiometricInfo(@NonNull WNBridgeRequest request) {
        biometricHandler.getBiometricInfo(request, this);
    }

    @JavascriptInterface
    public void getBiometricSupport(@NonNull WNBridgeRequest request) {
        biometricHandler.getBiometricSupport(request, this);
    }

    @JavascriptInterface
    public void getUserBiometricInfo(@NonNull WNBridgeRequest request) {
        biometricHandler.getUserBiometric(request, this);
    }

    @JavascriptInterface
    public void biometricOperate(@NonNull WNBridgeRequest request) {
        // Set flag for biometric operation state
        biometricRunning = true;
        biometricHandler.biometricOperate(request, this);
    }

    /**
     * clearData "1" dispatches -12. closePage "1" dispatches -1 with true and finishes the
     * activity. Both can apply in one call, and the clear is dispatched first. Matching ignores
     * case, and any other value does nothing.
     */
    @JavascriptInterface
    public void eventNotify(@NonNull WNBridgeRequest request) {
        String closePage = request.getStringParams("closePage");
        if ("1".equalsIgnoreCase(request.getStringParams("clearData"))) {
            InternalDispatcher.dispatch(-12, true, "web请求清理数据", null);
        }
        if ("1".equalsIgnoreCase(closePage)) {
            InternalDispatcher.dispatch(-1, true, "web页面关闭", null);
            finishActivity();
        }
    }

    /**
     * Stores the tickets and builds a success bean with code 0 and, when given, the uid. It passes
     * the bean to UserCenter.setJumpToOtherSuccess and then closes the page. An empty ticket list
     * shows the -101 error toast and keeps the page open. No reply is sent in either case.
     */
    @JavascriptInterface
    public void unlockFinished(@NonNull WNBridgeRequest request) {
        ArrayList<TicketBean> tickets = request.getTickets();
        String uid = null;
        if (tickets.size() != 0) {
            MultiTicketsManager.getInstance().updateTickets(tickets);
            PassportCommonBean passportCommonBean = new PassportCommonBean();
            passportCommonBean.setTicketArray(tickets);
            if (request.hasParams("uid")) {
                uid = request.getStringParams("uid");
                passportCommonBean.setUserId(uid);
            }
            passportCommonBean.setCode(0);
            passportCommonBean.setMsg("登录成功");
            UserCenter.getUserInstance().setJumpToOtherSuccess(passportCommonBean);
            finishActivity();
        } else {
            ToastUtil.show(ErrorCode.getErrorMsg(-101));
        }
    }

    /**
     * Launches the phone login flow with operate 21 and the given phone filled in, with
     * registration and account switching turned off. A previous listener is unregistered before a
     * new one is stored.
     */
    @JavascriptInterface
    public void callPhoneLogin(@NonNull WNBridgeRequest request) {
        if (phoneLoginCallback != null) {
            LoginClient.unregister(phoneLoginCallback);
        }
        phoneLoginCallback = new SimpleLoginCallback() {
            @Override
            public void onLogin58Finished(boolean succ, String msg, @Nullable LoginSDKBean data) {
                // Logins from other flows also reach this callback, but only request type 21, the
                // type launched below, is answered. The listener unregisters itself after the
                // first finished login of any type.
                if (data != null && data.getRequestType() == 21) {
                    sendResult(request, succ ? 0 : -1, msg);
                }
                LoginClient.unregister(this);
            }
        };
        LoginClient.register(phoneLoginCallback);
        Context context = getActivity();
        // Falls back to the application context when no activity is attached. With neither, it
        // returns after registering the listener and launches nothing.
        if (context == null) {
            context = LoginSetting.appContext;
        }
        if (context == null) {
            return;
        }
        Request.Builder builder = new Request.Builder()
                .setOperate(21)
                .setPhoneNumber(request.getStringParams("phone"))
                .setRegistEnable(false)
                .setAccountLoginSwitchEnable(false);
        LoginReporter.launch(context, builder.create());
    }

    /**
     * Logs out through LoginClient. No reply is sent.
     */
    @JavascriptInterface
    public void logout(@NonNull WNBridgeRequest request) {
        LoginClient.logoutAccount();
    }

    /**
     * Registers a UserCenter listener, then asks UserCenter to show the fragment named by
     * fragementTag, passing the mobile, warnkey and username parameters.
     */
    private void jumpToLoginFragment(WNBridgeRequest request, String fragementTag) {
        String phone = request.getStringParams("mobile");
        String warnKey = request.getStringParams("warnkey");
        String uname = request.getStringParams("username");
        UserCenter.getUserInstance().registLoginRequestListener(new UserCenter.DoRequestListener() {
            @Override
            public void doRequestSuccess(PassportCommonBean passportCommonBean) {
                LOGGER.d(JS_TAG, "handleChallenge.doRequestSuccess");
                handleResult(passportCommonBean);
            }

            @Override
            public void doRequestWrong(PassportCommonBean passportCommonBean) {
                LOGGER.d(JS_TAG, "handleChallenge.doRequestWrong");
                handleResult(passportCommonBean);
            }

            @Override
            public void doRequestWithException(Exception exception) {
                LOGGER.d(JS_TAG, "handleChallenge.doRequestWithException");
                handleResult(null);
            }

            // Shared by all three outcomes. data is null only on the exception path, which answers
            // -1. The other paths send the bean's raw JSON, and the listener then cancels itself.
            private void handleResult(PassportCommonBean data) {
                if (isUnavailable()) {
                    return;
                }
                if (data != null) {
                    sendResponse(request, data.getJsonResult());
                } else {
                    sendResult(request, -1, "失败");
                }
                UserCenter.getUserInstance().cancelDoRequestListener(this, "login");
            }
        });

        UserCenter.getUserInstance().jumpToOtherFragment(phone, "", "", fragementTag, warnKey, "", "", uname);
    }

    @JavascriptInterface
    @Deprecated
    public void ressurePwd(@NonNull final WNBridgeRequest request) {
        jumpToLoginFragment(request, "ressure_password");
    }

    @JavascriptInterface
    @Deprecated
    public void resetPwd(@NonNull final WNBridgeRequest request) {
        jumpToLoginFragment(request, "ResetPWD");
    }

    /**
     * Passes type, status and phone to LoginBusinessFinishCtrl, which sends the result for the
     * current activity. Nothing happens when the page is unavailable.
     */
    @JavascriptInterface
    public void businessFinish(@NonNull WNBridgeRequest request) {
        if (isUnavailable()) {
            return;
        }
        String tag, status, phone;
        tag = request.getStringParams("type");
        status = request.getStringParams("status");
        phone = request.getStringParams("phone");
        LoginBusinessFinishCtrl loginBusinessFinishCtrl = new LoginBusinessFinishCtrl(getActivity(), tag, status, phone);
        loginBusinessFinishCtrl.sendResult();
    }

    /**
     * Acts only when hosted in a UserCommonWebActivity. It passes callbackData to
     * TokenProvider.notifyResult under that activity's callback key and then closes the page.
     * Other hosts ignore the call.
     */
    @JavascriptInterface
    public void callBackAndFinish(@NonNull WNBridgeRequest request) {
        if (getActivity() instanceof UserCommonWebActivity) {
            String url = request.getStringParams("callbackData");
            TokenProvider.notifyResult(((UserCommonWebActivity) getActivity()).getCallbackKey(), url);
            finishActivity();
        }
    }

    /**
     * Starts password retrieval with operate 20 and request code 304. No reply is sent to the
     * page.
     */
    @JavascriptInterface
    public void doRetrievePwd(@NonNull WNBridgeRequest request) {
        Request.Builder builder = new Request.Builder()
                .setOperate(20);
        PhoneRetrievePasswordActivity.startForResult(getActivity(), 304, builder.create());
    }

    /**
     * Passes type 1 to openPhotoPicker, where doOpenAlbum passes 0. diam goes to PhotoPicker, and
     * entranceId goes to LoginClient.updateUserInfo through AvatarPickCallback.
     */
    @JavascriptInterface
    public void doTakePhoto(@NonNull WNBridgeRequest request) {
        int diam = request.getIntParams("diam");
        String entranceId = request.getStringParams("entranceId");
        openPhotoPicker(diam, 1, entranceId, request);
    }

    @JavascriptInterface
    public void doOpenAlbum(@NonNull WNBridgeRequest request) {
        int diam = request.getIntParams("diam");
        String entranceId = request.getStringParams("entranceId");
        openPhotoPicker(diam, 0, entranceId, request);
    }

    /**
     * Picks an image with the selectType chosen by the page, then uploads it with the page's token
     * settings. The ImagePickCallback, ImageUploadTask, ImageUploadCallback and UploadSuccessTask
     * chain, or GifFormatErrorTask for a GIF, answers the request. Unlike openPhotoPicker, it
     * passes false and 0 as PhotoPicker's first two arguments.
     */
    @JavascriptInterface
    public void uploadImageWos(@NonNull WNBridgeRequest request) {
        int type = request.getIntParams("selectType");
        String token = request.getStringParams("token");
        String tokenApi = request.getStringParams("tokenApi");
        String bucketName = request.getStringParams("bucket");
        String appId = request.getStringParams("appId");
        LOGGER.d(JS_TAG, "uploadImageWos: selectType=" + type + "  tokenAPi=" + tokenApi + "   bucket=" + bucketName + "   appId=" + appId);
        //从拍照或者图库选择图片
        PhotoPicker.startPickActivity(false, 0, type, new ImagePickCallback(this, request, appId, tokenApi, token, bucketName));
    }

    /**
     * Reports the account removal result that the page gives. isSuccess defaults to false when
     * absent. Scene 0 reports under code 21, and any other scene under 32. On success it passes
     * uid to UserCenter.offAccount and closes the page before reporting. On failure the bean
     * carries code -143 and the page stays open.
     */
    @JavascriptInterface
    public void offAccount(@NonNull WNBridgeRequest request) {
        boolean succ = request.getBooleanParams("isSuccess", false);
        String uid = request.getStringParams("userId");
        int scene = request.getIntParams("scene");
        if (succ) {
            LOGGER.d(JS_TAG, "注销账号成功，:" + request.toString());
            UserCenter.getUserInstance().offAccount(uid);
            finishActivity();
            // The bean only feeds the report. Nothing is sent back to the page.
            PassportCommonBean bean = new PassportCommonBean();
            bean.setCode(0);
            if (scene == 0) {
                bean.setMsg("注销账号");
                LoginReporter.report(21, true, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, null));
            } else {
                bean.setMsg("删除数据");
                LoginReporter.report(32, true, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, null));
            }
        } else {
            LOGGER.d(JS_TAG, "注销账号失败，:" + request.toString());
            PassportCommonBean bean = new PassportCommonBean();
            bean.setCode(-143);
            if (scene == 0) {
                bean.setMsg(ErrorCode.getErrorMsg(-143));
                LoginReporter.report(21, false, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, null));
            } else {
                bean.setMsg("删除数据失败");
                LoginReporter.report(32, false, bean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(bean, null));
            }
        }
    }

    /**
     * Runs face certification with certifyUrl and certifyType. Whatever the result code, it
     * answers through sendResultWithData, using verifyRet as the code and
     * {certify_data:{certify_code}} as data. If FaceVerify.start throws, it answers -1 instead.
     */
    @JavascriptInterface
    public void startCertify(@NonNull final WNBridgeRequest request) {
        String certifyType = request.getStringParams("certifyType");
        String certifyUrl = request.getStringParams("certifyUrl");
        Bundle params = new Bundle();
        params.putString("certifyUrl", certifyUrl);
        params.putString("faceType", certifyType);
        LOGGER.d(JS_TAG, "startCertify:certifyType :" + certifyType + " certifyUrl:" + certifyUrl);
        try {
            new FaceVerify().start(params, new IFaceVerify.CallBack() {
                @Override
                public void onResult(int resultCode, int verifyRet) {
                    String msg = "";
                    if (resultCode == 0) {
                        msg = "人脸认证成功";
                        LOGGER.d(JS_TAG, msg);
                    } else if (resultCode == 1) {
                        msg = "人脸认证取消";
                        LOGGER.d(JS_TAG, msg);
                    } else if (resultCode == 3) {
                        msg = "不支持人脸认证";
                        LOGGER.d(JS_TAG, msg);
                    } else {
                        msg = "人脸认证失败";
                        LOGGER.d(JS_TAG, msg + verifyRet);
                    }
                    JSONObject result = new JSONObject();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("certify_code", verifyRet);
                        result.put("certify_data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // resultCode only chooses the message. For example, resultCode 1 with
                    // verifyRet 5 sends code 5, the resultCode 1 message and certify_code 5. A
                    // JSON failure is logged, and the partly built object is still sent.
                    sendResultWithData(request, verifyRet, msg, result);
                }
            });
        } catch (Exception e) {
            sendResult(request, -1, TextChecker.getErrMsg(2));
            e.printStackTrace();
            LOGGER.d(JS_TAG, "error" + e);
        }
    }

    /**
     * Requests a WX auth code, passing "login" as the first argument. Result code 4 shows the
     * install dialog and sends no reply. Code 0 sends code 0 with the auth code and
     * WXAuth.getOpenId() as appId under data.wx_auth_data. Any other code sends -1. Every reply
     * uses TextChecker's message for the result code.
     */
    @JavascriptInterface
    public void doWeiXinAuth(@NonNull final WNBridgeRequest request) {
        LOGGER.d(JS_TAG, "doWeixinAuth");
        WXAuth.auth("login", new IWXAuth.Callback() {
            @Override
            public void onResult(int resultCode, String authCode, String state) {
                LOGGER.d(JS_TAG, "doWeiXinAuth.onResult#resultCode" + resultCode + ",state" + state);
                if (resultCode == 4) {
                    showWeixinInstallDialog();
                } else {
                    //生成H5对应的json
                    JSONObject result = new JSONObject();
                    JSONObject data = new JSONObject();
                    JSONObject wxAuthData = new JSONObject();
                    try {
                        result.put("msg", TextChecker.getErrMsg(resultCode));
                        if (resultCode == 0) {
                            LOGGER.d(JS_TAG, "ResultCode == OK");
                            wxAuthData.put("wxAuthCode", authCode);
                            wxAuthData.put("appId", WXAuth.getOpenId());
                            data.put("wx_auth_data", wxAuthData);
                            result.put("code", 0);
                            result.put("data", data);
                        } else {
                            result.put("code", -1);
                        }
                        sendResponse(request, result.toString());
                        LOGGER.d(JS_TAG, result.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResult(request, -1, TextChecker.getErrMsg(resultCode));
                        LOGGER.d(JS_TAG, "Exception Occur！", e);
                    }
                }
            }
        });
    }

    /**
     * Starts face verification with sessionid, ext and facetype. The user id and PPU ticket are
     * added only when sessionid is empty. Code 0 answers with the face app id under
     * data.certify_data, and any other code answers -1, both with TextChecker's message. Unlike
     * faceVerify, nothing is sent to the server.
     */
    @JavascriptInterface
    public void doFaceVerify(@NonNull final WNBridgeRequest request) {
        Bundle params = new Bundle();
        params.putString("orderId", request.getStringParams("sessionid"));
        params.putString("ext", request.getStringParams("ext"));
        params.putString("faceType", request.getStringParams("facetype"));
        if (TextUtils.isEmpty(request.getStringParams("sessionid"))) {
            LOGGER.d(JS_TAG, "sessionid is empty!");
            params.putString("userId", LoginClient.getUserID());
            params.putString("ppu", LoginClient.getTicket("passport.58.com", "PPU"));
        }
        try {
            FaceVerify faceVerify = new FaceVerify();
            faceVerify.start(params, new IFaceVerify.CallBack() {
                @Override
                public void onResult(int resultCode, int verifyRet) {
                    LOGGER.d(JS_TAG, "resultCode " + resultCode + "verifyCode" + verifyRet);
                    JSONObject result = new JSONObject();
                    try {
                        result.put("msg", TextChecker.getErrMsg(resultCode));
                        if (resultCode == 0) {
                            LOGGER.d(JS_TAG, "resultCode is OK");
                            JSONObject data = new JSONObject();
                            JSONObject certify_data = new JSONObject();
                            FaceVerify faceVerify = new FaceVerify();
                            certify_data.put("appId", faceVerify.getFaceAppId());
                            data.put("certify_data", certify_data);
                            result.put("code", 0);
                            result.put("data", data);
                        } else {
                            result.put("code", -1);
                        }
                        sendResponse(request, result.toString());
                        LOGGER.d(JS_TAG, result.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResult(request, -1, TextChecker.getErrMsg(resultCode));
                        LOGGER.d(JS_TAG, "Exception Occur！", e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(request, -1, "人脸认证异常");
            LOGGER.d(JS_TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void doSynWechatInfo(@NonNull final WNBridgeRequest request) {
    }

    /**
     * Fetches gateway info and sends back its code and message. Unlike startGatewayChallenge, it
     * makes no network check, starts no loading state and sends no challenge request.
     */
    @JavascriptInterface
    public void doGatewayVerify(@NonNull final WNBridgeRequest request) {
        LOGGER.d(JS_TAG, "doGatewayVerify");
        int operator = NetworkUtil.toOperatorCode(NetworkUtil.getSimOperator(LoginSetting.appContext));
        LOGGER.d(JS_TAG, "本地API获取到的运营商数据是：" + operator);
        LoginClient.fetchGatewayInfo(new LoginClient.IGatewayCallBack() {
            @Override
            public void onGatewayCallBack(GatewayInfoBean gatewayInfo) {
                JSONObject result = new JSONObject();
                LOGGER.d(JS_TAG, "Gateway Json:" + gatewayInfo.getGatewayJson());
                try {
                    result.put("code", gatewayInfo.getCode());
                    result.put("msg", gatewayInfo.getMsg());
                    // With a non-zero code or no gateway JSON, the reply has only code and msg,
                    // with no data key.
                    if (gatewayInfo.getCode() == 0 && gatewayInfo.getGatewayJson() != null) {
                        JSONObject data = new JSONObject();
                        gatewayInfo.getGatewayJson().put("appId", LoginSetting.gatewayLoginAppId);
                        data.put("gateway_data", gatewayInfo.getGatewayJson());
                        // operator was read before the fetch started, and the callback only
                        // captures that value.
                        data.put("phone_data", new JSONObject().put("simtype", operator + ""));
                        result.put("data", data);
                    }
                    LOGGER.d(JS_TAG, result.toString());
                    sendResponse(request, result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult(request, -1, "网关认证失败");
                    LOGGER.d(JS_TAG, "Exception Occur！", e);
                }
            }
        });
    }

    /**
     * Offers to open the download page. Only the positive button acts: it starts a VIEW intent
     * from the application context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not
     * an activity. Any exception from the start, such as no app to handle it, is printed and
     * ignored.
     */
    private void showWeixinInstallDialog() {
        if (alertBusiness != null) {
            alertBusiness.showDialog("提示", "您尚未安装微信，是否现在下载安装", "是", "否", new IDialogCallback() {
                @Override
                public void onNegativeBtnClick() {

                }

                @Override
                public void onBackClick() {

                }

                @Override
                public void onPositiveBtnClick() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://weixin.qq.com/m"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LoginSetting.appContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Listener for callPhoneLogin, replaced on each call after the old one is unregistered.
     */
    private SimpleLoginCallback phoneLoginCallback;
    /**
     * Listener for thirdBindOrUnBind. finishThirdCallback and finishThirdBind unregister it and
     * set it to null.
     */
    private SimpleLoginCallback thirdCallback;


    /**
     * Final step shared by the face and gateway challenges: logs in with the direct URL from the
     * server. On success it marks the jump as succeeded in UserCenter. On failure it shows the
     * server message as a toast. Both cases end loading and send the bean's raw JSON. A network
     * error ends loading, shows a toast and sends -1 with the -777 text.
     */
    final void sendLoginRequest(final WNBridgeRequest request, String directUrl) {
        if (isUnavailable()) {
            LOGGER.e(JS_TAG, "Activity is recycled");
            return;
        }
        if (loginRequest != null) {
            loginRequest.cancel();
        }
        loginRequest = PassportRequests.loginByDirectUrl(directUrl, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean data) {
                notifyLoadFinished();
                if (data.isSucc()) {
                    UserCenter.getUserInstance().setJumpToOtherSuccess(data);
                } else {
                    String result = data.getMsg();
                    LOGGER.d(JS_TAG, result);
                    ToastUtil.show(result);
                }
                sendResponse(request, data.getJsonResult());
            }

            @Override
            public void onError(Exception exception) {
                LOGGER.d(JS_TAG, exception != null ? exception.getMessage() : "");
                notifyLoadFinished();
                String result = ErrorCode.getErrorMsg(-777);
                ToastUtil.show(result);
                sendResult(request, -1, result);
            }
        }).exec();
    }

    /**
     * Sends the SDK verify code for the session to the server and forwards the server's raw JSON
     * reply. A network error sends -1 with TextChecker's message for 2. The request is not stored
     * in any field.
     */
    private void ensureFaceVerify(final WNBridgeRequest request, int verifyCode, String sessionId, String faceType, String ext) {
        WuBaRequest wuBaRequest = PassportRequests.ensureFaceVerify(verifyCode, sessionId, faceType, ext, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean data) {
                LOGGER.d(JS_TAG, "doEnsureFaceVerify success , " + data.getJsonResult());
                sendResponse(request, data.getJsonResult());
            }

            @Override
            public void onError(Exception exception) {
                LOGGER.d(JS_TAG, "doEnsureFaceVerify error", exception);
                sendResult(request, -1, TextChecker.getErrMsg(2));
            }
        });
        wuBaRequest.exec();

    }

    /**
     * Sends the face result to the server as a challenge, reading sessionid, ext, verifyType and
     * challengeToken again from the original request. A successful bean continues to
     * sendLoginRequest with the returned direct URL. A failed bean or an error goes to
     * handleFailure.
     */
    private void sendChallengeRequest(final WNBridgeRequest request, String appId, String verifyCode) {
        String sessionId = request.getStringParams("sessionid");
        String ext = request.getStringParams("ext");
        String verifyType = request.getStringParams("verifyType");
        String challengeToken = request.getStringParams("challengeToken");
        // sendLoginRequest or handleFailure ends the loading state started here.
        notifyLoading();
        if (challengeRequest != null) {
            challengeRequest.cancel();
        }
        challengeRequest = PassportRequests.faceChallenge(appId, verifyType, verifyCode, ext, sessionId, challengeToken, new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean data) {
                if (data.isSucc()) {
                    sendLoginRequest(request, data.getDirectUrl());
                } else {
                    handleFailure(data);
                }
            }

            @Override
            public void onError(Exception exception) {
                handleFailure(null);
            }

            // Uses the same rules as ChallengeResultCallback.handleFailure: an empty or missing
            // server message falls back to the -132 text.
            private void handleFailure(PassportCommonBean bean) {
                String msg;
                if (bean != null) {
                    msg = bean.getMsg();
                } else {
                    msg = "";
                }
                if (TextUtils.isEmpty(msg)) {
                    msg = ErrorCode.getErrorMsg(-132);
                }
                LOGGER.d(JS_TAG, msg);
                notifyLoadFinished();
                ToastUtil.show(msg);
                sendResult(request, -1, msg);
            }
        }).exec();
    }

    /**
     * The listener is unregistered and cleared before the reply, so the next thirdBindOrUnBind
     * starts without it.
     */
    private void finishThirdCallback(@NonNull WNBridgeRequest request, int errorCode, String msg) {
        LoginClient.unregister(thirdCallback);
        thirdCallback = null;
        sendResult(request, errorCode, msg);
    }

    /**
     * Sends the server data string unchanged as the raw response, after removing the listener.
     */
    private void finishThirdBind(@NonNull WNBridgeRequest request, String msg) {
        LoginClient.unregister(thirdCallback);
        thirdCallback = null;
        sendResponse(request, msg);
    }

    /**
     * Avatar variant of the picker: passes true and diam to PhotoPicker, and AvatarPickCallback
     * submits the picked file under entranceId.
     */
    private void openPhotoPicker(int diam, int type, String entranceId, WNBridgeRequest request) {
        PhotoPicker.startPickActivity(true, diam, type, new AvatarPickCallback(this, entranceId, request));
    }

    /**
     * Builds {code:-1, msg, nativecode:-888} for doNetworkRequest, whose failures reach the page
     * as a response body, not through sendResult.
     */
    @NonNull
    private String buildErrorResult(String msg) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("code", -1);
            resultJson.put("msg", msg);
            resultJson.put("nativecode", -888);
        } catch (JSONException e) {
            e.printStackTrace();
            LOGGER.d(JS_TAG, "generateResultStr encode jsonObject error", e);
        }
        return resultJson.toString();
    }

    /**
     * Forwards a request the page defines. url, method and three JSON groups (encrypted,
     * unencrypted and clear) go to PassportRequests.hybridRequest when isSign is true, and to
     * commonRequest otherwise. Every outcome replies through sendResponse: the bean's JSON on
     * success, or buildErrorResult with -4 (no context, or a throw while building), -999 (no
     * network) or -777 (request error).
     */
    private void doNetworkRequest(final WNBridgeRequest request, boolean isSign) {
        LOGGER.d(JS_TAG, "request start , " + request.toString());
        // The context is only checked, not passed on. A null activity falls back to the
        // application context before the check.
        Context context = getActivity();
        if (context == null) {
            context = LoginSetting.appContext;
        }
        if (context == null) {
            LOGGER.d(JS_TAG, "requestNetWork ,context is null ");
            sendResponse(request, buildErrorResult(ErrorCode.getErrorMsg(-4)));
            return;
        }

        // Example: with the network off, the page receives code -1, the -999 message and
        // nativecode -888.
        if (!NetworkUtil.isNetworkAvailable()) {
            LOGGER.d(JS_TAG, "request net work error , " + request.toString());
            sendResponse(request, buildErrorResult(ErrorCode.getErrorMsg(-999)));
            return;
        }
        RequestCallback<PassportCommonBean> callback = new RequestCallback<PassportCommonBean>() {
            @Override
            public void onSuccess(PassportCommonBean data) {
                LOGGER.d(JS_TAG, "request success , " + data.getJsonResult());
                sendResponse(request, data.getJsonResult());
            }

            @Override
            public void onError(Exception exception) {
                LOGGER.d(JS_TAG, "request exception", exception);
                sendResponse(request, buildErrorResult(ErrorCode.getErrorMsg(-777)));
            }
        };
        WuBaRequest wuBaRequest;
        try {
            String url = request.getStringParams("url");
            JSONObject encryptData = request.getJsonParams("cipherdata_encrypt");
            JSONObject unencryptData = request.getJsonParams("cipherdata_unencrypt");
            JSONObject clearData = request.getJsonParams("cleardata");
            String method = request.getStringParams("method");
            if (isSign) {
                wuBaRequest = PassportRequests.hybridRequest(url, method, encryptData, unencryptData, clearData, callback);
            } else {
                wuBaRequest = PassportRequests.commonRequest(url, method, encryptData, unencryptData, clearData, callback);
            }
            wuBaRequest.exec();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.d(JS_TAG, "request exception", e);
            sendResponse(request, buildErrorResult(ErrorCode.getErrorMsg(-4)));
        }
    }

    /**
     * Parses passportdata into a bean. A successful bean with at least one account stores the
     * accounts, dispatches -16 with true and closes the page. A successful bean with no accounts,
     * a null bean or a parse exception goes to reportAuthError. A failed bean shows its message as
     * a toast and dispatches -16 with false, and the page stays open.
     */
    @JavascriptInterface
    public void authFinished(@NonNull WNBridgeRequest request) {
        final String passportData = request.getStringParams("passportdata");
        try {
            PassportCommonBean passportCommonBean = ResponseParser2.parsePassportCommon(passportData);
            if (passportCommonBean != null) {
                if (passportCommonBean.isSucc()) {
                    if (passportCommonBean.getAccounts() != null && passportCommonBean.getAccounts().size() > 0) {
                        MultiTicketsManager.getInstance().updateAccounts(passportCommonBean.getAccounts());
                        LOGGER.d(JS_TAG, "onFinishedInMainThread InternalDispatcher.CODE_AUTH_FINISHED call");
                        InternalDispatcher.dispatch(-16, true, ErrorCode.getErrorMsg(-136), passportCommonBean);
                        finishActivity();
                    } else {
                        LOGGER.d(JS_TAG, "onFinishedInMainThread:getAccounts is null or size < 0");
                        reportAuthError();
                    }
                } else {
                    ToastUtil.show(passportCommonBean.getMsg());
                    InternalDispatcher.dispatch(-16, false, ErrorCode.getErrorMsg(-136), passportCommonBean);
                }
            } else {
                reportAuthError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportAuthError();
        }
    }

    /**
     * Shows the -101 message as a toast, then dispatches -16 with false and a bean coded -101 that
     * carries that message. The activity is not closed.
     */
    private void reportAuthError() {
        PassportCommonBean passportCommonBean = new PassportCommonBean();
        String result = ErrorCode.getErrorMsg(-101);
        ToastUtil.show(result);
        passportCommonBean.setCode(-101);
        passportCommonBean.setMsg(result);
        InternalDispatcher.dispatch(-16, false, result, passportCommonBean);
    }
}
