/*
 * Requests storage permission, plus camera permission when asked, through CollegePermission and
 * reports the outcome to a PermissionListener. The library callback's three outcomes are folded
 * into two: granted or deny.
 */
package com.valmevio.imagepickerimpl.lib.util

import android.app.Activity
import com.wb.college.permissionimpl.lib.handler.CollegePermission
import com.wb.college.permissionimpl.lib.interfaces.PermissionCallBack

/**
 * 图片权限申请
 */
class ImagePermissionUtil {

    companion object{

        /**
         * 权限申请
         *
         * @param activity
         * @param isNeedCamera 是否需要相机权限
         * @param permissionListener 权限监听
         */
       @JvmStatic
       fun checkImagePermission(activity: Activity, isNeedCamera : Boolean, permissionListener : PermissionListener){
           //文件读取权限
           val permissions = ArrayList<String>()
           // CollegePermission receives short labels such as STORAGE here, not android.permission
           // strings.
           permissions.add("STORAGE")
           if(isNeedCamera){
               permissions.add("CAMERA")
           }
           CollegePermission.instance.requestPermissions(activity,permissions.toTypedArray(),object : PermissionCallBack{
               // Cancelling the request is reported the same way as a denial, so callers only ever
               // see granted or deny.
               override fun cancel() {
                   permissionListener.deny()
               }

               override fun deny() {
                   permissionListener.deny()
               }

               override fun grand() {
                   permissionListener.granted()
               }
           })
        }
    }

    interface PermissionListener{
        /**
         * 权限通过
         *
         */
        fun granted()

        /**
         * 权限拒绝
         *
         */
        fun deny()
    }

}
