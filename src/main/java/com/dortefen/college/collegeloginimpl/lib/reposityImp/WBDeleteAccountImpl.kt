/*
 * Starts account deletion on the login SDK's page and routes its results to a listener.
 * Separately, it wipes stored user data, including two DBStorage keys, all MMKV data and WebView
 * cookies. At most one DeleteAccountCallBack is held at a time, and unregister removes it from
 * LoginClient.
 */
package com.dortefen.college.collegeloginimpl.lib.reposityImp

import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import com.valmevio.datastorageimpl.lib.utils.DBStorage
import com.valmevio.datastorageimpl.lib.utils.MMKVHelper
import com.dortefen.college.collegeloginimpl.kit.handle.DeleteAccountCallBack
import com.dortefen.college.collegeloginimpl.kit.handle.DeleteAccountListener
import com.dortefen.college.collegeloginimpl.lib.config.LoginGlobalInfo
import com.dortefen.college.collegeloginimpl.lib.interfaces.IDeleteAccount
import com.dortefen.loginsdk.external.LoginClient

class WBDeleteAccountImpl : IDeleteAccount {
    /**
     * Null until the first deleteAccount call.
     */
    private var deleteAccountCallBack: DeleteAccountCallBack? = null

    override fun deleteAccount(
        activity: AppCompatActivity,
        deleteAccountListener: DeleteAccountListener
    ) {
        //1.到登录SDK去取消账号
        // Created on every call so results reach the listener passed in; the previous one is unregistered.
        deleteAccountCallBack?.let { LoginClient.unregister(it) }
        deleteAccountCallBack = DeleteAccountCallBack(deleteAccountListener)

        // The cast is needed only because the field is a mutable nullable var; it was assigned
        // just above.
        LoginClient.register(deleteAccountCallBack as DeleteAccountCallBack)
        //31: 登录SDK的注销账号页面
        LoginClient.launch(activity, 31)
    }

    override fun clearAccountInfo() {
        //2.清除所有的用户信息
        DBStorage.getInstance().put(LoginGlobalInfo.ppuKey, "")
        DBStorage.getInstance().put(LoginGlobalInfo.userIdKey, "")
        // Clears all MMKV data, not only the login keys.
        MMKVHelper.getInstance().clearAll()

       //清除webview数据
        CookieManager.getInstance().removeAllCookies { value ->
            "the account cookies is delete ${value ?: false}"
        }
    }

    override fun unregister() {
        // Does nothing if deleteAccount was never called; the field is not cleared, so the
        // callback object stays held after this.
        deleteAccountCallBack ?: return
        LoginClient.unregister(deleteAccountCallBack as DeleteAccountCallBack)
    }


}
