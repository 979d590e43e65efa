/*
 * Click handler that opens the talk detail page for the current chat partner. The target activity
 * class is resolved from a class name at runtime. The intent carries the client index, the other
 * user's id and source, and the normal talk type, plus shop id and source for the shop
 * customer-service role.
 */
package com.wb.college.imimpl.kit.activities;

import android.content.Intent;
import android.view.View;

import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.core.Gmacs;

public class WChatDetailBaseActivity$7 implements View.OnClickListener {
    public final WChatDetailBaseActivity activity;

    public WChatDetailBaseActivity$7(WChatDetailBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent(this.activity, Class.forName(GmacsUiUtil.getTalkDetailActivityClassName()));
            intent.putExtra("clientIndex", this.activity.clientIndex);
            intent.putExtra("userId", this.activity.chatVV.getOtherId());
            intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
            intent.putExtra("userSource", this.activity.chatVV.getOtherSource());
            if (this.activity.chatVV.getRole() == Gmacs.RoleType.SHOP_KF_ROLE.getRoleType()) {
                // When shop params are null, the shop id falls back to an empty string and the
                // source to -1, the same defaults the call commands use.
                intent.putExtra("shopId", null == this.activity.chatVV.getShopParams() ? "" : this.activity.chatVV.getShopParams().getShopId());
                intent.putExtra("shopSource", null == this.activity.chatVV.getShopParams() ? -1 : this.activity.chatVV.getShopParams().getShopSource());
            }

            this.activity.startActivity(intent);
        } catch (ClassNotFoundException e) {
        }
    }
}
