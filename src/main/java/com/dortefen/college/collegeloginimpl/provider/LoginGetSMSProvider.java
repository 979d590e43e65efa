/*
 * Serves fetchVerificationCode: the request params are parsed into a LoginPhoneBean, and only a
 * non-empty phone number goes on to WBGetSMSCode. The listener is set before getSMSCodeByPhone is
 * called, so the answer has somewhere to go. When the answer comes, the listener unregisters the
 * requester and, on success with a token, stores that token in LoginGlobalInfo for the later code
 * login.
 */
package com.dortefen.college.collegeloginimpl.provider;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dortefen.college.collegeloginimpl.kit.handle.SMSCodeListener;
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo;
import com.dortefen.college.collegeloginimpl.lib.interfaces.IGetSMSCode;
import com.dortefen.college.collegeloginimpl.lib.model.LoginPhoneBean;
import com.dortefen.college.collegeloginimpl.lib.reposityImp.WBGetSMSCode;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.AbsServiceProvider;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.DelegateCallBack;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.IRequestCallBack;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * college://login/fetchVerificationCode {"phoneNo"}: asks for a login code by SMS and keeps its
 * token for loginWithVerificationCode.
 */
public class LoginGetSMSProvider extends AbsServiceProvider {
    public IGetSMSCode wbGetSMSCode = null;

    @Override
    public void onCreate(@NonNull Activity context, HashMap<Object, Object> data, IRequestCallBack callBack, DelegateCallBack delegateCallBack) {
        super.onCreate(context, data, callBack, delegateCallBack);
        // The params are turned into a string and parsed again by Gson; missing params give a null
        // bean, which the next check rejects with -1.
        LoginPhoneBean bean = requestProviderBean.params == null ? null
                : new Gson().fromJson(requestProviderBean.params.toString(), LoginPhoneBean.class);
        if (bean == null || TextUtils.isEmpty(bean.getPhoneNo())) {
            callbackFail(-1, "参数不合法");
            return;
        }
        wbGetSMSCode = new WBGetSMSCode();
        wbGetSMSCode.setSMSCodeCallBack(new SMSCodeListener() {
            @Override
            public void onSMSCodeResponse(boolean isSuccess, int code, String msg, String smsToken) {
                wbGetSMSCode.unregister();
                // A success without a token counts as a failure, because the code login would have
                // no token to send; the requester's own code and message are passed on.
                if (isSuccess && !TextUtils.isEmpty(smsToken)) {
                    LoginGlobalInfo.smsTokenCode = smsToken;
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("code", code);
                    result.put("message", msg);
                    callbackSuccess(result);
                } else {
                    callbackFail(code, msg);
                }
            }
        });
        wbGetSMSCode.getSMSCodeByPhone(context, bean.getPhoneNo());
    }
}
