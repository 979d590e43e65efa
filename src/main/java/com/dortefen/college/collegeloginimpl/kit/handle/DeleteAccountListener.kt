package com.dortefen.college.collegeloginimpl.kit.handle

/**
 * Receives the three results of the account deletion flow. msg may be null in each.
 */
interface DeleteAccountListener {
    /**
     * 注销完成后回调
     *
     * @param isSuccess 是否成功
     * @param msg 注销返回后的信息
     */
    fun onOffAccountFinished(isSuccess: Boolean, msg: String?)

    /**
     * 退出完成后回调
     *
     * @param isSuccess 是否成功
     */
    fun onLogoutFinished(isSuccess: Boolean, msg: String?)

    /**
     * 删除登录认证信息回调
     */
    fun onDeleteAccountDataFinished(isSuccess: Boolean, msg: String?)
}
