/*
 * Exposes the login library to the host app as static entry points, and most methods only log and
 * forward to a manager such as LoginInfoManager, LoginBasicInfoManager, MultiTicketsManager,
 * AccountCache or NetConfigManager. The class keeps three pieces of shared state: a lock-guarded
 * list of weakly held LoginCallback objects, a map from an Activity or Context key to a weakly
 * held RequestHelper, and one lazily created AuthPresenter. Password, phone-code, gateway and
 * password-reset calls validate their input, then reuse or create the RequestHelper for their host
 * and hand the work to it. launch() fills defaults into a Request's parameter Bundle through
 * configRequest() before LoginReporter dispatches it, and most deprecated overloads only call
 * their newer equivalents.
 */
package com.dortefen.loginsdk.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortefen.loginsdk.actionlog.ActionLogBuilder;
import com.dortefen.loginsdk.actionlog.ActionLogRecorder;
import com.dortefen.loginsdk.actionlog.ActionLogReporter;
import com.dortefen.loginsdk.activity.account.UploadUserInfoController;
import com.dortefen.loginsdk.activity.account.UserCommonWebActivity;
import com.dortefen.loginsdk.activity.account.ValidatePpuTask;
import com.dortefen.loginsdk.auth.bean.ResponseAuthBean;
import com.dortefen.loginsdk.authcenter.NetConfigManager;
import com.dortefen.loginsdk.biometric.UserBiometricManager;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.internal.RequestHelper;
import com.dortefen.loginsdk.internal.TokenProvider;
import com.dortefen.loginsdk.internal.gateway.AccountCache;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.AuthPresenter;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.GatewayInfoBean;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.NameAvatarResponse;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.network.factory.NetWorkFactory;
import com.dortefen.loginsdk.qr.IQRCallback;
import com.dortefen.loginsdk.qr.QRHandler;
import com.dortefen.loginsdk.qr.QRHandlerImpl;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.userinfo.LoginBasicInfoManager;
import com.dortefen.loginsdk.userinfo.LoginInfoManager;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ContentChecker;
import com.dortefen.loginsdk.utils.ErrorCode;
import com.dortefen.loginsdk.utils.NetworkUtil;
import com.dortefen.loginsdk.utils.TextChecker;
import com.dortefen.uc.RsaCryptService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录模块接口类。用于处理账号登录的所有操作。
 */
public class LoginClient {

    /**
     * Monitor held for every read and write of registeredCallbacks in register, unregister and
     * getRegisteredCallback, so a scan and the add or remove that follows it happen as one step.
     */
    final static Object callbackLock = new Object();

    /**
     * Callbacks are held weakly, so registering does not keep a listener alive. An entry's get()
     * may therefore return null once its listener is collected, and every scan here and every
     * caller of getRegisteredCallback must allow for that.
     */
    static List<WeakReference<LoginCallback>> registeredCallbacks = new ArrayList<>();

    /**
     * Maps the key built by instanceKey() for an Activity or Context to the RequestHelper serving
     * it. The helper is held weakly, so it can be collected and is then replaced on the next
     * obtain call.
     */
    static Map<String, WeakReference<RequestHelper>> pendingRequests = new HashMap<>();

    /**
     * QR protocol parser used by isSupportProtocol and handleProtocol; it is created once and
     * shared by all callers.
     */
    private static QRHandler protocolHandler = new QRHandlerImpl();

    private static String logTag = "LoginClient";

    /**
     * Created on the first requestAuth call and set back to null by authUIAction once an update
     * arrives, so at most one presenter is held here and a later requestAuth starts a new one.
     */
    private static AuthPresenter authPresenter;
    /**
     * Serves both as the view attached to authPresenter and as its request-auth action. Whichever
     * path delivers the update, the handler ignores the data and tears the presenter down.
     */
    private static UIAction authUIAction = new UIAction<Pair<Boolean, PassportCommonBean>>() {
        @Override
        public void onUpdateUIElements(Pair<Boolean, PassportCommonBean> data) {
            // Detaching before the reference is dropped unhooks this action from the presenter.
            // Without the null that follows, the next requestAuth would skip creation and reuse
            // the detached presenter.
            authPresenter.detach();
            authPresenter = null;
        }
    };

    /**
     * Result hook shared by fetchGatewayInfo, fetchPhoneInfo and prefetchPhoneInfo; checkMobile
     * also implements it to chain its server check after a prefetch.
     */
    public interface IGatewayCallBack{
        void onGatewayCallBack(GatewayInfoBean prefetchBean);
    }


    /**
     * No instances: every member is static and all state lives in static fields.
     */
    private LoginClient() {
    }


    /**
     * 在app完成Auth 1.0网络数据请求后，可调用该方法，将数据给loginSDK
     * @param authTokenBean Auth 1.0请求结果数据
     */
    public static void callbackAuthTokenFinished(@NonNull ResponseAuthBean authTokenBean) {
        LOGGER.d(logTag, "callbackAuthTokenFinished, authTokenBean:" + authTokenBean);
        // The host's auth response goes straight to the NetConfigManager singleton; nothing is
        // stored in this class.
        NetConfigManager.getInstance().onAuthTokenFinished(authTokenBean);
    }

    /**
     * 处理授权请求的加密数据
     * @param requestEncryptData 请求的加密数据
     */
    public static void handleRequestAuthData(@NonNull String requestEncryptData) {
        LOGGER.d(logTag, "handleRequestAuthData, requestEncryptData:" + requestEncryptData);
        // Both encrypted-data handlers only log the payload and forward it unchanged to
        // NetConfigManager.
        NetConfigManager.getInstance().handleRequestAuthData(requestEncryptData);
    }

    /**
     * 处理授权返回的加密数据
     * @param responseEncryptData 返回的加密数据
     */
    public static void handleResponseAuthData(@NonNull String responseEncryptData) {
        LOGGER.d(logTag, "handleResponseAuthData, responseEncryptData" + responseEncryptData);
        NetConfigManager.getInstance().handleResponseAuthData(responseEncryptData);
    }

    /**
     * 判断是否支持指定App的授权
     * @param authAppName 授权App名称
     * @return
     */
    public static boolean isSupportAuth(String authAppName) {
        LOGGER.d(logTag, "isSupportAuth, authAppName:" + authAppName);
        // The answer comes entirely from NetConfigManager; this method adds only a debug log.
        return NetConfigManager.getInstance().isSupportAuth(authAppName);
    }

    /**
     * 发起授权请求
     * @param activity   上下文activity对象
     * @param authSource 授权来源
     * @return
     */
    public static boolean requestAuth(@NonNull Activity activity, @NonNull String authSource) {
        LOGGER.d(logTag, "requestAuth, activity:" + activity + "authSource:" + authSource);
        // If a presenter from an earlier call is still held, it is reused, and the activity passed
        // to this call is not used for the request.
        if (authPresenter == null) {
            (authPresenter = new AuthPresenter(activity)).attach(authUIAction);
            authPresenter.addRequestAuthAction(authUIAction);
        }
        // Always returns true after forwarding authSource, so a failure inside the presenter is
        // not reflected in the return value.
        authPresenter.requestAuth(authSource);
        return true;
    }

    /**
     * 判断当前手机网关登录功能是否可用。可在每次SDK操作时入口调用。
     * @return
     */
    public static boolean canGatewayLogin() {
        // Asks AccountCache for its availability flag and starts no gateway or network work.
        return AccountCache.isGatewayLoginAvailable();
    }

