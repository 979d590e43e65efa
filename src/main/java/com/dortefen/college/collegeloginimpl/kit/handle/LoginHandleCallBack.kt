/*
 * Forwards the login SDK's login and logout results to the business ILoginCallBack set through
 * setLoginCallBack; while none is set, results are dropped.
 */
package com.dortefen.college.collegeloginimpl.kit.handle

import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack
import com.dortefen.loginsdk.external.SimpleLoginCallback
import com.dortefen.loginsdk.model.LoginSDKBean

/**
 * 登录SDK的回调转给业务的登录回调
 */
class LoginHandleCallBack : SimpleLoginCallback() {

    private var loginCallBack: ILoginCallBack? = null

    fun setLoginCallBack(callBack: ILoginCallBack?) {
        loginCallBack = callBack
    }

    /**
     * Success hands on the user id and the PPU; failure the server's code and message.
     */
    override fun onLoginFinished(success: Boolean, msg: String?, loginSDKBean: LoginSDKBean?) {
        val callBack = loginCallBack ?: return
        // onLoginFinish comes first, with the message only on failure, followed by exactly one of
        // loginSuccess or loginFailure.
        callBack.onLoginFinish(success, if (success) null else msg)
        if (success) {
            // On success, a missing bean or field becomes an empty string; on failure, a missing
            // code becomes -1 and a missing message an empty string.
            callBack.loginSuccess(loginSDKBean?.userId ?: "", loginSDKBean?.ppu ?: "")
        } else {
            callBack.loginFailure(loginSDKBean?.code ?: -1, msg ?: "")
        }
    }

    override fun onLogoutFinished(success: Boolean, msg: String?) {
        val callBack = loginCallBack ?: return
        if (success) {
            callBack.loginOutSuccess()
        } else {
            callBack.loginOutFailures()
        }
    }
}
