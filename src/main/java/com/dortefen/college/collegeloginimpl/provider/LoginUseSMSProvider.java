/*
 * Handles a routed request to log in with a phone number and SMS verification code. onCreate lets
 * the base class keep the request, then checkAndValidParams requires an SMS token in
 * LoginGlobalInfo, parses the request params into a LoginPhoneBean and checks them; each failure
 * is reported through callbackFail with code -1 and ends the flow. A valid bean is passed to a new
 * WBLoginPhoneWithSMS, and its callback reports the outcome and then unregisters it. On success
 * the token is cleared, and the ppu and user id are saved to DBStorage, returned to the caller and
 * announced with a LoginEvent.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valmevio.datastorageimpl.lib.utils.DBStorage;
import com.valmevio.utilimpl.lib.utils.GsonUtil;
import com.dortefen.androidcomponent.core.SystemServer;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBackAdapter;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.college.collegeloginimpl.lib.interfaces.ILoginPhoneWithSMS;
import com.dortefen.college.collegeloginimpl.lib.model.LoginPhoneBean;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.WBLoginPhoneWithSMS;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

@Route(path = "college://login/loginWithVerificationCode")
public class LoginUseSMSProvider extends AbsServiceProvider {
    /**
     * Set to a new instance by each loginUseSMSCode call; both callback branches read this field
     * to unregister it after reporting.
     */
    public ILoginPhoneWithSMS wbLoginPhoneWithSMS = null;

    /**
     * Returns null only after a failure has already been reported, so the caller just stops. The
     * token check runs first, so a missing token is the reported error even when the params are
     * also bad.
     */
    @Nullable
    private LoginPhoneBean checkAndValidParams() {
        if(TextUtils.isEmpty(LoginGlobalInfo.smsTokenCode)){
            callbackFail(-1,  "请重新获取验证码");
            return  null;
        }

        // The token is copied from global state onto the bean, not read from the request, so every
        // login uses the token saved by the earlier code request.
        LoginPhoneBean bean = GsonUtil.Companion.fromJson(requestProviderBean.params.toString(), LoginPhoneBean.class);
        bean.setSmsTokenCode(LoginGlobalInfo.smsTokenCode);
        if (!isValidParams(bean)) {
            callbackFail(-1,  "参数不合法");
            return null;
        }
        return bean;
    }


    // Phone number must be present and the verification code must be exactly six digits
    private boolean isValidParams(LoginPhoneBean bean) {

        String code= bean.getVerificationCode();

        // The isEmpty test on the code comes before code.length(), so a null code returns false
        // through short-circuiting rather than being dereferenced. For example, "12345" fails the
        // length test and "12a456" fails the regex.
        if (TextUtils.isEmpty(bean.getPhoneNo())
                || TextUtils.isEmpty( bean.getVerificationCode())
                || code.length()!=6
                || !code.matches("[0-9]{6}")
        ) {
            return false;
        }
        return true;
    }


    private void loginUseSMSCode(LoginPhoneBean bean) {
        wbLoginPhoneWithSMS = new WBLoginPhoneWithSMS();
        // The activity field used here was set by super.onCreate, so this call is reached only
        // from onCreate.
        wbLoginPhoneWithSMS.login(activity, bean, new ILoginCallBackAdapter() {
            @Override
            public void loginFailure(int code, String message) {
                callbackFail(code, message);
                wbLoginPhoneWithSMS.unregister();
            }

            @Override
            public void loginSuccess(String userId, String ppu) {
                // Clearing the token makes any later SMS login fail in checkAndValidParams until a
                // new token is stored.
                LoginGlobalInfo.smsTokenCode="";

                DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, ppu);
                DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, userId);
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put(LoginGlobalInfo.ppuKey, ppu);
                resultMap.put(LoginGlobalInfo.userIdKey, userId);
                // The caller gets the result before the LoginEvent is posted and before the login
                // instance is unregistered.
                callbackSuccess(resultMap);
                SystemServer.postEvent(new LoginEvent(userId, ppu));
                wbLoginPhoneWithSMS.unregister();

            }
        });
    }


    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        LoginPhoneBean bean = checkAndValidParams();
        if (bean == null) {
            return;
        }

        loginUseSMSCode(bean);


    }

}
