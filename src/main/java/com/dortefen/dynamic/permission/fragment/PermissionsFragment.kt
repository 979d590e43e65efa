/*
 * Hosts runtime permission requests and the trip to the app's system settings page, handing
 * outcomes to a DynamicPermissionManagerHelper. Permission results are forwarded to the helper as
 * they arrive. onResume issues any pending request and, after startAppSettings, rechecks the
 * grants and fires the granted or denied callback. The helper and both flags live on the fragment,
 * which is retained across configuration changes.
 */
package com.dortefen.dynamic.permission.fragment

import android.annotation.TargetApi
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import com.dortefen.dynamic.permission.DynamicPermissionManager

class PermissionsFragment : Fragment() {

    /**
     * Receives every result and settings check; while it is null, results and settings checks are
     * silently dropped.
     */
    var permissionHelper: DynamicPermissionManager.DynamicPermissionManagerHelper? = null

    private var returnedFromSettings = false
    /**
     * One-shot: onResume requests these permissions and then clears the field, so each value set
     * here triggers at most one request.
     */
    private var preRequestPermissions: Array<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }


    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper?.getPermissionResultHelper(permissions, grantResults)
    }


    @TargetApi(Build.VERSION_CODES.M)
    override fun onResume() {
        super.onResume()
        preRequestPermissions?.let {
            requestPermissions(it, DynamicPermissionManager.APP_SETTINGS)
        }
        if (returnedFromSettings) {
            returnedFromSettings = false
            permissionHelper?.run {
                if (areAllPermissionsGrantedHelper(activity)) {
                    setGrantedCallbackHelper()
                } else {
                    setDeniedCallBackHelper()
                }
            }
        }

        preRequestPermissions = null
    }

    fun setPreRequestPermissions(preRequestPermissions: Array<String>?) {
        this.preRequestPermissions = preRequestPermissions
    }

    fun startAppSettings() {

        // Set before launching, so the onResume that follows the return from settings runs the
        // grant check once and then resets the flag.
        returnedFromSettings = true
        val packageUri = Uri.parse("package:${activity.packageName}")
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        settings.data = packageUri

        startActivityForResult(settings, DynamicPermissionManager.APP_SETTINGS)
    }


}
