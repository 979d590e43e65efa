/*
 * Registers an account by phone through UserCenter and reports the result. registerWhiteListUser
 * stores its arguments, registers mPhoneRegisterListener again and starts phoneRegister with any
 * image code, key or slider bean collected earlier. The image-code and slider listeners set in the
 * constructor store their answers in fields and call registerWhiteListUser again with the stored
 * arguments. mPhoneRegisterListener passes a (success, bean) pair to UI actions under key 11 and
 * reports through LoginReporter. It keeps the success bean so onActivityResult can report it when
 * the profile screen returns.
 */
package com.dortefen.loginsdk.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.dortefen.loginsdk.actionlog.LoginActionLog;
import com.dortefen.loginsdk.activity.account.UserLoginBaseActivity;
import com.dortefen.loginsdk.external.Request;
import com.dortefen.loginsdk.internal.LoginReporter;
import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.model.LoginSDKBeanParser;
import com.dortefen.loginsdk.model.PassportCommonBean;
import com.dortefen.loginsdk.model.SliderCodeReqBean;
import com.dortefen.loginsdk.model.UserCenter;
import com.dortefen.loginsdk.mvp.UIAction;
import com.dortefen.loginsdk.userinfo.UserInfoStore;
import com.dortefen.loginsdk.utils.ErrorCode;

public class PhoneRegisterPresenter extends LoginRxBasePresenter {
    final String TAG = "PhoneRegisterPresenter";
    /**
     * Key under which actions added by addRegisterAction receive each register result.
     */
    final int ACTION_KEY_REGISTER = 11;

    public static final int REQUEST_CODE_FILL_PROFILE = 101;

    /**
     * The bean from the last successful registration. It is null until then, and while null
     * onActivityResult reports the -141 error text instead.
     */
    private PassportCommonBean mRegisterBean;
    private String phone;
    private String smsCode;
    private String password;
    private String tokenCode;
    private String username;
    /**
     * These three fields are set only by the retry callbacks and are not reset here, so later
     * registrations keep sending them.
     */
    private String verifyCode;
    private String vcodeKey;
    private SliderCodeReqBean sliderCodeReqBean;


    public PhoneRegisterPresenter(@NonNull Activity activity) {
        setActivity(activity);
        mLoginImageVerifyHelper.setOnBtnClickListener(new LoginImageVerifyHelper.OnBtnClickListener() {
            @Override
            public void onImageCodeConfirm(String vCodeInput, String vCodeKey, Object object) {
                // Stores the image code and key in fields, because registerWhiteListUser reads
                // them from fields rather than from parameters.
                verifyCode = vCodeInput;
                PhoneRegisterPresenter.this.vcodeKey = vCodeKey;
                registerWhiteListUser(phone, smsCode, password, tokenCode,username);
            }

            @Override
            public void onBack() {

            }

            @Override
            public void onCancel(Object object) {

            }

            @Override
            public void onSliderResult(int type, SliderCodeReqBean res) {
                // Only a slider result of type 1 is kept and triggers a new registration attempt.
                if (type != 1){
                    return;
                }
                sliderCodeReqBean = res;
                registerWhiteListUser(phone, smsCode, password, tokenCode,username);
            }
        });
    }

    /**
     * The action receives (true, bean) on success and (false, bean) on failure, where the bean may
     * be null for a server error.
     */
    public void addRegisterAction(UIAction<Pair<Boolean, PassportCommonBean>> action) {
        addActionWith(ACTION_KEY_REGISTER, action);
    }

    /**
     * Plain registration passes an empty username.
     */
    public void register(String phone, String smsCode, String password, String tokenCode) {
        registerWhiteListUser(phone, smsCode, password, tokenCode,"");
    }

    public void registerWhiteListUser(String phone, String smsCode, String password, String tokenCode,String username) {
        this.phone = phone;
        this.smsCode = smsCode;
        this.password = password;
        this.tokenCode = tokenCode;
        this.username = username;
        // The listener is removed first, then registered and the request started, all on the
        // shared UserCenter.
        cancelRequest();
        UserCenter.getUserInstance().registLoginRequestListener(mPhoneRegisterListener);
        UserCenter.getUserInstance().phoneRegister(phone, smsCode, password, tokenCode,username,verifyCode,vcodeKey,sliderCodeReqBean);


    }

    private void cancelRequest() {
        UserCenter.getUserInstance().cancelDoRequestListener(mPhoneRegisterListener, "login");
    }

