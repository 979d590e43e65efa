/*
 * Runs one runtime-permission request for an Activity. The caller chains request(), granted(),
 * denied(), cancel() and the optional rationale, privacy and denied-view setters, then calls
 * checkPermission(). That call passes the flattened permission strings, the shared
 * permissionConfig and privacyText to InterceptorManager. On onContinue, a fully granted set
 * finishes at once; otherwise an optional rationale view runs before a headless
 * PermissionsFragment asks the system. The fragment reports back through permissionHelper, and
 * onPermissionResult then notifies granted, notifies denied, or shows a denied view that can open
 * app settings.
 */
package com.dortefen.dynamic.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.FragmentManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dortefen.dynamic.permission.data.PermissionTip
import com.dortefen.dynamic.permission.dialog.DefaultDialog
import com.dortefen.dynamic.permission.fragment.PermissionsFragment
import com.dortefen.dynamic.permission.interceptor.InterceptorCallback
import com.dortefen.dynamic.permission.interceptor.InterceptorManager
import com.dortefen.dynamic.permission.listener.DeniedCallBack
import com.dortefen.dynamic.permission.listener.RationalCallBack
import com.dortefen.dynamic.permission.view.CustomDeniedView
import com.dortefen.dynamic.permission.view.CustomRationaleView

/**
 * The constructor is private, so instances come only from from(activity), and each instance keeps
 * that one Activity for dialogs, fragments and resources.
 */
class DynamicPermissionManager private constructor(private var activity: Activity) {

    /**
     * When non-null, handlePermissionRequest shows this view before asking the system; when null,
     * the request goes straight to the fragment.
     */
    private var customRationaleView: CustomRationaleView? = null

    /**
     * Holds Permission groups in insertion order without duplicates; it is emptied after a granted
     * result, a denied result or a rationale cancel, so the same instance can run another request.
     */
    private val requestedPermissions: MutableList<Permission> = mutableListOf()

    /**
     * The callbacks default to lambdas that do nothing, so the flow can run even if the caller
     * never sets them; in the shown code grantedCallback is only ever invoked with true.
     */
    private var grantedCallback: Function1<Boolean, Unit> = {}
    private var deniedCallback: Function1<List<String>, Unit> = {}
    private var cancelCallback: Function0<Unit> = {}

    private var customDeniedView: CustomDeniedView? = null

    /**
     * Rebuilt by each onPermissionResult; the same list object is passed to deniedCallback and to
     * the denied view, so a later result changes what they hold.
     */
    private val deniedPermissions = arrayListOf<String>()

    private var privacyText: String = ""

    /**
     * Replaces any rationale view set before; whichever rationale setter is called last wins.
     */
    infix fun showCustomRationaleView(baseDialog: CustomRationaleView): DynamicPermissionManager {
        customRationaleView = baseDialog
        return this
    }

