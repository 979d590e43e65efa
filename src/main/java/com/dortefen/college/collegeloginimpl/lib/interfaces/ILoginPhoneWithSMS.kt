package com.dortefen.college.collegeloginimpl.lib.interfaces

import android.app.Activity
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack
import com.dortefen.college.collegeloginimpl.lib.model.LoginPhoneBean

//手机登录
interface ILoginPhoneWithSMS {

    /**
     * 通过手机号登录
     */
    fun login(
        activity: Activity, loginPhoneBean: LoginPhoneBean,
        loginCallBack: ILoginCallBack?
    )


    /**
     * 取消手机号登录的回调设置，销毁 API
     */
    fun unregister()
}
