/*
 * Runs the passport logins and the common steps after a successful one, through one singleton.
 * Each login method sends its request with a LoginResponse callback. On success that callback
 * stores the login, may hand off to the biometric guide page, and finishLogin then orders the
 * basic-info fetch and the listener notice as LoginSetting asks. Pages that finish a login
 * elsewhere report back through the setJumpToOther methods, which reuse the same notify path.
 * Listeners are held in a synchronized list and called on a copy.
 */
package com.dortefen.loginsdk.model;

import android.text.TextUtils;

import com.dortefen.loginsdk.biometric.BiometricPresenter;
import com.dortefen.loginsdk.biometric.guide.GuideBiometricActivity;
import com.dortefen.loginsdk.database.dao.biometric.UserBiometricBean;
import com.dortefen.loginsdk.datastore.BiometricDataStore;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.AccountListenerRegistry;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.multitickets.MultiTicketsManager;
import com.dortefen.loginsdk.network.PassportRequests;
import com.dortefen.loginsdk.network.RequestCallback;
import com.dortefen.loginsdk.storage.register.dao.RegisterRecorder;
import com.dortefen.loginsdk.task.callback.ICallback;
import com.dortefen.loginsdk.userinfo.LoginBasicInfoManager;
import com.dortefen.loginsdk.userinfo.LoginInfoManager;
import com.dortefen.loginsdk.userinfo.UserInfoStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The login engine: sends the login requests, keeps a successful login (tickets, user id, login
 * flag, then the user's basic info) and tells the registered DoRequestListeners: success, a
 * server refusal (doRequestWrong with the server's code and message) or a failed request.
 */
public class UserCenter {
    private static final String TAG = "UserCenter";
    /**
     * Created when the class loads, so getUserInstance needs no locking.
     */
    private static final UserCenter instance = new UserCenter();
    /**
     * Guarded by its own monitor; the notify methods read it only through snapshot.
     */
    private final List<DoRequestListener> listeners = new ArrayList<>();
    /**
     * volatile, so a value set on one thread is seen by readers on others. This class never reads
     * the stored copy back, so the field starts false in each process.
     */
    private volatile boolean loginGuideBiometric;

    public interface DoRequestListener {
        void doRequestSuccess(PassportCommonBean bean);

        void doRequestWrong(PassportCommonBean bean);

        void doRequestWithException(Exception e);
    }

    public static UserCenter getUserInstance() {
        return instance;
    }

    public void registLoginRequestListener(DoRequestListener listener) {
        synchronized (listeners) {
            // Null and repeated registrations are ignored, so each listener is called at most once
            // per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the listener; the tag names the flow it was registered for.
     */
    public void cancelDoRequestListener(DoRequestListener listener, String tag) {
        synchronized (listeners) {
            // Removal uses equals; removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }
    }

    // ------------------------------------------------------------------ logins

    public void loginByAccount(String userName, String password) {
        // phoneLogin false and mayGuide true: a successful password login may open the biometric
        // guide.
        PassportRequests.loginWithAccountPassword(userName, password, new LoginResponse(false, true)).exec();
    }

    public void loginByPhoneDynamic(String verifyType, String phone, String phoneCode, String tokenCode,
                                    String vcode, String vcodeKey, SliderCodeReqBean slider) {
        // The only login sent with phoneLogin true, which reaches AccountListenerRegistry and the
        // AccountListenerRegistry.notifyLogin call for this result.
        PassportRequests.loginWithPhone(verifyType, phone, phoneCode, tokenCode, vcode, vcodeKey, slider,
                new LoginResponse(true, true)).exec();
    }

    public void phoneRegister(String phone, String smsCode, String password, String tokenCode, String userName,
                              String vcode, String vcodeKey, SliderCodeReqBean slider) {
        PassportRequests.phoneRegister(phone, smsCode, password, tokenCode, userName, vcode, vcodeKey, slider,
                new LoginResponse(false, true) {
                    @Override
                    public void onSuccess(PassportCommonBean bean) {
                        // A successful registration is reported as its own event, as request
                        // operate 2, before the shared handling saves the login and notifies. A
                        // refused registration goes straight to that handling.
                        if (bean != null && bean.isSucc()) {
                            LoginReporter.report(LoginReporter.TYPE_REGISTER, true, bean.getMsg(),
                                    LoginSDKBeanParser.getLoginSDKBean(bean, new Request.Builder().setOperate(2).create()));
                        }
                        super.onSuccess(bean);
                    }
                }).exec();
    }

    public void gatewayLogin(String sessionId, String gatewayData, int operator) {
        // The app id comes from LoginSetting, not from the caller.
        PassportRequests.gatewayLogin(LoginSetting.gatewayLoginAppId, sessionId, gatewayData, operator,
                new LoginResponse(false, true)).exec();
    }

    public void oauthLogin(String thirdType, String appId, String authCode) {
        PassportRequests.oauthLogin(thirdType, appId, authCode, new LoginResponse(false, true)).exec();
    }

    /**
     * Completes a biometric login through the direct url the verification produced.
     */
    public void biometricLogin(String directUrl, int biometricType) {
        // mayGuide false, so a user who has just logged in biometrically is not offered the guide.
        PassportRequests.loginByDirectUrl(directUrl, new LoginResponse(false, false)).exec();
    }

    /**
     * A login finished on another page (web page, biometric guide): keeps it and reports success.
     */
    public void setJumpToOtherSuccess(PassportCommonBean bean) {
        if (bean == null) {
            // A null bean reaches listeners as doRequestWrong(null), never as a success.
            notifyWrong(null);
            return;
        }
        // Goes straight to saveLogin and finishLogin, skipping shouldGuideBiometric, so a login
        // handed back by the guide page cannot reopen the guide; phoneLogin is reported as false.
        saveLogin(bean);
        finishLogin(bean, false);
    }

    public void setJumpToOtherFail(PassportCommonBean bean) {
        notifyWrong(bean);
    }

    /**
     * A failed jump; null only means the jump was left and nothing is reported.
     */
    public void setJumpToOtherException(Exception e) {
        if (e != null) {
            notifyException(e);
        }
    }

    /**
     * The profile page after a registration is done: the login stands as it is.
     */
    public void setJumpFillUserInfoSuccess() {
        // A success built from the stored user id and PPU gives listeners the same shape as a
        // fresh login, without a request.
        PassportCommonBean bean = new PassportCommonBean();
        bean.setCode(0);
        bean.setMsg("完善信息成功");
        bean.setUserId(UserInfoStore.getUserId());
        bean.setPpu(UserInfoStore.getPpu());
        // No saveLogin and no info fetch: nothing new is stored.
        notifySuccess(bean, false);
    }

    public void setLoginGuideBiometric(boolean opened) {
        loginGuideBiometric = opened;
        UserInfoStore.saveBoolean("login_guide_biometric", opened);
    }

    public boolean isLoginGuideBiometric() {
        return loginGuideBiometric;
    }

    // ------------------------------------------------------------------ account

    /**
     * Logs out on this device and reports onLogoutFinished.
     */
    public void userLogout() {
        clearLocalData();
        // Data is cleared before the report, so whoever receives it already sees a logged-out
        // state.
        LoginReporter.report(LoginReporter.TYPE_LOGOUT, true, "退出登录", null);
    }

    /**
     * The account was cancelled on the server: everything kept of it here goes too.
     */
    public void offAccount(String uid) {
        // An empty uid falls back to the stored user; it is read before clearLocalData wipes it.
        String userId = TextUtils.isEmpty(uid) ? UserInfoStore.getUserId() : uid;
        clearLocalData();
        if (!TextUtils.isEmpty(userId)) {
            // Deletes both kinds of binding, types 1 and 2, then clears the user's register
            // record.
            BiometricDataStore.getInstance().deleteUser(userId, 1);
            BiometricDataStore.getInstance().deleteUser(userId, 2);
            RegisterRecorder.update(userId, "");
        }
    }

    /**
     * Drops the login: tickets, user id, login flag and profile.
     */
    public void clearLocalData() {
        LoginInfoManager.getInstance().clearLoginInfo();
        LoginBasicInfoManager.getInstance().clearBasicInfo();
        // Set to an empty string, not null.
        UserInfoStore.setPpu("");
        LoginSetting.setLoggedIn(false);
    }

    /**
     * Fetches and keeps the user's basic info, then reports onFetchUserInfoFinished.
     */
    public void getBasicInfo() {
        requestBasicInfo(null);
    }

    private void requestBasicInfo(final Runnable then) {
        PassportRequests.requestBasicInfo(new RequestCallback<LoginBasicInfoBean>() {
            @Override
            public void onSuccess(LoginBasicInfoBean bean) {
                // A refused answer is still reported, with ok false and the server's message; a
                // null bean gets a fixed message.
                boolean ok = bean != null && bean.isSucc();
                if (ok) {
                    LoginBasicInfoManager.getInstance().saveBasicInfo(bean);
                }
                LoginReporter.report(LoginReporter.TYPE_USER_INFO, ok, bean != null ? bean.getMsg() : "获取用户信息失败",
                        LoginSDKBeanParser.getLoginSDKBean(bean, null));
                // then runs after both success and error, so the notifySuccess that finishLogin
                // queues always fires, even when the fetch fails.
                if (then != null) {
                    then.run();
                }
            }

            @Override
            public void onError(Exception e) {
                LOGGER.d(TAG, "requestBasicInfo failed", e);
                LoginReporter.report(LoginReporter.TYPE_USER_INFO, false, "获取用户信息失败", null);
                if (then != null) {
                    then.run();
                }
            }
        }).exec();
    }

    // ------------------------------------------------------------------ results

    private class LoginResponse extends RequestCallback<PassportCommonBean> {
        /**
         * Passed to AccountListenerRegistry with both failure and success.
         */
        private final boolean phoneLogin;
        /**
         * Whether a success may open the biometric guide page.
         */
        private final boolean mayGuide;

        LoginResponse(boolean phoneLogin, boolean mayGuide) {
            this.phoneLogin = phoneLogin;
            this.mayGuide = mayGuide;
        }

        @Override
        public void onSuccess(PassportCommonBean bean) {
            if (bean == null || !bean.isSucc()) {
                // A failure tells the registry first, then the listeners, and stores nothing.
                AccountListenerRegistry.notifyLogin(false, LoginSetting.appId, bean, phoneLogin);
                notifyWrong(bean);
                return;
            }
            saveLogin(bean);
            // The page is started only when mayGuide and shouldGuideBiometric both hold. If
            // startGuideBiometricActivity returns false, the login finishes here as usual.
            if (mayGuide && shouldGuideBiometric(bean)
                    && GuideBiometricActivity.startGuideBiometricActivity(LoginSetting.appContext, bean)) {
                // the guide page hands the login back through setJumpToOtherSuccess
                return;
            }
            finishLogin(bean, phoneLogin);
        }

        @Override
        public void onError(Exception e) {
            notifyException(e);
        }
    }

    private void saveLogin(PassportCommonBean bean) {
        // Tickets and accounts are stored before the PPU search, even when the answer has no PPU.
        MultiTicketsManager.getInstance().updateTickets(bean.getTickets());
        MultiTicketsManager.getInstance().updateAccounts(bean.getAccounts());
        if (TextUtils.isEmpty(bean.getPpu())) {
            // The PPU may come as a ticket named "PPU" instead of a field; with several such
            // tickets, the last one wins.
            for (TicketBean ticket : bean.getTickets()) {
                if ("PPU".equals(ticket.getName())) {
                    bean.setPpu(ticket.getValue());
                }
            }
        }
        String ppu = bean.getPpu();
        LoginInfoManager.getInstance().saveLoginInfo(bean);
        // Putting the value back after saveLoginInfo keeps the bean passed to listeners and the
        // stored PPU equal to the value found above, whatever saveLoginInfo does with it.
        bean.setPpu(ppu);
        UserInfoStore.setPpu(ppu);
        // The flag follows UserInfoStore.isLogin() instead of being set to true outright.
        LoginSetting.setLoggedIn(UserInfoStore.isLogin());
        RegisterRecorder.bindUser(bean.getUserId());
        // Cookies are synced last, once the tickets are in place.
        MultiTicketsManager.getInstance().asyncUpdateTickets2Cookie();
    }

    /**
     * With "login relies on user info" set, success is reported once the basic info is in.
     */
    private void finishLogin(final PassportCommonBean bean, final boolean phoneLogin) {
        // With the setting on, listeners hear of the success only after the info request returns,
        // with data or with an error. With it off, they hear at once and the fetch follows.
        if (LoginSetting.loginRelyOnUserInfo) {
            requestBasicInfo(new Runnable() {
                @Override
                public void run() {
                    notifySuccess(bean, phoneLogin);
                }
            });
        } else {
            notifySuccess(bean, phoneLogin);
            requestBasicInfo(null);
        }
    }

    /**
     * Guide to biometric login once per user: only with a usable biometric module, when the user
     * has no binding yet and did not say "don't remind".
     */
    private boolean shouldGuideBiometric(PassportCommonBean bean) {
        final String userId = bean.getUserId();
        // getFlag defaults to true, so a user with no stored flag has not opted out of the
        // reminder.
        if (TextUtils.isEmpty(userId) || !UserInfoStore.getFlag(userId, true) || !BiometricPresenter.isCanDoBiometric()) {
            return false;
        }
        // A one-element array lets the callback hand back a result. It is read right after the
        // lookup, so a callback that has not run by then leaves bound false and the guide is
        // offered.
        final boolean[] bound = {false};
        // Only a binding of type 1 is checked here.
        BiometricDataStore.getInstance().getUserBiometricByUid(userId, 1, new ICallback<UserBiometricBean>() {
            @Override
            public void call(UserBiometricBean data) {
                bound[0] = data != null;
            }
        });
        return !bound[0];
    }

    private List<DoRequestListener> snapshot() {
        synchronized (listeners) {
            // A copy taken under the lock lets listeners run outside it, and lets them register or
            // cancel during a call without a ConcurrentModificationException.
            return new ArrayList<>(listeners);
        }
    }

    private void notifySuccess(PassportCommonBean bean, boolean phoneLogin) {
        // The registry hears first, then each listener in the order it registered.
        AccountListenerRegistry.notifyLogin(true, LoginSetting.appId, bean, phoneLogin);
        for (DoRequestListener listener : snapshot()) {
            listener.doRequestSuccess(bean);
        }
    }

    private void notifyWrong(PassportCommonBean bean) {
        for (DoRequestListener listener : snapshot()) {
            listener.doRequestWrong(bean);
        }
    }

    private void notifyException(Exception e) {
        for (DoRequestListener listener : snapshot()) {
            listener.doRequestWithException(e);
        }
    }

    /**
     * Opens the page a legacy web flow asks for (safe guard, phone verify, bind, password): the
     * phone code login page with the given phone; its result reaches the registered listeners.
     */
    public void jumpToOtherFragment(String phone, String tokenCode, String smsCode, String fragmentTag, String warnKey,
                                    String extra1, String extra2, String userName) {
        // Operate 21 with the phone, plus warn key, fragment tag and user name, is all the
        // launched page receives from this call.
        Request request = new Request.Builder().setOperate(21).setPhoneNumber(phone).create();
        request.getParams().putString("warnkey", warnKey);
        request.getParams().putString("com.dortefen:loginsdk:fragment_tag", fragmentTag);
        request.getParams().putString("com.dortefen:loginsdk:user_name", userName);
        // Without an app context nothing is launched, and no listener hears anything.
        if (LoginSetting.appContext != null) {
            LoginReporter.launch(LoginSetting.appContext, request);
        }
    }
}
