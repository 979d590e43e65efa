package com.dortefen.college.collegeloginimpl.kit.handle

/**
 * msg and smsToken are nullable and must be checked before use.
 */
interface SMSCodeListener {
    /**
     * 获取验证码的结果回调
     *
     * @param isSuccess     是否请求成功
     * @param code          获取验证码的状态
     * @param msg           请求成功/失败的信息回调
     * @param smsToken      验证码对应的token
     */
    fun onSMSCodeResponse(
        isSuccess: Boolean,
        code: Int,
        msg: String?,
        smsToken: String?
    )
}
