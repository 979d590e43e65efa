/*
 * Logs in with a phone number and SMS code through the shared UserCenter singleton and reports the
 * result. The public loginWithPhone stores the phone, code, token and verify type, then registers
 * mListener and starts the login. The image-code and slider retries replay those stored values, so
 * the public call must come first. mListener passes a (success, bean) pair from mapLoginData to UI
 * actions under key 10 and reports through LoginReporter, using a mock request of operate 21 when
 * the activity gives none. onExit sets isAllowDestoryCallbak, which makes later callbacks skip
 * their result report.
 */
package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.text.TextUtils;

import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.activity.account.UserLoginBaseActivity;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.SliderCodeReqBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;

public class PhoneLoginPresenter extends LoginRxBasePresenter {

    /**
     * These fields hold the arguments of the last public loginWithPhone call, which the
     * verification listener replays.
     */
    private String tokenCode;
    private String phone;
    private String phoneCode;
    private String verifyType;

    /**
     * False while a login is live. onExit sets it to true so that later callbacks skip reporting,
     * and each new public login resets it.
     */
    private boolean isAllowDestoryCallbak = false;

    private final String TAG = "PhoneLoginPresenter";

    public PhoneLoginPresenter(Activity activity) {
        setActivity(activity);
        mLoginImageVerifyHelper.setOnBtnClickListener(new LoginImageVerifyHelper.OnBtnClickListener() {

            @Override
            public void onImageCodeConfirm(String vCodeInput, String vCodeKey, Object object) {
                // Resends the stored login with the typed image code and its key.
                loginWithPhone(phone,phoneCode, tokenCode, vCodeInput, vCodeKey,null);
            }

            @Override
            public void onBack() {

            }

            @Override
            public void onCancel(Object object) {

            }

            @Override
            public void onSliderResult(int type, SliderCodeReqBean res) {
                // Only a slider result of type 1 retries; the image code and key are sent empty.
                if (type == 1){
                    loginWithPhone(phone, phoneCode, tokenCode, "", "",res);
                }
            }
        });
    }

    public void loginWithPhone(String phone, String phoneCode, String tokenCode, String verifyType) {
        this.phone = phone;
        this.phoneCode = phoneCode;
        this.tokenCode = tokenCode;
        this.verifyType = verifyType;
        // Reset so a login started again after onExit reports normally.
        isAllowDestoryCallbak = false;
        loginWithPhone(phone, phoneCode, tokenCode, "", "",null);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Set before the cancel report so callbacks arriving after exit skip their own result
        // report.
        isAllowDestoryCallbak = true;
        LOGGER.d(TAG, "onExit");
        UserCenter.getUserInstance().cancelDoRequestListener(mListener, "login");
        Request request = null;
        // The activity's request is used only while the activity is valid; otherwise a mock
        // request with operate 21 is reported.
        if (activityValid()) {
            request = getLoginRequest();
        }
        if (request == null) {
            request = mockRequest(21);
        }
        String msg = ErrorCode.getErrorMsg(-126);

        // 当前为UserLoginBaseActivity时，由其决定是否上报
        if (getActivity() instanceof UserLoginBaseActivity) {
            UserLoginBaseActivity userBaseActivity = (UserLoginBaseActivity) getActivity();
            if (userBaseActivity.needReportExit()) {
                LoginReporter.reportLoginCancel(msg, request);
            }
        } else {
            // Activities other than UserLoginBaseActivity always report the cancel, with the -126
            // error text.
            LoginReporter.reportLoginCancel(msg, request);
        }
    }

    /**
     * The listener is registered before the login starts so it can receive the response. The
     * verify type comes from the field set by the public call.
     */
    private void loginWithPhone(String phone, String phoneCode, String tokenCode, String vCode, String vCodeKey, SliderCodeReqBean res) {
        UserCenter.getUserInstance().registLoginRequestListener(mListener);
        // The caller's image code, code key and slider bean are forwarded to loginByPhoneDynamic
        // unchanged.
        UserCenter.getUserInstance().loginByPhoneDynamic(verifyType, phone, phoneCode, tokenCode, vCode, vCodeKey,res);
    }

