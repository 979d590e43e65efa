/*
 * Callback contract with three outcomes: grand, cancel and deny.
 */
package com.wb.college.permissionimpl.lib.interfaces

interface PermissionCallBack {

    fun grand()

    fun cancel()

    fun deny()
}
