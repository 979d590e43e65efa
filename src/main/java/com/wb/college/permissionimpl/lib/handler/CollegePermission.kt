/*
 * Turns an array of permission key strings into one DynamicPermissionManager request, with a
 * rationale dialog built from per-key titles and descriptions held in ConfigStorage. One
 * process-wide instance is created through the Holder object, and its init fills a fixed
 * key-to-Permission table. requestPermissions derives both the tips and the Permission list from
 * the same keys. It then reports the outcome through the callback's grand, cancel or deny methods.
 */
package com.wb.college.permissionimpl.lib.handler

import android.app.Activity
import com.wb.college.permissionimpl.lib.config.PermissionKey
import com.wb.college.permissionimpl.lib.interfaces.PermissionCallBack
import com.valmevio.cofigkit.kit.ConfigStorage
import com.dortefen.dynamic.permission.DynamicPermissionManager
import com.dortefen.dynamic.permission.Permission
import com.dortefen.dynamic.permission.data.PermissionTip

class CollegePermission private constructor() {
    //key为数据平台定义的key ,value ：权限代码
    private val permissionMap = HashMap<String, Permission>()

    companion object {
        @JvmStatic
        val instance: CollegePermission
            get() = Holder.instance
    }

    init {
        permissionMap[PermissionKey.CALENDER_KEY] = Permission.CALENDER
        permissionMap[PermissionKey.CAMERA_KEY] = Permission.CAMERA
        permissionMap[PermissionKey.CONTACTS_KEY] = Permission.CONTACTS
        permissionMap[PermissionKey.LOCATION_COARSE_KEY] = Permission.LOCATION_COARSE
        permissionMap[PermissionKey.LOCATION_FINE_KEY] = Permission.LOCATION_FINE
        // The generic LOCATION key maps to fine location, the same as LOCATION_FINE_KEY.
        permissionMap[PermissionKey.LOCATION_KEY] = Permission.LOCATION_FINE
        permissionMap[PermissionKey.MICROPHONE_KEY] = Permission.MICAROPHONE
        permissionMap[PermissionKey.PHONE_KEY] = Permission.PHONE
        permissionMap[PermissionKey.READ_STORAGE_KEY] = Permission.READ_STORAGE
        permissionMap[PermissionKey.WRITE_STORAGE_KEY] = Permission.WRITE_STORAGE
        permissionMap[PermissionKey.STORAGE_KEY] = Permission.STORAGE
        permissionMap[PermissionKey.SMS_KEY] = Permission.SMS
        permissionMap[PermissionKey.RECORDVIDEO_KEY] = Permission.RECORDVIDEO
    }

    private object Holder {
        val instance = CollegePermission()
    }

    fun requestPermissions(activity: Activity, permissions: Array<String>, callBack: PermissionCallBack) {
        val permissionTips = ArrayList<PermissionTip>()
        permissions.forEach {
            // A tip is added for every key, including keys absent from permissionMap, so the
            // rationale can list more entries than are actually requested.
            val permission = ConfigStorage.getInstance().getPermission(it)
            val permissionTip = PermissionTip(permission.title, permission.dsc)
            permissionTips.add(permissionTip)
        }
        val requestPermissions = ArrayList<Permission>()
        permissions.forEach {
            // Keys absent from the table are skipped without error. If none match, the request
            // receives an empty Permission list.
            val permission = permissionMap[it]
            permission?.let {
                requestPermissions.add(permission)
            }
        }

        // The rationale dialog lists the collected tips, and all result handlers are attached
        // before the final checkPermission call.
        DynamicPermissionManager.from(activity).showPermissionMessageRationaleView("权限申请", *permissionTips.toTypedArray())
                .showDefaultDeniedView()
                .request(*requestPermissions.toTypedArray())
                .granted {
                    callBack.grand()
                }
                .cancel {
                    callBack.cancel()
                }.denied {
                    callBack.deny()
                }.checkPermission()
    }
}
