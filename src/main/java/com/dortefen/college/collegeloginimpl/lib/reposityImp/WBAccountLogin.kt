/*
 * Logs in with an account and password through LoginClient.
 */
package com.dortefen.college.collegeloginimpl.lib.reposityImp

import android.app.Activity
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack
import com.dortefen.college.collegeloginimpl.kit.handle.LoginHandleCallBack
import com.dortefen.college.collegeloginimpl.lib.interfaces.IAccountLogin
import com.dortefen.college.collegeloginimpl.lib.model.LoginAccountBean
import com.dortefen.loginsdk.external.LoginClient

//账号登录的回调设置
class WBAccountLogin : IAccountLogin {

    /**
     * One handler is kept for the whole object, so each login call only swaps the ILoginCallBack
     * it forwards to, and unregister can remove that same instance.
     */
    private val loginHandleCallBack = LoginHandleCallBack()

    override fun login(
        activity: Activity,
        loginAccountBean: LoginAccountBean,
        loginCallBack: ILoginCallBack
    ) {
        // The callback is set and registered before the request is made, so results coming back
        // from the SDK reach the caller.
        loginHandleCallBack.setLoginCallBack(loginCallBack)
        LoginClient.register(loginHandleCallBack)
        // The privacy flag is set to true before every request.
        LoginClient.setPrivacyGranted(true)
        LoginClient.requestLoginWithAccountPassword(
            activity,
            loginAccountBean.account,
            loginAccountBean.password
        )
    }

    /**
     *取消登录的回调设置，销毁 API
     */
    override fun unregister() {
        // Removes the handler registered in login; a later login registers it again.
        LoginClient.unregister(loginHandleCallBack)
    }
}
