/*
 * Adapts the login SDK's callback to a DeleteAccountListener by passing the delete-data, logout
 * and account-off results to it unchanged; no other SDK callbacks are overridden here.
 */
package com.dortefen.college.collegeloginimpl.kit.handle

import com.dortefen.loginsdk.external.SimpleLoginCallback

/**
 * 用户注销账号后的回调
 */
class DeleteAccountCallBack(deleteAccountListener: DeleteAccountListener) : SimpleLoginCallback() {

    /**
     * Fixed at construction, so a different listener needs a new instance.
     */
    val accountListener: DeleteAccountListener = deleteAccountListener

    override fun onDeleteAccountDataFinished(isSuccess: Boolean, msg: String?) {
        accountListener.onDeleteAccountDataFinished(isSuccess, msg)
    }

    override fun onLogoutFinished(isSuccess: Boolean, msg: String?) {
        accountListener.onLogoutFinished(isSuccess, msg)
    }

    override fun onOffAccountFinished(isSuccess: Boolean, msg: String?) {
        accountListener.onOffAccountFinished(isSuccess, msg)
    }

}