    public void cancelRequest() {
        UserCenter.getUserInstance().cancelDoRequestListener(mListener, "login");
    }

    @Override
    public void detach() {
        super.detach();
        UserCenter.getUserInstance().cancelDoRequestListener(mListener, "login");
    }

    /**
     * Handles UserCenter's login callbacks. Each path returns at once when the activity is gone
     * and skips reporting once onExit has run.
     */
    UserCenter.DoRequestListener mListener = new UserCenter.DoRequestListener() {

        @Override
        public void doRequestSuccess(PassportCommonBean pcBean) {
            if (getActivity() == null) {
                return;
            }
            Request request = getLoginRequest();
            // Any request whose operate is not 21 is replaced by a mock 21, so the login type
            // stored below is always 21.
            if (request == null || request.getOperate() != 21) {
                request = mockRequest(21);
            }
            UserInfoStore.setLoginType(request.getOperate());
            LoginActionLog.writeClientLog(getActivity(), "loginmobile", "entersuc", LoginSetting.appId);
            LOGGER.d(TAG, "doRequestSuccess");
            UserCenter.getUserInstance().cancelDoRequestListener(mListener, "login");
            // The UI action fires before the exit and validity checks, so it runs even after
            // onExit.
            callActionWith(10, mapLoginData(true, pcBean));

            if (isAllowDestoryCallbak) {
                return;
            }
            if (!activityValid()) {
                return;
            }
            String tip = pcBean.getMsg();
            // An empty server message is replaced by the -111 error text.
            tip = TextUtils.isEmpty(tip) ? ErrorCode.getErrorMsg(-111) : tip;
            int loginType = 0;
            LoginReporter.reportLoginResult(loginType, true, tip, LoginSDKBeanParser.getLoginSDKBean(pcBean, request));
        }

        @Override
        public void doRequestWithException(Exception e) {
            if (getActivity() == null) {
                return;
            }
            if (e != null) {
                LOGGER.d(TAG, "doRequestWithException:" + e.getMessage());
            }
            UserCenter.getUserInstance().cancelDoRequestListener(mListener, "login");
            // The exception is turned into a bean with code -110 so the UI and the report receive
            // the same shape as a server error.
            PassportCommonBean pcBean = new PassportCommonBean();
            String msg = ErrorCode.getErrorMsg(-110);
            pcBean.setCode(-110);
            pcBean.setMsg(msg);
            callActionWith(10, mapLoginData(false, pcBean));
            if (isAllowDestoryCallbak) {
                return;
            }
            if (!activityValid()) {
                return;
            }
            int loginType = 0;
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(21);
            }

            LoginReporter.reportLoginResult(loginType, false, msg, LoginSDKBeanParser.getLoginSDKBean(null, request));
        }


        @Override
        public void doRequestWrong(PassportCommonBean pcBean) {
            if (getActivity() == null) {
                return;
            }
            // The listener stays registered when the bean is null, when it is a proxy register or
            // when its code is 291; in every other case it is removed.
            if (pcBean != null && !pcBean.isProxyRegister() && pcBean.getCode() != 291) {
                UserCenter.getUserInstance().cancelDoRequestListener(mListener, "login");
            }

            checkCode(pcBean);

            if (isAllowDestoryCallbak) {
                return;
            }

            if (!activityValid()) {
                return;
            }
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(21);
            }
            String msg = pcBean != null ? pcBean.getMsg() : ErrorCode.getErrorMsg(-110);
            // Unlike the other two paths, this UI action fires only after the exit and activity
            // checks pass.
            callActionWith(10, mapLoginData(false, pcBean));
            int loginType = 0;
            LoginReporter.reportLoginResult(loginType, false, msg, LoginSDKBeanParser.getLoginSDKBean(pcBean, request));
        }
    };
}
