/*
 * Logs in with a phone number, SMS verification code and SMS token through LoginClient, using one
 * reused handler.
 */
package com.dortefen.college.collegeloginimpl.lib.reposityImp

import android.app.Activity
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack
import com.dortefen.college.collegeloginimpl.kit.handle.LoginHandleCallBack
import com.dortefen.college.collegeloginimpl.lib.interfaces.ILoginPhoneWithSMS
import com.dortefen.college.collegeloginimpl.lib.model.LoginPhoneBean
import com.dortefen.loginsdk.external.LoginClient

/**
 * 手机登录的回调设置
 */
class WBLoginPhoneWithSMS : ILoginPhoneWithSMS {

    /**
     * Shared across login calls; each login only replaces the ILoginCallBack it forwards to.
     */
    private val loginPhoneCallBack = LoginHandleCallBack()

    override fun login(
        activity: Activity, loginPhoneBean: LoginPhoneBean,
        loginCallBack: ILoginCallBack?
    ) {
        // The callback may be null, and it is passed to the handler as is.
        loginPhoneCallBack.setLoginCallBack(loginCallBack)
        LoginClient.register(loginPhoneCallBack)
        // The handler is registered before the privacy flag is set and the request is made.
        LoginClient.setPrivacyGranted(true)
        //登录
        LoginClient.requestLoginWithPhone(
            activity,
            loginPhoneBean.phoneNo,
            loginPhoneBean.verificationCode,
            loginPhoneBean.smsTokenCode
        )
    }

    /**
     * 取消手机号登录的回调设置，销毁 API
     */
    override fun unregister() {
        // Removes the handler; calling login again registers it again.
        LoginClient.unregister(loginPhoneCallBack)
    }
}
