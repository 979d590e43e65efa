/*
 * Contract for deleting the account through the SDK and clearing locally stored user data.
 */
package com.dortefen.college.collegeloginimpl.lib.interfaces

import androidx.appcompat.app.AppCompatActivity
import com.dortefen.college.collegeloginimpl.kit.handle.DeleteAccountListener

//账号的操作
interface IDeleteAccount {
    /**
     * Reports results through the listener.
     */
    fun deleteAccount(activity: AppCompatActivity, deleteAccountListener: DeleteAccountListener)

    /**
     * Separate from deleteAccount; callers decide when to run it.
     */
    fun clearAccountInfo()

    fun unregister()
}
