/*
 * Answers permission queries against one Activity: whether runtime checks apply (API 23 and up)
 * and whether one or all given permissions are granted; onDestroy drops the Activity reference.
 */
package com.valmevio.basekit.kit.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class PermissionCheck(activity: Activity){

    private var activity : Activity? = activity

    /**
     * whether need check permission
     */
    fun shouldCheckPermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun checkGrandAllPermission(permission :Array<String>) : Boolean{
        // An empty list returns false; otherwise [granted, denied] gives true && false = false.
        if (permission.isEmpty()) return false
        var grandALl = true
        for (p in permission){
            grandALl = grandALl && checkHasPermission(p)
        }
        return grandALl
    }

    fun checkHasPermission(permission :String) : Boolean{
        return ContextCompat.checkSelfPermission(activity!!, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun onDestroy(){
        activity = null
    }

}
