/*
 * Logs the user into the IM service with a token from WChatIMTokenRepository and, once the login
 * request is sent, sets up the WRTC call kit through WBWrtcInitImpl. Logout ends the sessions of
 * all IM clients and clears the stored token.
 */
package com.wb.college.imimpl.lib.config

import com.common.gmacs.core.ClientManager
import com.common.gmacs.core.WChatClient
import com.common.gmacs.utils.GLog
import com.wb.college.imimpl.lib.interfaces.IIMLogin
import com.wb.college.imimpl.lib.interfaces.IIMTokenRepository
import com.wb.college.imimpl.lib.interfaces.IIMTokenStorage
import com.wb.college.imimpl.lib.interfaces.IWrtcInit
import com.wb.college.imimpl.lib.model.CollegeIMInfo
import com.wb.college.imimpl.lib.model.IMLoginBean
import com.wb.college.imimpl.lib.repositoryImpl.WChatIMTokenRepository
import com.wb.college.imimpl.lib.repositoryImpl.WChatIMTokenStorage
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.dortefen.college.collegeloginapi.interfaces.ILoginStatusService
import com.dortefen.mobile.middle.mis.base.route.Router

class WChatIMLogin : IIMLogin {

    private val tokenRepository: IIMTokenRepository = WChatIMTokenRepository()
    private val wrtcInit : IWrtcInit = WBWrtcInitImpl()
    private val tokenStorage : IIMTokenStorage<CollegeIMInfo> = WChatIMTokenStorage()

    /**
     * Same as loginIM(true).
     */
    fun loginIM() {
        loginIM(true)
    }

    /**
     * Clients are logged out before the stored token is cleared.
     */
    override fun loginOut() {
        WChatClient.logoutBatch(WChatClient.getClients())
        tokenStorage.clearIMToken()
    }

    /**
     * Does nothing when ClientManager already reports a logged-in session, and stops with a log
     * line when the token response code is not 200. Any exception inside the try is logged and
     * swallowed, so callers get no error back.
     */
    override fun loginIM(needLong: Boolean) {
        val loginStatusService = Router.build("college://login/loginStatus")
            .navigation(BaseApplication.Companion.getApplication()) as ILoginStatusService
        try {
            if (ClientManager.getInstance().isLoggedIn) { // 已经登陆不会再登陆有可能会造成开启IM重复
                return
            }

            val imTokenResponse = tokenRepository.getIMToken()
            if (imTokenResponse.code != 200) {
                GLog.d("CollegeWChat", "get college im toke is not success" + imTokenResponse.code)
                return
            }
            // 成功
            val imData = imTokenResponse.data
            // The constructor's source 48, empty token and empty user id are replaced from the
            // response. deviceId stays the empty string given here.
            val loginIMLoginBean = IMLoginBean("", 48, "", "").apply {
                imToken = imData.imToken
                source = imData.userSource
                userID = imData.userId
            }

            GLog.d("CollegeWChat", "login the im is begin")
            GLog.d("CollegeWChat", "login the enter method")
            // The login result is only logged. wrtcInit.init runs right after the request is
            // issued, without waiting for done, so the call kit is set up even if the login later
            // fails.
            ClientManager.getInstance().loginAsync(
                loginIMLoginBean.userID,
                loginIMLoginBean.source,
                loginIMLoginBean.deviceId,
                loginIMLoginBean.imToken,
                object : ClientManager.CallBack {
                    override fun done(errorCode: Int, errorMessage: String?) {
                        GLog.d("CollegeWChat", "Login IM, errorCode = $errorCode, errorMessage = $errorMessage")
                    }
                }
            )
            wrtcInit.init()
        } catch (exception: Exception) {
            GLog.d("CollegeWChat", "login im error: " + exception.toString())
        }
    }




    fun loginIM(loginIMLoginBean: IMLoginBean) {
    }

}
