package com.dortefen.dynamic.permission.view

import com.dortefen.dynamic.permission.listener.RationalCallBack

/**
 * Shown before the system request, to say why the permissions are needed.
 */
interface CustomRationaleView {
    fun show(callBack: RationalCallBack?)
}
