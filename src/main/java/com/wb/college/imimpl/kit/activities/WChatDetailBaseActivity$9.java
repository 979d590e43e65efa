/*
 * A permission callback for recording through the kit's record-and-capture screen. Denial shows
 * the camera-permission toast. On grant it checks external storage, then launches that screen with
 * request code 302.
 */
package com.wb.college.imimpl.kit.activities;

import android.content.Intent;

import com.android.gmacs.record.RecordAndCaptureActivity;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.ToastUtil;
import com.wb.college.imimpl.R;
import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack;

public class WChatDetailBaseActivity$9 extends GrantPermissionCallBack {
    public final WChatDetailBaseActivity activity;

    public WChatDetailBaseActivity$9(WChatDetailBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void deny() {
        ToastUtil.showToast(R.string.permission_camera);
    }

    @Override
    public void grand() {
        // Without external storage only a toast is shown, and the record screen is not opened.
        if (!FileUtil.sdcardAvailable()) {
            ToastUtil.showToast(R.string.sdcard_not_exist);
        } else {
            Intent intent = new Intent(this.activity, RecordAndCaptureActivity.class);
            this.activity.startActivityForResult(intent, 302);
        }
    }
}
