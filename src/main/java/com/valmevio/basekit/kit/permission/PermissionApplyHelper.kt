/*
 * Routes a permission request from anywhere through a proxy Activity and reports the outcome to a
 * caller listener. applyPermission stores the request and starts that Activity, whose onCreate
 * calls requestPermission; results return as values set on permissionLiveData and reach onChanged,
 * which re-checks grants or classifies refusals and offers the settings screen. Grant and denial
 * pass through the proxy listener, which calls releaseActivity to clear per-request state, stop
 * observing and finish the Activity.
 */
package com.valmevio.basekit.kit.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.valmevio.basekit.kit.basekit.BaseApplication
import com.valmevio.basekit.lib.model.PermissionRequest

/**
 * Process-wide singleton that runs a request through PermissionActivity and observes its results;
 * each new request replaces the stored request, caller listener and callback, which runs once
 * everything is granted.
 */
class PermissionApplyHelper private constructor() : Observer<IntArray> {
    /**
     * Bound when the proxy Activity is created and nulled by releaseActivity, so null marks an
     * already released request.
     */
    private var activity: Activity? = null
    /**
     * Created only in bindActivity; a check before the proxy Activity exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var permissionCheck: PermissionCheck

    private val rationalePermissions: MutableList<String> = mutableListOf()
    private val deniedPermissions: MutableList<String> = mutableListOf()
    /**
     * Permissions sent to the system prompt; result and settings checks use this list, emptied
     * only in releaseActivity.
     */
    private val requestedPermissions: MutableList<String> = mutableListOf()

    private lateinit var request: PermissionRequest

    var mPermissionListener = PermissionProxyListener() //proxy listener

    /**
     * Each value set here reaches an observer once, so a result already delivered is not replayed
     * when the next request registers.
     */
    val permissionLiveData: MutableLiveData<IntArray> = PermissionLiveData()

    companion object {
        const val REQUEST_CODE_PERMISSIONS = 44
        const val REQUEST_CODE_SETTINGS = 45
        val INSTANCE: PermissionApplyHelper = PermissionApplyHelper()
    }

    private fun bindActivity(activity: Activity) {
        this.activity = activity
        permissionCheck = PermissionCheck(activity)
    }

    //Applies for permission from any place by starting the proxy permission Activity
    fun applyPermission(permissionRequest: PermissionRequest) {
        // Stored first because the Activity started next reads the request in requestPermission.
        storeRequest(permissionRequest)
        startPermissionActivity(permissionRequest.mPermissions)
    }

    fun applyPermission(permissionRequest: PermissionRequest, callBack: () -> Unit) {
        storeRequest(permissionRequest)
        // Set after storeRequest, which clears any callback left from an earlier request.
        mPermissionListener.mCallBack = callBack
        startPermissionActivity(permissionRequest.mPermissions)
    }


    internal fun requestPermission(activity: Activity) {
        bindActivity(activity)
        // Below Android 6 or with everything already granted, the proxy listener reports success
        // and releases before this finish.
        if (checkAndNotifyGranted(request)) {
            activity.finish()
            return
        }

        // Recorded so the later result and settings checks cover exactly the permissions prompted
        // for.
        requestedPermissions.addAll(request.mPermissions)


        //ask for permission
        ActivityCompat.requestPermissions(
            this.activity!!,
            request.mPermissions,
            REQUEST_CODE_PERMISSIONS
        )
    }

    /**
     * True, after notifying, when runtime checks do not apply or every permission is held; an
     * empty list counts as not granted.
     */
    private fun checkAndNotifyGranted(permissionRequest: PermissionRequest): Boolean {

        // version 6 prior to use the default permission
        if (!permissionCheck.shouldCheckPermission()) {
            mPermissionListener.onAllNeedPermissionsGranted()
            return true
        }

        if (permissionCheck.checkGrandAllPermission(permissionRequest.mPermissions)) {
            mPermissionListener.onAllNeedPermissionsGranted()
            return true
        }
        return false
    }

    /**
     * Replaces the caller listener and drops the previous callback, so only one request's
     * listeners are live.
     */
    private fun storeRequest(permissionRequest: PermissionRequest) {
        request = permissionRequest
        mPermissionListener.mPermissionListener = permissionRequest.mPermissionListener
        mPermissionListener.mCallBack = null
    }

