/*
 * Base callback that turns deny and cancel into no-ops, so subclasses implement only grand.
 */
package com.wb.college.permissionimpl.lib.interfaces

abstract class GrantPermissionCallBack : PermissionCallBack {


    override fun deny() {
    }

    override fun cancel() {
    }

}
