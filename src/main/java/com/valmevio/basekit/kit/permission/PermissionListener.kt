package com.valmevio.basekit.kit.permission

//Permission callback listener encapsulation
interface PermissionListener {

    /**
     * Called when every requested permission is held, or below API 23.
     */
    fun onAllNeedPermissionsGranted()

    fun onNeverAskAgain()

    fun onPermissionDenied()
}
