/*
 * Starts WeChat login by opening the SDK's page and forwards the outcome to an ILoginCallBack
 * through one reused handler.
 */
package com.dortefen.college.collegeloginimpl.lib.reposityImp

import android.app.Activity
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack
import com.dortefen.college.collegeloginimpl.kit.handle.LoginHandleCallBack
import com.dortefen.college.collegeloginimpl.lib.interfaces.IWChatLogin
import com.dortefen.loginsdk.external.LoginClient

class WBWChatLogin : IWChatLogin {

    /**
     * The same instance is registered in login and removed in unregister.
     */
    private val wChatLoginCallBack = LoginHandleCallBack()

    override fun login(activity: Activity, loginCallBack: ILoginCallBack) {
        wChatLoginCallBack.setLoginCallBack(loginCallBack)
        // Here the privacy flag is set before registering, which is the reverse of the account and
        // phone logins.
        LoginClient.setPrivacyGranted(true)
        LoginClient.register(wChatLoginCallBack)
        //11: 登录SDK的微信登录
        LoginClient.launch(activity, 11)
    }

    /**
     * Removes the handler, so login must run again before results are received.
     */
    override fun unregister() {
        LoginClient.unregister(wChatLoginCallBack)
    }
}