    /**
     * 获取网关信息
     * @param iGatewayCallBack 结果回调
     */
    public static void fetchGatewayInfo(IGatewayCallBack iGatewayCallBack) {
        LOGGER.d(logTag, "fetchGatewayInfo, iGatewayCallBack" + iGatewayCallBack);
        // All three gateway methods use the prefetch manager from AccountCache and deliver their
        // result through the given IGatewayCallBack, which is passed on without a null check here.
        AccountCache.getPrefetchManager().fetchGatewayInfo(iGatewayCallBack);
    }

    /**
     * 根据预取号结果获取手机信息
     * @param prefetchBean     预取号结果
     * @param iGatewayCallBack 结果回调
     */
    public static void fetchPhoneInfo(GatewayInfoBean prefetchBean, IGatewayCallBack iGatewayCallBack) {
        LOGGER.d(logTag, "fetchPhoneInfo, prefetchBean:" + prefetchBean + "iGatewayCallBack" + iGatewayCallBack);
        AccountCache.getPrefetchManager().fetchPhoneInfo(prefetchBean, iGatewayCallBack);
    }

    /**
     * 网关预取号
     * @param iGatewayCallBack 结果回调
     */
    public static void prefetchPhoneInfo(IGatewayCallBack iGatewayCallBack) {
        LOGGER.d(logTag, "prefetchPhoneInfo,iGatewayCallBack" + iGatewayCallBack);
        AccountCache.getPrefetchManager().prefetchPhoneInfo(iGatewayCallBack);
    }

    /**
     * Cancels the RequestHelper registered for this Activity and removes its map entry, so the
     * next login call from the same Activity builds a new helper.
     */
    public static void cancelNonUIRequests(Activity activity) {
        LOGGER.d(logTag, "cancelNonUIRequests, activity:" + activity);

        String instanceKey = instanceKey(activity);

        // The key must be built by instanceKey() exactly as obtainActivityHelper builds it, or the
        // lookup misses and nothing is cancelled.
        WeakReference<RequestHelper> wkHelper = pendingRequests.get(instanceKey);
        // The referent is checked because the helper may already have been collected; in that case
        // only the stale entry is removed.
        if (wkHelper != null && wkHelper.get() != null) {
            wkHelper.get().cancel();
        }
        // Runs even when no helper was found; removing a missing key changes nothing.
        pendingRequests.remove(instanceKey);
    }


    /**
     * Asks the server to match the logged-in account against the gateway's phone result and
     * answers through callback.onResult with a PassportCommonBean, or with null when a request
     * succeeds with no body.
     */
    public static void checkMobile(final ILoginCallback<PassportCommonBean> callback) {
        LOGGER.d(logTag, "checkMobile start");

        // With no callback there is nobody to answer, so the method returns before checking login
        // state and sends no action log.
        if (callback == null) {
            LOGGER.d(logTag, "拓展网关能力 , callback = null");
            return;
        }

        // Not logged in: reply at once with code -1 and record event 10249 with the same code and
        // message; no gateway or network work starts.
        if (!isLogin()) {
            LOGGER.d(logTag, "checkMobile ，无登录态");
            PassportCommonBean passportCommonBean = new PassportCommonBean();
            passportCommonBean.setCode(-1);
            passportCommonBean.setMsg("未登录");
            callback.onResult(passportCommonBean);

            ActionLogBuilder.begin(10249L)
                    .put("code", "-1")
                    .put("msg", "未登录")
                    .send();
            return;
        }

        // Wrapped in a Runnable so the same request can be sent either directly or from the
        // prefetch callback below.
        final Runnable checkMobileRunnable = new Runnable() {
            @Override
            public void run() {
                PassportRequests.checkMobile(new RequestCallback<PassportCommonBean>() {
                    @Override
                    public void onError(Exception error) {
                        // A request error becomes a code -1 bean, so the caller gets a result
                        // object instead of the exception, and event 10249 records that code.
                        LOGGER.d(logTag, "匹配服务端失败", error);
                        PassportCommonBean response = new PassportCommonBean();
                        response.setCode(-1);
                        response.setMsg("服务端请求失败");
                        ActionLogBuilder.begin(10249L)
                                .put("code", "-1")
                                .put("msg", "服务端请求失败")
                                .send();
                        callback.onResult(response);
                    }
                    @Override
                    public void onSuccess(PassportCommonBean response) {
                        // A null success body skips the action log but is still handed to the
                        // callback as null, so callers must handle a null bean.
                        if (response != null) {
                            LOGGER.d(logTag, "匹配服务端结果返回 , code=" + response.getCode() + " , msg=" + response.getMsg());
                            ActionLogBuilder.begin(10249L)
                                    .put("code", String.valueOf(response.getCode()))
                                    .put("msg", response.getMsg())
                                    .send();
                        }
                        callback.onResult(response);
                    }
                });
            }
        };

        // A non-empty cached gateway result means no prefetch is needed, so the request starts
        // straight away.
        if (!TextUtils.isEmpty(AccountCache.getPrefetchManager().getGatewayResult())) {
            // 有网关结果
            LOGGER.d(logTag, "有网关结果, 直接请求，" + AccountCache.getPrefetchManager().getGatewayResult());
            checkMobileRunnable.run();
        } else {
            //先进行网关预取号，再请求checkMobile
            LOGGER.d(logTag, "无网关结果, 进行网关预取号，在匹配");
            // Otherwise prefetch first. The callback sends the request whatever the outcome, even
            // when the bean is null, so the server check is made even if no gateway result was
            // obtained.
            prefetchPhoneInfo(new IGatewayCallBack() {
                @Override
                public void onGatewayCallBack(GatewayInfoBean gatewayInfoBean) {
                    if (gatewayInfoBean != null) {
                        LOGGER.d(logTag, "网关预取完成, " + gatewayInfoBean.getCode() + " , " + gatewayInfoBean.getPhone());
                    }
                    // Runs on whatever thread the prefetch manager uses to deliver its callback.
                    checkMobileRunnable.run();
                }
            });
        }
    }


    /**
     * 获取用于生成二次验证密钥的设备唯一编码，该密钥用于需要安全保护的接口参数。
     *
     * @return
     */
    public static String getFingerPoint() {
        // Fills the network factory's template and encrypts it with RsaCryptService; the encrypted
        // text is written to the log before it is returned.
        String result = RsaCryptService.encryptText(NetWorkFactory.fillTemplate());
        LOGGER.d(logTag, "getFingerPoint：" + result);
        return result;
    }

    /**
     * 获取当前用户的Ticket。 该接口用于获取当前用户指定域的某一个Cookie值。
     *
     * @param domain cookie的域名。
     * @return
     */
    public static String getTicket(String domain) {
        // Only the domain is logged; the ticket value is written as *** so it does not appear in
        // the log.
        String ticket = MultiTicketsManager.getInstance().getTicket(domain);
        LOGGER.d(logTag, "getTicket, domain" + domain + " ticket***");
        return ticket;
    }

    /**
     * @deprecated 请使用{@link LoginClient#getTicket(String)}替换
     */
    @Deprecated
    public static String getTicket(Context context, String domain) {
        // Kept for older callers; the Context is not used.
        return getTicket(domain);
    }

    /**
     * 获取当前用户的Ticket。 该接口用于获取当前用户指定域的某一个Cookie值。
     *
     * @param domain cookie的域名。
     * @param key    cookie对应的key值。
     * @return
     */
    public static String getTicket(String domain, String key) {
        // Same as getTicket(String) but selects one cookie by key within the domain.
        String ticket = MultiTicketsManager.getInstance().getTicket(domain, key);
        LOGGER.d(logTag, "getTicket, domain:" + domain + " key:" + key + " ticket***");
        return ticket;
    }

