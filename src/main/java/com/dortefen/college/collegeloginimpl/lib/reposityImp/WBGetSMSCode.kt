/*
 * Requests an SMS login code for a phone number and routes the response to an SMSCodeListener.
 * setSMSCodeCallBack must be called before getSMSCodeByPhone; otherwise the request is still sent,
 * but no callback from this class is registered.
 */
package com.dortefen.college.collegeloginimpl.lib.reposityImp

import android.app.Activity
import com.dortefen.college.collegeloginimpl.kit.handle.SMSCodeCallBack
import com.dortefen.college.collegeloginimpl.kit.handle.SMSCodeListener
import com.dortefen.college.collegeloginimpl.lib.interfaces.IGetSMSCode
import com.dortefen.loginsdk.external.LoginClient

/**
 * 手机登录-获取SMS短信验证码
 */
class WBGetSMSCode : IGetSMSCode {

    /**
     * Made once and then reused, so unregister always removes the object that was registered.
     */
    private var smsCodeCallBack: SMSCodeCallBack? = null

    override fun setSMSCodeCallBack(smsCodeListener: SMSCodeListener) {
        if (smsCodeCallBack == null) {
            smsCodeCallBack = SMSCodeCallBack(smsCodeListener)
        } else {
            // Swaps only the listener, so an already registered callback sends later responses to
            // the new listener without registering again.
            smsCodeCallBack?.setSmsCodeListener(smsCodeListener)
        }
    }

    /**
     * 登录时调用手机号获取SMS验证码
     */
    override fun getSMSCodeByPhone(
        activity: Activity, phoneNumber: String
    ) {
        // Registers again on every request.
        smsCodeCallBack?.apply {
            LoginClient.register(this)
        }
        LoginClient.requestPhoneCodeForLogin(
            activity, phoneNumber, phoneNumber
        )
    }

    /**
     * 取消手机号获取Sms验证码的设置，销毁 API
     */
    override fun unregister() {
        // Returns early if no callback was ever set.
        smsCodeCallBack ?: return
        LoginClient.unregister(smsCodeCallBack as SMSCodeCallBack)
    }

}
