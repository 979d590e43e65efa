/*
 * Click handler for the merge confirmation dialog. It dismisses the dialog, then opens a normal
 * one-to-one chat with the stored user id and source under the activity's client index.
 */
package com.wb.college.imimpl.kit.activities;

import android.content.Intent;
import android.view.View;

import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.Gmacs;

public class WChatDetailBaseActivity$19 implements View.OnClickListener {
    public final WChatDetailBaseActivity activity;
    public final String otherId;
    public final int userSource;

    public WChatDetailBaseActivity$19(WChatDetailBaseActivity activity, String otherId, int userSource) {
        this.activity = activity;
        this.otherId = otherId;
        this.userSource = userSource;
    }

    @Override
    public void onClick(View v) {
        this.activity.mergeConfirmDialog.dismiss();
        Intent intent = GmacsUiUtil.createToChatActivity(this.activity, this.activity.clientIndex, Gmacs.TalkType.TALKTYPE_NORMAL.getValue(), otherId, userSource);
        // createToChatActivity can return null; in that case nothing is started, but the dialog
        // has already been dismissed.
        if (null != intent) {
            this.activity.startActivity(intent);
        }
    }
}
