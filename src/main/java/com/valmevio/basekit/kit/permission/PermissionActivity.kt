/*
 * Proxy screen for permission requests: creating it hands it to the shared helper, and each
 * outcome is posted into the helper's LiveData, a grant array after the system prompt and null
 * after the settings screen.
 */
package com.valmevio.basekit.kit.permission

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PermissionApplyHelper.INSTANCE.requestPermission(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PermissionApplyHelper.REQUEST_CODE_PERMISSIONS) {
            PermissionApplyHelper.INSTANCE.permissionLiveData.value = grantResults
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PermissionApplyHelper.REQUEST_CODE_SETTINGS) {
            // Null tells the helper's observer to re-check the permissions itself, since the
            // settings screen returns no grant data.
            PermissionApplyHelper.INSTANCE.permissionLiveData.value = null
        }
    }
}