    /**
     * @deprecated 请使用{@link LoginClient#getTicket(String, String)}替换
     */
    @Deprecated
    public static String getTicket(Context context, String domain, String key) {
        return getTicket(domain, key);
    }

    /**
     * 获取当前用户的性别
     *
     * @return
     */
    public static int getGender() {
        int gender = LoginBasicInfoManager.getInstance().getGender();
        LOGGER.d(logTag, "getGender:" + gender);
        return gender;
    }


    /**
     * 清除Logger记录的日志
     */
    public static void clearLog() {
        LOGGER.d(logTag, "clearLog");
        LOGGER.clearLog();
    }

    /**
     * 上传登录日志
     *
     * @param time 日志时间
     */
    public static void uploadLoginLog(String time) {
        // An empty or null time is rejected here with a log line, so LOGGER.uploadLog only
        // receives a non-empty string from this method.
        if (!TextUtils.isEmpty(time)) {
            LOGGER.uploadLog(time);
        } else {
            LOGGER.d(logTag, "uploadLoginLog time is null or empty");
        }
    }

    /**
     * 获取当前SDK的版本信息。
     *
     * @return
     */
    public static String getSdkDesc() {
        // The version and build time are a fixed literal written twice, once for the log and once
        // as the return value, so both copies must be changed together.
        LOGGER.d(logTag, "getSdkDesc:" + "sdk version：2.4.3.26\nsdk build time：2021-12-01 17:31");
        return "sdk version：2.4.3.26\nsdk build time：2021-12-01 17:31";
    }

    /**
     * 校验当前用户的ppu cookie
     *
     * @param isSwitchAccount 是否切换了账户登录
     */
    public static void checkPPU(boolean isSwitchAccount) {
        LOGGER.d(logTag, "checkPPU, isSwitchAccount:" + isSwitchAccount);
        // isSwitchAccount is passed through unchanged; the check itself happens in
        // ValidatePpuTask.
        ValidatePpuTask.checkPpu(isSwitchAccount);
    }

    /**
     * 获取当前登录账号的昵称
     *
     * @return
     */
    public static String getNickname() {
        String nickname = LoginBasicInfoManager.getInstance().getNickname();
        LOGGER.d(logTag, "getNickname:" + nickname);
        return nickname;
    }

    /**
     * @deprecated 请使用{@link LoginClient#getNickname()}替换
     */
    @Deprecated
    public static String getNickname(Context context) {
        return getNickname();
    }

    /**
     * 获取登录的App来源
     */
    public static String getLoginAppSource() {
        LOGGER.d(logTag, "getLoginAppSource");
        // Returns LoginSetting.appId as it is currently set.
        return LoginSetting.appId;
    }

    /**
     * 注册登录回调。可多次注册，与{@link LoginClient#unregister(LoginCallback)}成对使用。
     *
     * @param loginCallback 登录回调对象
     */
    public static void register(LoginCallback loginCallback) {
        LOGGER.d(logTag, "register:" + loginCallback);

        // A null listener is ignored, which keeps nulls out of the list so register and unregister
        // never compare against a null callback.
        if (loginCallback == null) {
            return;
        }

        //过滤重复的回调对象
        synchronized (callbackLock) {
            // Duplicates are found by identity (==), so two distinct objects that are equal() are
            // both registered, while the same object registered twice is kept once.
            for (WeakReference<LoginCallback> ref : registeredCallbacks) {
                if (ref != null && ref.get() == loginCallback) {
                    return;
                }
            }
            // Only the weak reference is stored; the caller must hold its own strong reference for
            // as long as it wants login events.
            registeredCallbacks.add(new WeakReference<LoginCallback>(loginCallback));
            LOGGER.log("register with new call:" + loginCallback.toString());
        }
    }

    /**
     * 注销登录回调。与{@link LoginClient#register(LoginCallback)}成对使用。
     *
     * @param loginCallback 注册的登录回调对象
     */
    public static void unregister(LoginCallback loginCallback) {
        LOGGER.d(logTag, "unregister:" + loginCallback);
        if (loginCallback == null) {
            return;
        }

        synchronized (callbackLock) {
            WeakReference<LoginCallback> involvedRef = null;
            // Only the first reference whose referent is this exact object is removed; register
            // keeps a second live reference to the same object from being added.
            for (WeakReference<LoginCallback> ref : registeredCallbacks) {
                if (ref != null && ref.get() == loginCallback) {
                    involvedRef = ref;
                    break;
                }
            }
            if (involvedRef != null && registeredCallbacks.contains(involvedRef)) {
                LOGGER.log("remove registered call:" + loginCallback.toString());
                registeredCallbacks.remove(involvedRef);
            }
        }
    }

    /**
     * 从LoginSDK内存中获取已注册的回调引用。
     *
     * @return
     */
    @Nullable
    public static WeakReference<LoginCallback>[] getRegisteredCallback() {
        // Copies the list into an array while holding the lock, so callers can iterate the
        // snapshot without racing register or unregister.
        WeakReference<LoginCallback>[] callbacks = null;
        synchronized (callbackLock) {
            // An empty registry yields null rather than an empty array, which is why the method is
            // @Nullable; callers must also treat each element's get() as possibly null.
            if (registeredCallbacks.size() <= 0) {
                return null;
            }
            // Sizing the array to the list lets toArray fill this array in place instead of
            // allocating another.
            callbacks = new WeakReference[registeredCallbacks.size()];
            registeredCallbacks.toArray(callbacks);
        }
        return callbacks;
    }

    /**
     * 获取当前用户的信息端ID。
     *
     * @return
     */
    public static String getUserID() {
        String userId = LoginInfoManager.getInstance().getUserId();
        LOGGER.d(logTag, "getUserID:" + userId);
        return userId;
    }

    /**
     * @deprecated 请使用{@link LoginClient#getUserID()}替换
     */
    @Deprecated
    public static String getUserID(Context context) {
        return getUserID();
    }

    /**
     * 检查当前用户是否已登录。
     *
     * @return
     */
    public static boolean isLogin() {
        // Login state comes from LoginInfoManager; doValidateLoginStatusOperate reads the same
        // flag without logging it.
        boolean isLogin = LoginInfoManager.getInstance().isLogin();
        LOGGER.d(logTag, "isLogin" + isLogin);
        return isLogin;
    }

    /**
     * @deprecated 请使用{@link LoginClient#isLogin()}替换
     */
    @Deprecated
    public static boolean isLogin(Context context) {
        return isLogin();
    }

    /**
     * 获取当前用户的头像URL
     *
     * @return
     */
    public static String getUserHeaderImageUrl() {
        String headImage = LoginBasicInfoManager.getInstance().getBindHead();
        LOGGER.d(logTag, "getUserHeaderImageUrl:" + headImage);
        return headImage;
    }

    /**
     * @deprecated 请使用{@link LoginClient#getUserHeaderImageUrl()}替换
     */
    @Deprecated
    public static String getUserHeaderImageUrl(Context context) {
        return getUserHeaderImageUrl();
    }

    /**
     * 获取全部用户的生物识别信息
     *
     * @param type     查询类型
     * @param callback 结果回调
     */
    public static void getAllUserBiometricInfo(int type, ICallback<List<UserBiometricBean>> callback) {
        LOGGER.d(logTag, "getAllUserBiometricInfo");
        // Both biometric lookups answer through ICallback, and type is passed to
        // UserBiometricManager without any range check here.
        UserBiometricManager.getInstance().getAllUserBiometricInfo(type, callback);
    }

