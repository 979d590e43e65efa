/*
 * Contract for logging in with an account and password; the result goes to the given
 * ILoginCallBack.
 */
package com.dortefen.college.collegeloginimpl.lib.interfaces

import android.app.Activity
import com.dortefen.college.collegeloginapi.interfaces.ILoginCallBack
import com.dortefen.college.collegeloginimpl.lib.model.LoginAccountBean

interface IAccountLogin {
    fun login(
        activity: Activity, loginAccountBean: LoginAccountBean, loginCallBack: ILoginCallBack
    )

    /**
     * Undoes the callback setup done by login.
     */
    fun unregister()
}
