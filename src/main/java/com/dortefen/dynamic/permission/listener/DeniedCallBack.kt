package com.dortefen.dynamic.permission.listener

/**
 * The denied view's answer: the user opens the app settings, or cancels.
 */
interface DeniedCallBack {
    fun notifyToSettingsActivity()
    fun notifyUserToCancel()
}