    /**
     * 根据uid获取用户的生物识别信息
     *
     * @param uid      用户ID
     * @param type     查询类型
     * @param callback 结果回调
     */
    public static void getUserBiometricByUid(String uid, int type, ICallback<UserBiometricBean> callback) {
        LOGGER.d(logTag, "getUserBiometricByUid: uid = ", uid);
        UserBiometricManager.getInstance().getUserBiometricByUid(uid, type, callback);
    }

    /**
     * 更改当前用户的头像和昵称信息。
     *
     * @param nickName 昵称。
     * @param headFile 头像。
     */
    public static void updateUserInfo(@Nullable String nickName, @Nullable File headFile, ICallback<NameAvatarResponse> callback) {
        // Delegates with a null userID; either nickName or headFile may be null.
        updateUserInfo(null, nickName, headFile, callback);
    }

    /**
     * 更改当前用户的头像和昵称信息。
     * @param userID    用户ID。
     * @param nickName  昵称。
     * @param headFile  头像。
     * @param callback  结果返回接口，由ICallback回调。
     */
    public static void updateUserInfo(String userID, @Nullable String nickName, @Nullable File headFile, ICallback<NameAvatarResponse> callback) {
        LOGGER.d(logTag, "updateUserInfo, nickName:" + nickName + " headFile:" + headFile + " call" + callback);

        // A new controller is made per call and holds its own callback, so overlapping updates
        // share no state through this class.
        UploadUserInfoController uploadUserInfoController = new UploadUserInfoController();
        uploadUserInfoController.setCallback(callback);

        uploadUserInfoController.uploadAvatarWithText(userID, nickName, headFile);
    }

    /**
     * 统一登录接口方法
     * 统一使用{@link LoginClient#launch(Context, Request) launch()}接口
     *
     * @param context 用于启动登录Activity的上下文对象
     * @param request 请求对象
     */
    public static void launch(Context context, Request request) {
        // request must be non-null, since getParams() is called on it without a check. Its params
        // are stored in LoginSetting.extras and the logged-in flag is cleared before configRequest
        // edits the Bundle and LoginReporter dispatches, so the screen that opens sees the reset
        // state.
        LOGGER.d(logTag, "launch, context:" + context + "request" + request);
        //记录extra参数
        LoginSetting.extras = request.getParams();
        //拉起登录操作，清理之前登录状态
        LoginSetting.setLoggedIn(false);
        // The privacy toast is marked pending on every launch, whatever the request's operate
        // code.
        LoginSetting.setPrivacyToastPending(true);

        //记录请求
        ActionLogRecorder.recordRequest(request);

        // Defaults for the social and biometric entries are filled in before dispatch;
        // configRequest holds the rules.
        configRequest(request);
        // When handleRequest returns false, the failure is reported through
        // LoginReporter.reportResult with a false success flag and the "服务不支持" message instead of
        // throwing.
        if (LoginReporter.handleRequest(context, request)) {
            LOGGER.log("start handle request:" + request.toString());
        } else {
            PassportCommonBean passportCommonBean = new PassportCommonBean();
            passportCommonBean.setMsg("服务不支持");
            LoginReporter.reportResult(0, false, "服务不支持", LoginSDKBeanParser.getLoginSDKBean(passportCommonBean, request));
            LOGGER.log("Request not supported!!");
        }
    }

