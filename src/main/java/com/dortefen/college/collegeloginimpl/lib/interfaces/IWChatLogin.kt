package com.dortefen.college.collegeloginimpl.lib.interfaces

import android.app.Activity
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack

//微信登陆
interface IWChatLogin {
    //微信授权登录调用回调
    fun login(activity: Activity, loginCallBack: ILoginCallBack)

    /**
     * 取消微信登录的回调设置，销毁 API
     */
    fun unregister()
}
