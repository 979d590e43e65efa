/*
 * Passes the result of sending an SMS verification code to the current SMSCodeListener, which
 * setSmsCodeListener can replace.
 */
package com.dortefen.college.collegeloginimpl.kit.handle

import com.dortefen.loginsdk.external.SimpleLoginCallback
import com.dortefen.loginsdk.model.VerifyMsgBean

/**
 * 获取验证码结果的回调：code 为服务端状态码，smsToken 为登录时需带回的 token
 */
class SMSCodeCallBack(smsCodeListener: SMSCodeListener) : SimpleLoginCallback() {

    private var listener: SMSCodeListener = smsCodeListener

    fun setSmsCodeListener(smsCodeListener: SMSCodeListener) {
        listener = smsCodeListener
    }

    override fun onSMSCodeSendFinished(success: Boolean, msg: String?, msgBean: VerifyMsgBean?) {
        // Without a bean, the code is -1; the token is passed only on success and is null
        // otherwise.
        listener.onSMSCodeResponse(
            success,
            msgBean?.code ?: -1,
            msg,
            if (success) msgBean?.tokenCode else null
        )
    }
}
