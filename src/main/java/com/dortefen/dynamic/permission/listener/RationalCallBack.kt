package com.dortefen.dynamic.permission.listener

/**
 * The rationale view's answer: the user goes on to the system request, or cancels.
 */
interface RationalCallBack {
    fun notifyUserCancel()
    fun notifyApplyPermission()
}
