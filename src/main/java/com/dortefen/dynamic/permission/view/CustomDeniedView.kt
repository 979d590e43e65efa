package com.dortefen.dynamic.permission.view

import com.dortefen.dynamic.permission.listener.DeniedCallBack

/**
 * Shown after a denial that the system will not ask again, to send the user to the settings.
 */
interface CustomDeniedView {
    fun show(callBack: DeniedCallBack?, deniedPermission: ArrayList<String>?)
}