    /**
     * Handles UserCenter's register callbacks. Each path first returns at once when the activity
     * is gone.
     */
    UserCenter.DoRequestListener mPhoneRegisterListener = new UserCenter.DoRequestListener() {

        @Override
        public void doRequestSuccess(PassportCommonBean pcBean) {
            if (getActivity() == null) {
                return;
            }
            // Kept so onActivityResult can report this bean after the profile screen returns.
            mRegisterBean = pcBean;
            LoginActionLog.writeClientLog(getActivity(), "loginregister", "entersuc", LoginSetting.appId);
            LOGGER.d(TAG, "doRequestSuccess");
            UserCenter.getUserInstance().cancelDoRequestListener(mPhoneRegisterListener, "login");
            callActionWith(ACTION_KEY_REGISTER, new Pair<Boolean, PassportCommonBean>(true, pcBean));
            // Success always stores login type 2 and uses a mock request of operate 2, while the
            // failure paths use mock operate 1.
            UserInfoStore.setLoginType(2);
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(2);
            }
            int loginType = 0;
            LoginReporter.reportLoginResult(loginType, true, pcBean.getMsg(), LoginSDKBeanParser.getLoginSDKBean(pcBean, request));
        }

        @Override
        public void doRequestWithException(Exception e) {
            if (getActivity() == null) {
                return;
            }
            if (e != null) {
                LOGGER.d(TAG, "doRequestWithException:" + e.getMessage());
            }
            UserCenter.getUserInstance().cancelDoRequestListener(mPhoneRegisterListener, "login");
            // The exception is turned into a bean with code -102 so the UI gets the same shape as
            // a server error.
            String msg = ErrorCode.getErrorMsg(-102);
            PassportCommonBean pcBean = new PassportCommonBean();
            pcBean.setMsg(msg);
            pcBean.setCode(-102);
            callActionWith(ACTION_KEY_REGISTER, new Pair<Boolean, PassportCommonBean>(false, pcBean));
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(1);
            }

            int loginType = 0;
            LoginReporter.reportLoginResult(loginType, false, msg, LoginSDKBeanParser.getLoginSDKBean(pcBean, request));
        }


        @Override
        public void doRequestWrong(PassportCommonBean pcBean) {
            if (getActivity() == null) {
                return;
            }

            // Same rule as login: the listener stays registered for a null bean, a proxy register
            // or code 291.
            if (pcBean != null && !pcBean.isProxyRegister() && pcBean.getCode() != 291) {
                UserCenter.getUserInstance().cancelDoRequestListener(mPhoneRegisterListener, "login");
            }

            checkCode(pcBean);

            callActionWith(ACTION_KEY_REGISTER, new Pair<Boolean, PassportCommonBean>(false, pcBean));
            Request request = getLoginRequest();
            if (request == null) {
                request = mockRequest(1);
            }
            int loginType = 0;
            String msg = pcBean != null ? pcBean.getMsg() : ErrorCode.getErrorMsg(-102);
            LoginReporter.reportLoginResult(loginType, false, msg, LoginSDKBeanParser.getLoginSDKBean(pcBean, request));
            // When a bean is present, an extra error report carries its message and code.
            if (pcBean != null) {
                LoginReporter.reportLoginError("登录失败：" + pcBean.getMsg() + ",code:" + pcBean.getCode(), request);
            }
        }
    };

    /**
     * Only REQUEST_CODE_FILL_PROFILE is handled, and it reports success even though resultCode and
     * data are not read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILL_PROFILE) {
            Request request = null;
            if (activityValid()) {
                request = getLoginRequest();
            }
            if (request == null) {
                request = mockRequest(2);
            }
            int loginType = 0;
            LoginReporter.reportLoginResult(loginType, true, mRegisterBean != null ? mRegisterBean.getMsg() : ErrorCode.getErrorMsg(-141), LoginSDKBeanParser.getLoginSDKBean(mRegisterBean, request));
        }
    }

    /**
     * Removes the listener, then reports a cancel with the -140 text, using a mock request of
     * operate 2 when the activity is invalid or has no request.
     */
    @Override
    public void onExit() {
        super.onExit();
        cancelRequest();

        Request request = null;
        if (activityValid()) {
            request = getLoginRequest();
        }
        if (request == null) {
            request = mockRequest(2);
        }
        String msg = ErrorCode.getErrorMsg(-140);
        // 当前为UserLoginBaseActivity时，由其决定是否上报
        if (getActivity() instanceof UserLoginBaseActivity) {
            UserLoginBaseActivity userBaseActivity = (UserLoginBaseActivity) getActivity();
            if (userBaseActivity.needReportExit()) {
                LoginReporter.reportLoginCancel(msg,request);
            }
        } else {
            LoginReporter.reportLoginCancel(msg,request);
        }
    }

}