    /**
     * 通用的H5页面拉起接口方法，用于获取真实链接
     * @param params        String与String键值对
     * @param callback      回调接口
     */
    public static void launchH5(HashMap<String, String> params, final ILoginCallback<String> callback) {

        // Missing input (no application context yet, null or empty params, or no callback) ends
        // the call with a fixed code -1 JSON string, delivered only when a callback exists.
        if (LoginSetting.appContext == null || params == null || params.isEmpty() || callback == null) {
            LOGGER.d(logTag, "launchH5 , WubaSetting.applicationContext = null or params = null or callback = null");
            if (callback != null) {
                callback.onResult("{\"code\":-1,\"msg\":\"请求错误\"}");
            }
            return;
        }

        // Without a network the page is not opened; the callback gets the -999 error encoded as
        // JSON, or a fixed code -1 string if encoding throws.
        if(!NetworkUtil.isNetworkAvailable()){
            String errorResult;
            try {
                PassportCommonBean response = new PassportCommonBean();
                response.setCode(-999);
                response.setMsg(ErrorCode.getErrorMsg(-999));
                JSONObject jsonObject = new JSONObject();
                response.encode(jsonObject);
                errorResult = jsonObject.toString();
            } catch (Exception e) {
                LOGGER.d(logTag, "getRealUrl#result encode json ex", e);
                //兜底文案
                errorResult = "{\"code\":-1,\"msg\":\"网络不可用\"}";
            }
            if (callback != null) {
                callback.onResult(errorResult);
            }
            LOGGER.d(logTag, "launchH5 ,error result:" + errorResult);
            return;
        }

        // The application context is used because this method takes no Activity; starting an
        // Activity from a non-Activity context requires the FLAG_ACTIVITY_NEW_TASK set below.
        Context applicationContext = LoginSetting.appContext;
        Intent intent = new Intent(applicationContext, UserCommonWebActivity.class);
        // Params are copied into a new HashMap so later changes by the caller do not alter what
        // the page receives.
        intent.putExtra("com.dortefen:loginsdk:web_jump_get_real_url_params", new HashMap<String, String>(params));
        // The page gets a default Request with operate 22 and the jump type get_real_url. Only the
        // token from TokenProvider.createBusinessToken travels with the Intent, not the callback
        // object.
        intent.putExtra("request", new Request.Builder().setOperate(22).create());
        intent.putExtra("com.dortefen:loginsdk:web_jump_type", "get_real_url");
        intent.putExtra("com.dortefen:loginsdk:web_jump_business_token", TokenProvider.createBusinessToken(callback));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * 用于用户使用 [用户名+密码] 进行登录的操作接口
     *
     * @param activity 用于启动登录Activity的上下文对象
     * @param userName 用户名。
     * @param password 密码。
     * @return 返回true标示发送请求成功，返回false标示校验失败。
     */
    public static boolean requestLoginWithAccountPassword(@NonNull Activity activity, @NonNull String userName, @NonNull String password) {
        LOGGER.d(logTag, "requestLoginWithAccountPassword, activity:" + activity + "userName:" + userName + "password:***");
        // ContentChecker receives the activity along with the input; a false result stops here and
        // no request is sent.
        if (!ContentChecker.isUserNameAndPasswordValid(activity, userName, password)) {
            return false;
        }

        // Reuses the active helper for this activity, so repeated calls from one screen go through
        // the same RequestHelper until it becomes inactive or is cancelled.
        RequestHelper requestHelper = obtainActivityHelper(activity);
        //设置登录参数信息
        requestHelper.loginWithAccountPassword(userName, password);
        return true;
    }

    /**
     * 用于用户使用 [手机号+验证码] 进行登录的操作接口
     *
     * @param activity  启动登录Activity的上下文对象。
     * @param phone     注册的用户手机号码。
     * @param phoneCode 发送至手机的短信验证码。
     * @param tokenCode 短信验证码对应的token。
     * @return 返回true标示请求成功，返回false标示校验失败。
     */
    public static boolean requestLoginWithPhone(@NonNull Activity activity,
                                                @NonNull String phone,
                                                @NonNull String phoneCode,
                                                @NonNull String tokenCode) {
        LOGGER.d(logTag, "requestLoginWithPhone, activity:" + activity + "phone" + phone + "phoneCode" + phoneCode + "tokenCode" + tokenCode);
        // Only phone and SMS code are validated; tokenCode is forwarded without any check.
        if (!ContentChecker.isPhoneAndSMSCodeValid(activity, phone, phoneCode)) {
            return false;
        }

        RequestHelper requestHelper = obtainActivityHelper(activity);
        //设置登录参数信息
        requestHelper.loginWithPhone(phone, phoneCode, tokenCode);
        return true;
    }

    /**
     * 用于用户使用 [机卡合一的移动设备] 进行登录的操作接口
     *
     * @param activity        启动登录Activity的上下文对象。
     * @param sessionId       网关操作的会话ID。
     * @param gatewayData     获取手机信息成功后的具体数据。
     * @param operatorType    运营商类型
     * @return 返回true标示请求成功。
     */
    public static boolean gatewayLogin(@NonNull Activity activity,
                                       @NonNull String sessionId,
                                       @NonNull String gatewayData,
                                       @NonNull int operatorType
                                       ) {
        LOGGER.d(logTag, "gatewayLogin, activity:" + activity + "gatewaySessionId:" + sessionId
                + "gatewayData:" + gatewayData
                + "operatorCode:" + operatorType);
        // Unlike the other login calls there is no input check, so the method always returns true.
        RequestHelper requestHelper = obtainActivityHelper(activity);
        //设置登录参数信息
        requestHelper.gatewayLogin(sessionId, gatewayData, operatorType);
        return true;
    }

    public static boolean requestAjkSwapTicket(@NonNull Context context,
                                               @NonNull String memberId,
                                               @NonNull String memberToken,
                                               @NonNull String imei,
                                               @NonNull String macId,
                                               @NonNull String appName,
                                               @NonNull String cv) {

        LOGGER.d(logTag, "requestAJKSwapTicket, " + "context"
                + context + " ajkMemberId:" + memberId
                + " ajkMemberToken:" + memberToken + " ajkImei:"
                + imei + " ajkMacId:" + macId + " ajkAppName:" + appName + " ajkCv:" + cv);
        // Uses obtainContextHelper, which shares pendingRequests and instanceKey with the Activity
        // calls, so an Activity passed here reuses the same helper. All six values go through
        // unchecked and true is always returned.
        RequestHelper requestHelper = obtainContextHelper(context);
        //设置登录参数信息
        requestHelper.ajkSwapTicket(memberId, memberToken, imei, macId, appName, cv);
        return true;
    }

    /**
     * 用于用户发送短信到手机的操作接口
     *
     * @param activity 启动登录Activity的上下文对象
     * @param phone    注册的用户手机号码
     * @return 返回true标示发送请求成功，返回false标示校验失败。
     */
    public static boolean requestPhoneCodeForLogin(@NonNull Activity activity, @NonNull String phone) {
        LOGGER.d(logTag, "requestPhoneCodeForLogin, activity:" + activity + "phone" + phone);

        // Both phone-code overloads validate only the phone; the second passes codeType through
        // unchecked.
        if (!ContentChecker.isPhoneValid(activity, phone)) {
            return false;
        }
        RequestHelper requestHelper = obtainActivityHelper(activity);
        requestHelper.requestPhoneCode(phone);
        return true;
    }

    /**
     * 用于用户发送短信到手机的操作接口
     *
     * @param activity 启动登录Activity的上下文对象
     * @param phone    注册的用户手机号码
     * @param codeType 指定发送验证码的方式。
     * @return 返回true标示发送请求成功，返回false标示校验失败。
     */
    public static boolean requestPhoneCodeForLogin(@NonNull Activity activity,
                                                   @NonNull String phone, @NonNull String codeType) {
        LOGGER.d(logTag, "requestPhoneCodeForLogin, activity:" + activity + "phone" + phone + "codeType" + codeType);
        if (!ContentChecker.isPhoneValid(activity, phone)) {
            return false;
        }
        RequestHelper requestHelper = obtainActivityHelper(activity);
        requestHelper.requestPhoneCodeWithType(phone, codeType);
        return true;
    }

    /**
     * 用于用户 通过手机号码+验证码方式 自助重置密码的操作接口
     *
     * @param activity        启动登录Activity的上下文对象
     * @param phone           注册的用户手机号码
     * @param passwd          用户新设置的密码
     * @param phoneCode       发送至手机的短信验证码
     * @param smsLoginTokenId 短信验证码对应的token
     * @return 返回true标示发送请求成功，返回false标示校验失败。
     */
    public static boolean retrievePassword(@NonNull Activity activity,
                                           @NonNull String phone,
                                           @NonNull String passwd,
                                           @NonNull String phoneCode,
                                           @NonNull String smsLoginTokenId) {
        LOGGER.d(logTag, "retrievePassword, activity" + activity +
                " phone:" + phone +
                " password***" +
                " verifyNumber" + phoneCode +
                " tokenCode" + smsLoginTokenId);
        // Checks run in order: phone and SMS code, then password simplicity and the
        // checkIsStrContainCHI rule. The first failure returns false and no request is sent.
        if (!ContentChecker.isPhoneAndSMSCodeValid(activity, phone, phoneCode)) {
            return false;
        }
        if (ContentChecker.isPasswordTooSimple(activity, passwd) || ContentChecker.checkIsStrContainCHI(activity, passwd)) {
            return false;
        }
        obtainActivityHelper(activity).retrievePassword(phone, passwd, phoneCode, smsLoginTokenId);
        return true;
    }

    /**
     * 判断二维码扫描内容是否为支持的协议.
     *
     * @param result
     * @return
     */
    public static boolean isSupportProtocol(String result) {
        // Returns false rather than throwing if no handler is set; otherwise the handler's own
        // check decides.
        if (protocolHandler != null) {
            return protocolHandler.isProtocolSupported(result);
        }

        return false;
    }

    /**
     * 处理扫描二维码以及登录授权操作，该操作由本库负责处理。
     *
     * @param result   扫描内容中的字符串。
     * @param callback 此回调接口返回拉取的扫码或登录授权的信息。
     */
    public static void handleProtocol(String result, IQRCallback callback) {
        // Without a handler the call does nothing and the callback is not invoked.
        if (protocolHandler != null) {
            protocolHandler.handleProtocol(result, callback);
        }
    }

    /**
     * @deprecated 已合并到{@link LoginClient#launch(Context, int)}方法中，请用默认方法替代。
     */
    @Deprecated
    public static void requestThirdUnbind(Context context, int configuration) {
        LOGGER.d(logTag, "requestThirdUnbind ,context" + context + " type:" + configuration);
        // Routes through launch(Context, int), so the configuration value is used as the operate
        // code of a default Request.
        launch(context, configuration);
    }

    //多票据接口

    /**
     * @return 返回当前登录的渠道路径
     */
    public static String getBizPath() {
        // Returns the current LoginSetting value, which setBizPath or setBizPathAndDomain may have
        // replaced.
        String bizPath = LoginSetting.bizPath;
        LOGGER.d(logTag, "getBizPath:" + bizPath);
        return bizPath;
    }

    /**
     * @return 返回业务所在的路径下的实际域名
     * 获取当前登录的基础请求的所在站点域名
     */
    public static String getBizDomain() {
        // Returns LoginSetting.cookieDomain, which setBizDomain or setBizPathAndDomain may have
        // replaced.
        String bizDomain = LoginSetting.cookieDomain;
        LOGGER.d(logTag, "getBizDomain:" + bizDomain);
        return bizDomain;
    }

    /**
     * 获取指定路径的某票据的值。 获取指定路径path下的domain的某一个Cookie值。
     *
     * @param bizPath: 渠道号;
     * @param domain:   cookie的域名；
     * @param key:      cookie对应的key值。
     * @return
     */
    public static String getBizPathTicket(String bizPath, String domain, String key) {
        // Three-level lookup by bizPath, domain and cookie key; only the ticket value is masked in
        // the log.
        String value = MultiTicketsManager.getInstance().getBizPathTicket(bizPath, domain, key);
        LOGGER.d(logTag, "getBizPathTicket, bizPath:" + bizPath + " domain:" + domain + " key:" + key + " tickets:***");
        return value;
    }

    /**
     * @deprecated 请使用{@link LoginClient#getBizPathTicket(String, String, String)}替换
     */
    @Deprecated
    public static String getBizPathTicket(Context context, String bizPath, String domain, String key) {
        return getBizPathTicket(bizPath, domain, key);
    }

    /**
     * @return 返回bizPath路径下的ticket信息
     */
    public static List<TicketBean> getBizPathTicket(String bizPath) {
        LOGGER.d(logTag, "getBizPathTicket, bizPath:" + bizPath);
        // Returns the TicketBean list that MultiTicketsManager holds for bizPath, without
        // filtering by domain.
        return MultiTicketsManager.getInstance().getTicketsByBizPath(bizPath);
    }

    /**
     * @deprecated 请使用{@link LoginClient#getBizPathTicket(String)}替换
     */
    @Deprecated
    public static List<TicketBean> getBizPathTicket(Context context, String bizPath) {
        return getBizPathTicket(bizPath);
    }

    /**
     * 获取指定路径的domain的ticket
     *
     * @param bizPath: 渠道号;
     * @param domain : cookie的域名
     * @return
     */
    public static List<TicketBean> getBizPathTicket(String bizPath, String domain) {
        LOGGER.d(logTag, "getBizPathTicket, bizPath:" + bizPath + " domain:" + domain);
        return MultiTicketsManager.getInstance().getBizPathTicket(bizPath, domain);
    }

    /**
     * @deprecated 请使用{@link LoginClient#getBizPathTicket(String, String)}替换
     */
    @Deprecated
    public static List<TicketBean> getBizPathTicket(Context context, String bizPath, String domain) {
        return getBizPathTicket(bizPath, domain);
    }

    /**
     * 获取当前登录的渠道路径下的PPU票据id
     */
    public static String getPPU(String bizPath) {
        // bizPath goes into the domain argument of MultiTicketsManager.getTicket together with the
        // fixed key "PPU".
        String ticket = MultiTicketsManager.getInstance().getTicket(bizPath, "PPU");
        LOGGER.d(logTag, "getPPU, domain:" + bizPath + " PPU:***");
        return ticket;
    }

    /**
     * @deprecated 已更名为{@link LoginClient#getPPU(String)}，请使用新接口替换。
     * 获取当前登录的渠道路径下的PPU票据id
     */
    @Deprecated
    public static String getPPU(Context context, String bizPath) {
        return getPPU(bizPath);
    }

    /**
     * 设置当前登录的渠道路径
     */
    public static void setBizPath(String bizPath) {
        LOGGER.d(logTag, "bizPath:" + bizPath);
        // Blank input is ignored, so the previous path stays in effect and cannot be cleared
        // through this method.
        if (!TextChecker.isBlank(bizPath)) {
            LoginSetting.bizPath = bizPath;
        }
    }


    /**
     * 设置当前登录的渠道域名
     *
     * @param bizDomain:指定的域名；
     */

    public static void setBizDomain(String bizDomain) {
        LOGGER.d(logTag, "bizPath:" + bizDomain);
        // Same rule as setBizPath: a blank domain leaves the current cookieDomain unchanged.
        if (!TextChecker.isBlank(bizDomain)) {
            LoginSetting.cookieDomain = bizDomain;
        }
    }

    /**
     * 设置当前登录的渠道路径和域名
     *
     * @param bizPath   :管理后台设置的渠道号;
     * @param bizDomain :  指定的域名；
     */
    public static void setBizPathAndDomain(String bizPath, String bizDomain) {
        LOGGER.d(logTag, "setBizPathAndDomain, bizPath:" + bizPath + "bizDomain" + bizDomain);
        // Each value is checked on its own, so a blank path with a valid domain still updates the
        // domain.
        if (!TextChecker.isBlank(bizPath)) {
            LoginSetting.bizPath = bizPath;
        }
        if (!TextChecker.isBlank(bizDomain)) {
            LoginSetting.cookieDomain = bizDomain;
        }
    }

    //免登录接口

    /**
     * @param isGranted 用户是否同意隐私政策
     *                  用于设置是否允许采集隐私数据
     */
    public static void setPrivacyGranted(boolean isGranted) {
        // Guest mode is the inverse of consent: granting privacy turns guest mode off, refusing
        // turns it on.
        LoginSetting.setGuestMode(!isGranted);
        // The gateway's own flag follows at once: the init started above sets it only later.
        AccountCache.setPrivacyGranted(isGranted);
    }

    /**
     * 设置请求的扩展参数
     *
     * @param params 扩展参数键值对
     */
    public static void setReqExtendParams(Map<String, String> params) {
        LOGGER.d(logTag, "setReqExtendParams, params:" + params);
        //用于埋点的参数，空的key或value记为"null"
        Map<String, String> logParams = new HashMap<>();
        // Builds a copy for the action log in which empty keys and values become the text "null".
        // For example {"":"a", "k":""} yields {"null":"a", "k":"null"}, and two entries with empty
        // keys share the one "null" key, the later entry winning.
        if (params != null && params.size() > 0) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    LOGGER.d(logTag, "setReqExtendParams, key:" + entry.getKey() + "  value:" + entry.getValue());
                    if (TextUtils.isEmpty(entry.getKey())) {
                        if (TextUtils.isEmpty(entry.getValue())) {
                            logParams.put("null", "null");
                            continue;
                        }
                        logParams.put("null", entry.getValue());
                        continue;
                    }
                    if (TextUtils.isEmpty(entry.getValue())) {
                        logParams.put(entry.getKey(), "null");
                        continue;
                    }
                    logParams.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                // An exception while iterating only stops the copy; whatever was copied is still
                // reported, and the original map is still stored.
                LOGGER.d(logTag, "setReqExtendParams:", e);
            }
        } else {
            LOGGER.d(logTag, "setReqExtendParams params is null or size <= 0");
            // A null or empty map is recorded as the single pair null=null, so event 10196 is sent
            // either way.
            logParams.put("null", "null");
        }
        // LoginSetting receives the caller's original map, not the log copy, so empty keys and
        // values reach it unchanged.
        LoginSetting.setReqExtendParams(params);
        ActionLogReporter.report(10196L, logParams);
    }

    /**
     * @param context
     * @deprecated 已更名为{@link LoginClient#logoutAccount()}，请使用新接口替换。
     * 删除用户所有的登录信息
     */
    @Deprecated
    public static void logoutAccount(Context context) {
        logoutAccount();
    }

    /**
     * 在用户登出的退出页面上调用，删除用户的登录信息并通知服务端登出
     */
    public static void logoutAccount() {
        LOGGER.log("send request to logoutAccount");

        // Tickets are read before userLogout and clearCache run, so the logout request carries the
        // cookies held at that moment; the empty bizPath and the base URL select which tickets are
        // read.
        List<TicketBean> cookies = MultiTicketsManager.getInstance().getBizPathTicketWithoutSyncCookies("", LoginSetting.getBaseUrl());
        Map<String, String> ck = new HashMap<>();
        if (cookies != null && !cookies.isEmpty()) {
            for (TicketBean bean : cookies) {
                // Ticket names become map keys, so when two tickets share a name only the later
                // value is sent.
                ck.put(bean.getName(), bean.getValue());
            }
        } else {
            // Fallback when no tickets were found: only when bizPath equals "58", ignoring case,
            // is the PPU kept in UserInfoStore sent; otherwise the request goes out with an empty
            // map.
            if (!TextUtils.isEmpty(LoginSetting.bizPath) && LoginSetting.bizPath.equalsIgnoreCase("58")) {
                String legacyPpu = UserInfoStore.getPpu();
                if (!TextUtils.isEmpty(legacyPpu)) {
                    ck.put("PPU", legacyPpu);
                }
            }
        }

        // Local logout runs before the server request is executed and AccountCache is cleared
        // last; the request's outcome is not checked, so local state is dropped whatever the
        // server replies.
        UserCenter.getUserInstance().userLogout();
        PassportRequests.buildLogoutRequest(ck).execute();
        AccountCache.clearCache();

    }


    /**
     * @param context
     * @deprecated 已更名为{@link LoginClient#refreshCookieTickets()}，请使用新接口替换。
     */
    @Deprecated
    public static void refreshCookieTickets(Context context) {
        refreshCookieTickets();
    }

    /**
     * 在用户登录后调用，将本地账号信息异步写入 cookie
     */
    public static void refreshCookieTickets() {
        LOGGER.d(logTag, "refreshCookieTickets");
        // Tickets are written to cookies asynchronously, so cookies may not yet be updated when
        // this method returns.
        MultiTicketsManager.getInstance().asyncUpdateTickets2Cookie();
    }


    /**
     * @param context
     * @deprecated 已更名为{@link LoginClient#requestUserInfo()}，请使用新接口替换。
     * 用于更新用户的基本信息
     */
    @Deprecated
    public static void requestUserInfo(Context context) {
        requestUserInfo();
    }

    /**
     * 用于更新用户的基本信息
     */
    public static void requestUserInfo() {
        LOGGER.d(logTag, "requestUserInfo");
        // Same call as doGetBasicInfoOperate: both ask UserCenter to fetch basic info.
        UserCenter.getUserInstance().getBasicInfo();
    }

    /**
     * 初始化请求配置，优先级：本次请求配置 > 默认配置
     *
     * @param request 请求对象
     */
    private static void configRequest(Request request) {
        LOGGER.d(logTag, "configRequest, request:" + request);
        // Edits the request's parameter Bundle in place. A caller's explicit value for either flag
        // is kept, while -1 or a missing key means use the default for the operate code.
        Bundle requestConfig = request.getParams();
        //社交登录按钮显示状态
        int isSocialEntranceShow = requestConfig.getInt("com.dortefen:loginsdk:is_social_entrance_enable", -1);
        if (isSocialEntranceShow == -1) {
            // Social entry defaults to hidden for operate 21 and shown otherwise: operate 21 gives
            // 0, operate 1 gives 1.
            isSocialEntranceShow = request.getOperate() == 21 ? 0 : 1;
        }
        //生物识别登录按钮显示状态
        int isShowBiometricEntr = requestConfig.getInt("com.dortefen:loginsdk:is_show_biometric_login", -1);
        if (isShowBiometricEntr == -1) {
            // Biometric entry defaults to shown only for operate 1: operate 1 gives 1, operate 21
            // gives 0. Both values are written back, so both keys are present after this method.
            isShowBiometricEntr = request.getOperate() == 1 ? 1 : 0;
        }
        //更新配置项
        requestConfig.putInt("com.dortefen:loginsdk:is_show_biometric_login", isShowBiometricEntr);
        requestConfig.putInt("com.dortefen:loginsdk:is_social_entrance_enable", isSocialEntranceShow);
        //设置特殊参数
        if (!TextUtils.isEmpty(LoginSetting.specialTip)) {
            // specialTip is copied only when non-empty, so an earlier value already in the Bundle
            // is not overwritten by an empty one.
            requestConfig.putString("com.dortefen:loginsdk:special_tip", LoginSetting.specialTip);
        }
    }


    /**
     * Returns the RequestHelper already serving this Activity if it is still referenced and
     * reports isActive(); otherwise it creates one and replaces the map entry.
     */
    private static RequestHelper obtainActivityHelper(@NonNull Activity activity) {
        LOGGER.d(logTag, "obtain, activity:" + activity);

        String instanceKey = instanceKey(activity);

        WeakReference<RequestHelper> wkHelper = pendingRequests.get(instanceKey);
        // All three checks matter: a missing entry, a collected helper and an inactive helper each
        // lead to a fresh RequestHelper.
        if (wkHelper != null && wkHelper.get() != null && wkHelper.get().isActive()) {
            return wkHelper.get();
        }

        //创建实例
        RequestHelper instance = new RequestHelper(activity);
        // Only a weak reference is kept here, so the map alone does not keep the new helper alive.
        pendingRequests.put(instanceKey, new WeakReference<>(instance));
        return instance;
    }

    /**
     * Same reuse rule as obtainActivityHelper but for any Context; both use instanceKey, so one
     * object maps to one entry whichever method is used.
     */
    private static RequestHelper obtainContextHelper(@NonNull Context context) {
        LOGGER.d(logTag, "obtain, context:" + context);

        String instanceKey = instanceKey(context);

        WeakReference<RequestHelper> wkHelper = pendingRequests.get(instanceKey);
        if (wkHelper != null && wkHelper.get() != null && wkHelper.get().isActive()) {
            return wkHelper.get();
        }

        //创建实例
        RequestHelper instance = new RequestHelper(context);
        pendingRequests.put(instanceKey, new WeakReference<>(instance));
        return instance;
    }

    private static String instanceKey(Object host) {
        // Joins the runtime class name and the host's hashCode in hex: a class named a.b.Main
        // whose hashCode is 255 gives "a.b.Main@ff". Two hosts of one class with equal hashCode
        // values share a key.
        return host.getClass().getName() + "@" + Integer.toHexString(host.hashCode());
    }

    /**
     * Builds a Request with only the operate code set; configRequest later fills in its social and
     * biometric defaults.
     */
    private static Request createDefaultRequest(int operate) {
        LOGGER.d(logTag, "requestWithDefaultConfiguration, type:" + operate);
        return new Request.Builder().setOperate(operate).create();
    }

    /**
     * 使用默认配置请求。
     *
     * @param context
     * @param operate 请求的操作类型
     */
    public static void launch(Context context, int operate) {
        launch(context, createDefaultRequest(operate));
    }

    /**
     * 保留是为了兼容其他版本客户端
     *
     * @param context
     * @return
     */
    @Deprecated
    public static boolean doValidateLoginStatusOperate(Context context) {
        return doValidateLoginStatusOperate();
    }

    /**
     * 校验当前用户是否已登录
     */
    public static boolean doValidateLoginStatusOperate() {
        LOGGER.d(logTag, "doValidateLoginStatusOperate");
        // Same flag as isLogin(), read without logging its value.
        return LoginInfoManager.getInstance().isLogin();
    }

    /**
     * 登出用户
     */
    public static void doLogoutOperate() {
        LOGGER.log("send request to logout");

        // Only the local UserCenter logout: unlike logoutAccount it sends no logout request and
        // does not clear AccountCache.
        UserCenter.getUserInstance().userLogout();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doLogoutOperate()}替换
     */
    @Deprecated
    public static void doLogoutOperate(Context context) {
        doLogoutOperate();
    }

    /**
     * 抓取用户信息
     */
    public static void doGetBasicInfoOperate() {
        LOGGER.d(logTag, "doGetBasicInfoOperate");

        UserCenter.getUserInstance().getBasicInfo();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetBasicInfoOperate()}替换
     */
    @Deprecated
    public static void doGetBasicInfoOperate(Context context) {
        doGetBasicInfoOperate();
    }

    /**
     * 获取用户名
     */
    public static String getUserName() {
        String userName = LoginBasicInfoManager.getInstance().getUserName();
        LOGGER.d(logTag, "getUserName" + userName);
        return userName;
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#getUserName()}替换
     */
    @Deprecated
    public static String getUserName(Context context) {
        return getUserName();
    }

    /**
     * 抓取用户名
     */
    @Deprecated
    public static String doGetUnameOperate() {
        LOGGER.d(logTag, "doGetUnameOperate");
        return getUserName();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#getUserName()}替换
     */
    @Deprecated
    public static String doGetUnameOperate(Context context) {
        return getUserName();
    }

    /**
     * 解析请求的数据类
     *
     * @param intent
     * @return
     */
    public static Request getRequest(Intent intent) {
        LOGGER.d(logTag, "getRequest, intent:" + intent);
        // Parsing is done by LoginReporter; this method only logs the intent.
        return LoginReporter.parseRequest(intent);
    }

    /**
     * 账号是否绑定手机号
     *
     * @return
     */
    public static boolean isPhoneBound() {
        boolean isBindTel = LoginBasicInfoManager.getInstance().isBindTel();
        LOGGER.d(logTag, "isPhoneBound:" + isBindTel);
        return isBindTel;
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#isPhoneBound()}替换
     * 账号是否绑定手机号
     */
    @Deprecated
    public static boolean isPhoneBound(Context context) {
        return isPhoneBound();
    }

    /**
     * 抓取账号是否绑定手机号返回boolean值
     */
    @Deprecated
    public static boolean doGetPhoneBindStatOperate() {
        LOGGER.d(logTag, "doGetPhoneBindStatOperate");

        return isPhoneBound();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetPhoneBindStatOperate()}替换
     * 抓取账号是否绑定手机号返回boolean值
     */
    @Deprecated
    public static boolean doGetPhoneBindStatOperate(Context context) {
        return isPhoneBound();
    }

    /**
     * 获取手机号
     *
     * @return
     */
    public static String getUserPhone() {
        String tel = LoginBasicInfoManager.getInstance().getUserPhone();
        LOGGER.d(logTag, "getUserPhone:" + tel);
        return tel;
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#getUserPhone()}替换
     * 获取手机号
     */
    @Deprecated
    public static String getUserPhone(Context context) {
        return getUserPhone();
    }

    /**
     * 抓取用户手机号码
     */
    @Deprecated
    public static String doGetUserPhoneOperate() {
        LOGGER.d(logTag, "doGetUserPhoneOperate");
        return getUserPhone();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetUserPhoneOperate()}替换
     * 抓取用户手机号码
     */
    @Deprecated
    public static String doGetUserPhoneOperate(Context context) {
        return doGetUserPhoneOperate();
    }

    /**
     * 抓取用户信息端ID
     */
    @Deprecated
    public static String doGetUserIDOperate() {
        LOGGER.d(logTag, "doGetUserIDOperate");
        return getUserID();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetUserIDOperate()}替换
     * 抓取用户信息端ID
     */
    @Deprecated
    public static String doGetUserIDOperate(Context context) {
        return getUserID();
    }

    /**
     * 获取QQ是否绑定
     *
     * @return
     */
    public static boolean isQQBound() {
        boolean isBindQq = LoginBasicInfoManager.getInstance().isBindQq();
        LOGGER.d(logTag, "isQQBound:" + isBindQq);
        return isBindQq;
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#isQQBound()}替换
     * 获取QQ是否绑定
     */
    @Deprecated
    public static boolean isQQBound(Context context) {
        return isQQBound();
    }

    /**
     * 抓取QQ是否绑定
     */
    @Deprecated
    public static boolean doGetQQBindStatOperate() {
        LOGGER.d(logTag, "doGetQQBindStatOperate");
        return isQQBound();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetQQBindStatOperate()}替换
     */
    @Deprecated
    public static boolean doGetQQBindStatOperate(Context context) {
        return isQQBound();
    }

    /**
     * 获取微信是否绑定
     *
     * @return
     */
    public static boolean isWeChatBound() {
        boolean isBindWx = LoginBasicInfoManager.getInstance().isBindWx();
        LOGGER.d(logTag, "isWeChatBound:" + isBindWx);
        return isBindWx;
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#isWeChatBound()}替换
     * 获取微信是否绑定
     */
    @Deprecated
    public static boolean isWeChatBound(Context context) {
        return isWeChatBound();
    }

    /**
     * 抓取微信绑定状态
     */
    @Deprecated
    public static boolean doGetWXBindStatOperate() {
        LOGGER.d(logTag, "doGetWXBindStatOperate");
        return isWeChatBound();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetWXBindStatOperate()}替换
     * 抓取微信绑定状态
     */
    @Deprecated
    public static boolean doGetWXBindStatOperate(Context context) {
        return isWeChatBound();
    }

    /**
     * 获取新浪是否绑定
     *
     * @return
     */
    public static boolean isSinaBound() {
        boolean isBindSina = LoginBasicInfoManager.getInstance().isBindSina();
        LOGGER.d(logTag, "isSinaBound:" + isBindSina);
        return isBindSina;
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#isSinaBound()}替换
     * 获取新浪是否绑定
     */
    @Deprecated
    public static boolean isSinaBound(Context context) {
        return isSinaBound();
    }

    /**
     * 获取头像URL
     */
    @Deprecated
    public static String doGetUserHeadOperate() {
        LOGGER.d(logTag, "doGetUserHeadOperate");
        return getUserHeaderImageUrl();
    }

    /**
     * 抓取头像URL
     *
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetUserHeadOperate()}替换
     */
    @Deprecated
    public static String doGetUserHeadOperate(Context context) {
        return doGetUserHeadOperate();
    }

    /**
     * 抓取昵称
     *
     * @return
     */
    @Deprecated
    public static String doGetUnicknameOperate() {
        LOGGER.d(logTag, "doGetUnicknameOperate");
        return getNickname();
    }

    /**
     * @param context
     * @deprecated 请使用{@link LoginClient#doGetUnicknameOperate()}替换
     * 昵称
     */
    @Deprecated
    public static String doGetUnicknameOperate(Context context) {
        return getNickname();
    }

    /**
     * 保存头像和昵称
     */
    @Deprecated
    public static void doSaveFaceAndNickname(Context context) {
        LOGGER.d(logTag, "doSaveFaceAndNickname");
        UploadUserInfoController uploadUserInfoController = new UploadUserInfoController();
        // Sends the head value and user name kept in UserInfoStore through uploadText; no callback
        // is attached, so the caller gets no result.
        uploadUserInfoController.uploadText(UserInfoStore.getBindHead(), UserInfoStore.getUserName());
    }

    /**
     * 设置finance 广告
     *
     * @param financeAd finance广告类型
     */
    public static void doSetFinanceAdOperate(String financeAd) {
        LOGGER.d(logTag, "doSetFinanceAdOperate" + financeAd);
        // The value is passed to LoginBasicInfoManager as given, with no check here.
        LoginBasicInfoManager.getInstance().setHomeFinanceLogin(financeAd);
    }


    /**
     * 设置finance 广告
     *
     * @deprecated 请使用{@link LoginClient#doSetFinanceAdOperate(String)}替换
     * @param context
     * @param financeAd finance广告类型
     */
    @Deprecated
    public static void doSetFinanceAdOperate(Context context, String financeAd) {
        doSetFinanceAdOperate(financeAd);
    }
}