    fun showDefaultRationaleView(title: String, message: String): DynamicPermissionManager {
        // The positive button dismisses the dialog and then asks for the permissions; the negative
        // button reports the cancel first and then dismisses.
        customRationaleView = object : CustomRationaleView {
            override fun show(callBack: RationalCallBack?) {
                val defaultDialog = DefaultDialog().setMessage(message)
                    .setTitle(title)
                    .setPositiveButton("去授权",
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            callBack?.notifyApplyPermission()
                        })
                    .setNegativeButton("取消",
                        DialogInterface.OnClickListener { dialog, _ ->
                            callBack?.notifyUserCancel()
                            dialog.dismiss()
                        })
                defaultDialog.show(activity.fragmentManager, "")
            }
        }
        return this
    }

    /**
     * 检测Activity是否已经销毁
     */
    private fun isActivityUnavailable(): Boolean {
        // Used before showing any dialog, because showing one on a finishing or destroyed Activity
        // fails; when it returns true the flow stops without invoking any callback.
        if (activity.isFinishing) {
            return true// activity finish了
        }
        // isDestroyed exists only from API 17, so on older versions only isFinishing is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) {
            return true// activity destroy了
        }
        return false
    }

    /**
     * These overloads resolve string resources with activity.getString and delegate; the (Int,
     * Int) variant goes through the (String, Int) variant and then the (String, String) one.
     */
    fun showDefaultRationaleView(title: String, messageId: Int): DynamicPermissionManager {
        return showDefaultRationaleView(
            title = title,
            message = activity.getString(messageId)
        )
    }

    fun showDefaultRationaleView(titleId: Int, message: String): DynamicPermissionManager {
        return showDefaultRationaleView(
            title = activity.getString(titleId),
            message = message
        )
    }

    fun showDefaultRationaleView(titleId: Int, messageId: Int): DynamicPermissionManager {
        return showDefaultRationaleView(
            title = activity.getString(titleId),
            messageId = messageId
        )
    }

    /**
     * Builds the dialog from each PermissionTip; unlike the (String, String) rationale dialog, the
     * positive button here asks for permissions before dismissing.
     */
    fun showPermissionMessageRationaleView(title: String, vararg permissionTips: PermissionTip): DynamicPermissionManager {
        customRationaleView = object : CustomRationaleView {
            override fun show(callBack: RationalCallBack?) {
                val defaultDialog = DefaultDialog().setTitle(title = title)
                    .setPermissionTitleAndMessage(permissionTips = permissionTips)
                    .setPositiveButton("去授权",
                        DialogInterface.OnClickListener { dialog, _ ->
                            callBack?.notifyApplyPermission()
                            dialog.dismiss()
                        })
                    .setNegativeButton("取消",
                        DialogInterface.OnClickListener { dialog, _ ->
                            callBack?.notifyUserCancel()
                            dialog.dismiss()
                        })
                defaultDialog.show(activity.fragmentManager, "")
            }
        }
        return this
    }

    /**
     * Being infix allows `manager setPrivacyText text`; the text only reaches the interceptor in
     * checkPermission.
     */
    infix fun setPrivacyText(text: String): DynamicPermissionManager {
        privacyText = text
        return this
    }

    infix fun showCustomDeniedView(dialog: CustomDeniedView): DynamicPermissionManager {
        customDeniedView = dialog
        return this
    }

    /**
     * The positive button goes to the settings path through DeniedCallBack; the negative one ends
     * the request as denied.
     */
    fun showDefaultDeniedView(title: String, message: String): DynamicPermissionManager {
        customDeniedView = object : CustomDeniedView {
            override fun show(callBack: DeniedCallBack?, deniedPermission: ArrayList<String>?) {
                val defaultDeniedDialog = DefaultDialog().setMessage(message)
                    .setTitle(title)
                    .setPositiveButton("去设置",
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            callBack?.notifyToSettingsActivity()
                        })
                    .setNegativeButton("取消",
                        DialogInterface.OnClickListener { dialog, _ ->
                            callBack?.notifyUserToCancel()
                            dialog.dismiss()
                        })
                defaultDeniedDialog.show(activity.fragmentManager, "")
            }
        }
        return this
    }

    /**
     * The message is computed when the dialog is shown, so it reflects the deniedPermissions of
     * the latest result rather than the state when this setter was called.
     */
    fun showDefaultDeniedView(): DynamicPermissionManager {
        customDeniedView = object : CustomDeniedView {
            override fun show(callBack: DeniedCallBack?, deniedPermission: ArrayList<String>?) {
                val defaultDeniedDialog = DefaultDialog().setMessage(buildDeniedMessage())
                    .setTitle("提示")
                    .setPositiveButton("去设置",
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            callBack?.notifyToSettingsActivity()
                        })
                    .setNegativeButton("取消",
                        DialogInterface.OnClickListener { dialog, _ ->
                            callBack?.notifyUserToCancel()
                            dialog.dismiss()
                        })
                defaultDeniedDialog.show(activity.fragmentManager, "")
            }
        }
        return this
    }

    /**
     * A denied pair of CAMERA and RECORD_AUDIO gets the combined recording message in either
     * order. Otherwise the message is chosen from the first denied string alone: [LOCATION string,
     * CAMERA] is mapped through Permission.from and gives the location message. Groups without
     * their own resource get the generic text.
     */
    private fun buildDeniedMessage(): String {
        val appName = getAppName(activity)
        return if (deniedPermissions.contains(Manifest.permission.CAMERA) && deniedPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            activity.resources.getString(R.string.multiapp_permission_recordvideo_message, appName)
        } else {
            val permission = Permission.from(deniedPermissions[0])
            if (permission == Permission.CAMERA) {
                activity.resources.getString(R.string.multiapp_permission_camera_message, appName)
            } else if (permission == Permission.LOCATION) {
                activity.resources.getString(R.string.multiapp_permission_location_message, appName)
            } else if (permission == Permission.STORAGE) {
                activity.resources.getString(R.string.multiapp_permission_storage_message, appName)
            } else if (permission == Permission.MICAROPHONE) {
                activity.resources.getString(R.string.multiapp_permission_microphone_message, appName)
            } else if (permission == Permission.PHONE) {
                activity.resources.getString(R.string.multiapp_permission_phone_message, appName)
            } else if (permission == Permission.CONTACTS) {
                activity.resources.getString(R.string.multiapp_permission_contacts_message, appName)
            } else if (permission == Permission.SMS) {
                activity.resources.getString(R.string.multiapp_permission_sms_message, appName)
            } else {
                "检测到当前应用缺少必要权限,请打开所需权限"
            }
        }
    }

    /**
     * Reads the app label from the package's own info; any exception, including the !! below, is
     * printed and yields null.
     */
    private fun getAppName(context: Context): String? {
        return try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            packageInfo.applicationInfo!!.loadLabel(pm).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Repeated calls accumulate: request(CAMERA, CAMERA) followed by request(CAMERA) keeps a
     * single CAMERA entry.
     */
    fun request(vararg permissions: Permission): DynamicPermissionManager {
        permissions.forEach { permission ->
            if (permission !in requestedPermissions) {
                requestedPermissions.add(permission)
            }
        }
        return this
    }

    fun granted(callback: Function1<Boolean, Unit>): DynamicPermissionManager {
        grantedCallback = callback
        return this
    }

    fun denied(callback: Function1<List<String>, Unit>): DynamicPermissionManager {
        deniedCallback = callback
        return this
    }

    fun cancel(callBack: Function0<Unit>): DynamicPermissionManager {
        cancelCallback = callBack
        return this
    }

    /**
     * Must run after the builder calls, since it reads requestedPermissions and the callbacks at
     * this point; permissionConfig is companion-level and stays null until setPermissionConfig is
     * called.
     */
    fun checkPermission() {
        InterceptorManager.doInterceptor(activity, permissionConfig, getRequestedPermissionArray(), privacyText, object : InterceptorCallback {
            override fun onContinue() {
                handlePermissionRequest()
            }

            // No callback is invoked on this path, and requestedPermissions keeps its contents.
            override fun onIntercept(permissions: Array<String>) {
            }
        })
    }

    private fun handlePermissionRequest() {
        // If every requested group is already granted, granted(true) fires with no dialog or
        // system prompt; an empty request also counts as all granted.
        if (allPermissionsGranted(activity.baseContext)) {
            handleAllGranted()
        } else {
            if (hasRationaleView()) {
                if (isActivityUnavailable()) {
                    return
                }
                customRationaleView?.show(object : RationalCallBack {
                    override fun notifyUserCancel() {
                        // The cancel callback runs before the list is cleared, so it can still see
                        // the pending request.
                        cancelCallback.invoke()
                        clearRequestedPermissions()
                    }

                    override fun notifyApplyPermission() {
                        requestAllPermissions()
                    }
                })
            } else {
                requestAllPermissions()
            }
        }
    }

    private fun requestAllPermissions() {
        // request the permissions
        requestPermissionsInternal(activity, getRequestedPermissionArray())
    }

    private fun hasRationaleView() = customRationaleView != null

    private fun handleAllGranted() {
        handleGranted()
    }

    private fun getRequestedPermissionArray(): Array<String> {
        // Each Permission can expand to several strings; two groups of two strings become an array
        // of four in request order, and a string shared by two groups appears twice.
        return requestedPermissions.flatMap { it.getPermissions().toList() }.toTypedArray()
    }

    private fun handleGranted() {
        notifyGranted()
    }

    private fun notifyGranted() {
        grantedCallback.invoke(true)
        clearRequestedPermissions()
    }

    private fun clearRequestedPermissions() {
        requestedPermissions.clear()
    }

    private fun allPermissionsGranted(context: Context): Boolean {
        // all() returns true for an empty list, so a request with no permissions reports granted.
        return requestedPermissions.all { isPermissionGranted(it, context) }
    }

    private fun isPermissionGranted(permission: Permission, context: Context): Boolean {
        // A group counts as granted only when every one of its strings is granted.
        return permission.getPermissions().all {
            isGranted(context, it)
        }
    }

    /**
     * Handed to the fragment in getOrAddPermissionsFragment; the fragment calls back through it,
     * and getPermissionResultHelper drives onPermissionResult.
     */
    private val permissionHelper = object : DynamicPermissionManagerHelper {
        override fun getPermissionResultHelper(permissions: Array<String>, results: IntArray) {
            onPermissionResult(permissions, results)
        }

        override fun areAllPermissionsGrantedHelper(activity: Activity): Boolean {
            return allPermissionsGranted(activity)
        }

        override fun setDeniedCallBackHelper() {
            notifyDenied()
        }

        override fun setGrantedCallbackHelper() {
            notifyGrantedCallback()
        }
    }

    private fun notifyGrantedCallback() {
        grantedCallback.invoke(true)
        clearRequestedPermissions()
    }

    private fun notifyDenied() {
        deniedCallback.invoke(deniedPermissions)
        clearRequestedPermissions()
    }

    /**
     * Same logic as hasAllPermission: false at the first permission not granted, and true for an
     * empty vararg.
     */
    @Deprecated("replace with DynamicPermissionManager.hasAllPermission()")
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        // The return inside forEach leaves hasPermissions itself on the first index that is not
        // granted.
        permissions.indices
            .filterNot { isGranted(context, permissions[it]) }
            .forEach { return false }
        return true
    }

    interface DynamicPermissionManagerHelper {
        fun setGrantedCallbackHelper()
        fun getPermissionResultHelper(permissions: Array<String>, results: IntArray)
        fun areAllPermissionsGrantedHelper(activity: Activity): Boolean
        fun setDeniedCallBackHelper()
    }

    /**
     * Locks on this instance, so concurrent calls on one manager do not interleave.
     */
    @Synchronized
    private fun requestPermissionsInternal(activity: Activity, permission: Array<String>) {
        // Below API 23 permissions are granted at install time, so granted(true) is reported
        // without a prompt; requestedPermissions is not cleared on this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// make directly granted, if sdk < Build.VERSION_CODES.M version
            grantedCallback.invoke(true)
            return
        }
        requestPermissionsFromFragment(activity, permission)
    }

    /**
     * Reuses the fragment found by FRAGMENT_TAG, otherwise adds a new one. commitAllowingStateLoss
     * commits asynchronously, so a new fragment can be returned before it is added.
     */
    private fun getOrAddPermissionsFragment(fragmentManager: FragmentManager): PermissionsFragment? {
        var permissionsFragment: PermissionsFragment? = findPermissionsFragment(fragmentManager)
        if (permissionsFragment == null) {
            permissionsFragment = PermissionsFragment()
            fragmentManager.beginTransaction()
                .add(permissionsFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
        // Set on every call, so a fragment that is reused sends its results to the manager that
        // called most recently.
        permissionsFragment?.permissionHelper = permissionHelper
        return permissionsFragment
    }

    private fun findPermissionsFragment(fragmentManager: FragmentManager): PermissionsFragment? {
        return fragmentManager.findFragmentByTag(FRAGMENT_TAG) as PermissionsFragment?
    }

    /**
     * Pairs names and results by index up to the shorter array: permissions [A, B, C] with results
     * [GRANTED, DENIED] gives count 2 and deniedPermissions [B], and C is not looked at.
     */
    private fun onPermissionResult(permissions: Array<String>, grantResults: IntArray) {
        deniedPermissions.clear()
        val count = permissions.size.coerceAtMost(grantResults.size)
        for (i in 0 until count) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[i])
            }
        }
        if (deniedPermissions.size > 0) {//判断是否有拒绝的权限（拒绝）
            if (customDeniedView == null) {//用户没有自定义设置页view
                notifyDenied()
            } else {//用户自定义了设置页view
                // Only permissions[0] is checked; when it returns false the system will not show
                // its dialog again, so the denied view is shown to lead the user to settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {// 不会再弹出系统授权框，引导用户去设置页
                    if (isActivityUnavailable()) {
                        return
                    }
                    customDeniedView?.show(object : DeniedCallBack {
                        override fun notifyToSettingsActivity() {
                            try {
                                // Starting app settings invokes neither deniedCallback nor
                                // grantedCallback, and requestedPermissions is left as it was.
                                getOrAddPermissionsFragment(activity.fragmentManager)?.startAppSettings()
                            } catch (e: Exception) {
                                Log.e("PermissionsManager", "requestPermissionsFromFragment", e)
                            }
                        }

                        override fun notifyUserToCancel() {
                            notifyDenied()
                        }
                    }, deniedPermissions)
                } else {// 申请权限,被拒绝（但无“不再提示”选项）
                    notifyDenied()
                }
            }
        } else {//授权成功
            notifyGranted()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermissionsFromFragment(activity: Activity, permissions: Array<String>) {
        try {
            val fragmentManager = activity.fragmentManager
            val permissionsFragment = getOrAddPermissionsFragment(fragmentManager)
            // isAdded can be false right after the asynchronous add in
            // getOrAddPermissionsFragment.
            if (permissionsFragment!!.isAdded) {
                permissionsFragment.requestPermissions(permissions, requestCode)
            } else {//fragment尚未添加完毕，缓存下当次申请信息
                permissionsFragment.setPreRequestPermissions(permissions)
            }
        } catch (e: Exception) {
            // Any exception is only logged, so no callback fires for this request.
            Log.e("PermissionsManager", "requestPermissionsFromFragment", e)
        }
    }

    companion object {

        /**
         * Shared by every manager instance, since it lives in the companion object.
         */
        private var permissionConfig: DynamicPermissionConfig? = null

        @JvmStatic
        fun from(activity: Activity): DynamicPermissionManager {
            return DynamicPermissionManager(activity)
        }

        private fun isGranted(context: Context, permission: String): Boolean {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun hasAllPermission(context: Context, vararg permissions: String): Boolean {
            // Stops at the first permission that is not granted; an empty vararg returns true.
            permissions.indices.filterNot { isGranted(context, permissions[it]) }.forEach { return false }
            return true
        }

        @JvmStatic
        fun setPermissionConfig(config: DynamicPermissionConfig) {
            permissionConfig = config
        }

        /**
         * A public mutable field read on each fragment request, so changing it affects every later
         * request from any manager.
         */
        @JvmField
        var requestCode: Int = 7

        /**
         * Request code of the app settings page and of a request made once the fragment is added.
         */
        const val APP_SETTINGS = 8
        /**
         * The one tag used both to find and to add the fragment, so an Activity keeps a single
         * PermissionsFragment.
         */
        const val FRAGMENT_TAG = "PERMISSION"
    }
}
