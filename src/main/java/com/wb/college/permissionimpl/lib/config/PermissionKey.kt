/*
 * String keys naming permission groups. CollegePermission uses them to look up library Permission
 * values and to fetch tip text from ConfigStorage. Matching is exact, so callers must pass these
 * values unchanged.
 */
package com.wb.college.permissionimpl.lib.config

class PermissionKey {
    /**
     * The microphone key's value is "MICAROPHONE", and callers must send that exact string.
     */
    companion object{
        //日历
        const val CALENDER_KEY : String = "CALENDER"
        //相机
        const val CAMERA_KEY : String = "CAMERA"
        //联系人
        const val CONTACTS_KEY : String = "CONTACTS"
        //定位
        const val LOCATION_KEY : String = "LOCATION"
        //粗略定位
        const val LOCATION_COARSE_KEY : String ="LOCATION_COARSE"
        //精准定位
        const val LOCATION_FINE_KEY : String = "LOCATION_FINE"
        //麦克风
        const val MICROPHONE_KEY : String = "MICAROPHONE"
        //手机
        const val PHONE_KEY : String ="PHONE"
        //读存储
        const val READ_STORAGE_KEY : String = "READ_STORAGE"
        //写存储
        const val WRITE_STORAGE_KEY : String = "WRITE_STORAGE"
        //读写存储
        const val STORAGE_KEY : String = "STORAGE"
        //录制视频
        const val RECORDVIDEO_KEY : String = "RECORDVIDEO"
        //短信
        const val SMS_KEY : String = "SMS"
    }
}