    private fun startPermissionActivity(permissions: Array<String>) {
        //Observe the results delivered by the proxy Activity
        try {
            // A registration failure is logged and reported as denied; the activity is not started.
            permissionLiveData.observeForever(this)
        } catch (e: Exception) {
            Log.d("Permission", "exception: is" + e.message)
            mPermissionListener.onPermissionDenied()
            return
        }

        //Start the proxy permission Activity
        var intent = Intent()
        intent.action = "com.valmevio.pemission"
        // Starting from the application context needs a new task; setPackage keeps the implicit
        // action resolved within this app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage(BaseApplication.getApplication().packageName)
        intent.putExtra("permissions", permissions)
        BaseApplication.getApplication().startActivity(intent)
    }

    /**
     * An empty grantResults skips the grant check; success is judged by re-reading each
     * permission's current state, not the array values.
     */
    private fun handleRequestResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSIONS && grantResults.isNotEmpty()) {
            if (permissionCheck.checkGrandAllPermission(permissions)) {
                mPermissionListener.onAllNeedPermissionsGranted()
                return
            }
        }
        classifyPermissions(permissions)
    }

    private fun classifyPermissions(permissions: Array<String>) {

        rationalePermissions.clear()
        deniedPermissions.clear()

        // Example: CAMERA refused with rationale shown goes to rationalePermissions, LOCATION
        // refused without rationale goes to deniedPermissions, granted ones go to neither.
        for (permission in permissions) {
            when {
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    permission
                ) -> rationalePermissions.add(
                    permission
                )
                permissionCheck.checkHasPermission(permission) -> {
                }
                else -> deniedPermissions.add(permission)
            }
        }
        promptUser(permissions)
    }

    private fun promptUser(permissions: Array<String>) {
        // Both branches show the dialog; a non-empty denied list first reports onNeverAskAgain,
        // which does not release the Activity.
        if (deniedPermissions.isEmpty()) {
            showPermissionDialog()
        } else {
            mPermissionListener.onNeverAskAgain()
            showPermissionDialog()
        }
    }

    private fun emptyHook() {}

    private fun showPermissionDialog() {
        AlertDialog.Builder(activity)
            .setTitle("权限申请")
            .setMessage(request.mTipContent ?: "当前应用运行所必须权限")
            .setNegativeButton("取消") { _, _ ->
                mPermissionListener.onPermissionDenied()
                releaseActivity()
            }
            .setPositiveButton("设置") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:" + activity?.packageName)
                // The result arrives in PermissionActivity.onActivityResult, which sets null on
                // the LiveData and leads to handleSettingsResult.
                activity?.startActivityForResult(intent, REQUEST_CODE_SETTINGS)
            }
            .setCancelable(true)
            .setOnCancelListener {
                // Dismissing the dialog counts as denial, and the proxy listener releases the
                // Activity.
                mPermissionListener.onPermissionDenied()
            }
            .show()
    }

    private fun handleSettingsResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SETTINGS) {
            // Both listener calls below already release, so the following releaseActivity calls
            // return early.
            val grandAll =
                permissionCheck.checkGrandAllPermission(requestedPermissions.toTypedArray())
            if (grandAll) {
                mPermissionListener.onAllNeedPermissionsGranted()
                releaseActivity()
            } else {
                mPermissionListener.onPermissionDenied()
                releaseActivity()
            }
        }
    }

    override fun onChanged(grantResults: IntArray?) {
        if (grantResults == null) {
            handleSettingsResult(REQUEST_CODE_SETTINGS, Activity.RESULT_OK, null)
        } else {
            handleRequestResult(
                REQUEST_CODE_PERMISSIONS,
                requestedPermissions.toTypedArray(),
                grantResults
            )
        }
    }

    private fun releaseActivity() {
        // Listener paths and dialog handlers both release; after the first call, later ones return
        // here.
        if (activity == null) return
        requestedPermissions.clear()
        rationalePermissions.clear()
        deniedPermissions.clear()
        permissionCheck.onDestroy()
        permissionLiveData.removeObserver(this)
        activity?.finish()
        activity = null
    }

    //proxy listener
    inner class PermissionProxyListener : PermissionListener {
        /**
         * Caller's listener; grant and denial are forwarded and then release the request, while
         * onNeverAskAgain only forwards since a dialog follows.
         */
        var mPermissionListener: PermissionListener? = null
        var mCallBack: (() -> Unit)? = null

        override fun onAllNeedPermissionsGranted() {
            mPermissionListener?.onAllNeedPermissionsGranted()
            mCallBack?.invoke()
            releaseActivity()
        }

        override fun onPermissionDenied() {
            mPermissionListener?.onPermissionDenied()
            releaseActivity()
        }

        override fun onNeverAskAgain() {
            mPermissionListener?.onNeverAskAgain()
        }
    }
}
