/*
 * Groups Android manifest permission strings into named sets that are requested together, with
 * each predefined set a singleton object. from() maps a single permission string back to the set
 * that contains it, and falls back to a new single-permission instance.
 */
package com.dortefen.dynamic.permission

import android.Manifest

open class Permission(vararg permissions :String) {
    object CAMERA : Permission(Manifest.permission.CAMERA)
    object CONTACTS : Permission(Manifest.permission.READ_CONTACTS,Manifest.permission.GET_ACCOUNTS)
    object LOCATION: Permission(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)
    object LOCATION_FINE: Permission(Manifest.permission.ACCESS_FINE_LOCATION)
    object LOCATION_COARSE: Permission(Manifest.permission.ACCESS_COARSE_LOCATION)
    object PHONE : Permission(Manifest.permission.READ_PHONE_STATE)
    object STORAGE: Permission(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
    object READ_STORAGE: Permission(Manifest.permission.READ_EXTERNAL_STORAGE)
    object WRITE_STORAGE: Permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    object MICAROPHONE : Permission(Manifest.permission.RECORD_AUDIO)
    object RECORDVIDEO: Permission(Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA)
    object SMS : Permission(Manifest.permission.READ_SMS)
    object CALENDER: Permission(Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR)
    /**
     * Holds the vararg array as it was passed in, and getPermissions returns this same array.
     */
    private val permissions = permissions

    fun getPermissions(): Array<out String> {
        return permissions
    }

    companion object {
        /**
         * Maps one string to its whole group, so ACCESS_COARSE_LOCATION yields LOCATION with both
         * location permissions rather than LOCATION_COARSE. The single-permission objects and
         * RECORDVIDEO are never returned here, and an unlisted string gets a new one-element
         * instance on every call.
         */
        fun from(permissions: String): Permission = when(permissions) {
            Manifest.permission.CAMERA -> CAMERA
            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS -> CONTACTS
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> LOCATION
            Manifest.permission.READ_PHONE_STATE -> PHONE
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> STORAGE
            Manifest.permission.RECORD_AUDIO -> MICAROPHONE
            Manifest.permission.READ_SMS -> SMS
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR -> CALENDER
            else -> Permission(permissions)
        }
    }

}
