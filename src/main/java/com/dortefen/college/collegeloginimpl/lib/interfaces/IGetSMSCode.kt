package com.dortefen.college.collegeloginimpl.lib.interfaces

import android.app.Activity
import com.dortefen.college.collegeloginimpl.kit.handle.SMSCodeListener

/**
 * 手机登录-获取SMS短信验证码
 */
interface IGetSMSCode {
    /**
     * 通过手机号获取SMS验证码
     */
    fun getSMSCodeByPhone(
        activity: Activity, phoneNumber: String
    )


    /**
     * 手机号获取SMS验证码的回调设置
     */
    fun setSMSCodeCallBack(smsCodeListener: SMSCodeListener)

    /**
     * 取消手机号获取SMS验证码的设置，销毁 API
     */
    fun unregister()
}
