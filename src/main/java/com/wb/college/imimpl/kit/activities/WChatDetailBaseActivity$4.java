/*
 * Permission callback that refreshes the owning activity's chat view once the permission is
 * granted; it adds no denial handling of its own.
 */
package com.wb.college.imimpl.kit.activities;

import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack;

public class WChatDetailBaseActivity$4 extends GrantPermissionCallBack {

    public final WChatDetailBaseActivity activity;

    public WChatDetailBaseActivity$4(WChatDetailBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void grand() {
        this.activity.refreshChatView();
    }
}
