/*
 * Shows a group invitation notice as one line of tip text in which a range becomes a tappable link
 * to the invite confirmation screen. The styled text is built on the first bind and cached on the
 * message itself. Later binds of the same message reuse that cache, including the span and the
 * client index captured when it was built. The link carries the invite's details in an Intent so
 * the confirmation screen can act on them.
 */
package com.android.gmacs.chat.view.card;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.InviteConfirmationActivity;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMGroupInviteNotificationMsg;

public class IMGroupInviteNotificationMsgView extends IMMessageView {


    @Override
    protected View initView(LayoutInflater layoutInflater, ViewGroup parent, int itemWidth) {
        // A single tip layout is used for both directions; setDataForView casts its root to a
        // TextView.
        view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_tip,parent,false);
        return view;
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        IMGroupInviteNotificationMsg groupInviteNotificationMsg= (IMGroupInviteNotificationMsg) this.imMessage;
        // Only the first bind builds the text, so a change to the chat's client after that point
        // does not reach the link.
        if(groupInviteNotificationMsg.showTextCache==null){

            Editable editable = groupInviteNotificationMsg.showTextCache = new SpannableStringBuilder(groupInviteNotificationMsg.text);
            // chat must be attached here; it is dereferenced without a check.
            int clientIndex= WChatClient.indexOf(chat.getWChatClient());
            IMGroupInviteNotificationMsg inviteMsg = (IMGroupInviteNotificationMsg) imMessage;
            // The stored positions are shifted down by one. For example, textPosStart 3 and
            // textPosEnd 7 give a span over indices 2 to 6, covering characters 2 to 5.
            int spanStart = inviteMsg.textPosStart - 1;
            int spanEnd = inviteMsg.textPosEnd - 1;
            // A range that falls outside the text or is reversed leaves the text unlinked but
            // still shown; LinkMovementMethod is set after setText so that the ClickableSpan
            // receives taps.
            if (spanStart >= 0 && spanEnd <= editable.length() && spanStart <= spanEnd) {
                editable.setSpan(new ClickSpanExtend(clientIndex,groupInviteNotificationMsg),spanStart,spanEnd,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        ((TextView)view).setText(groupInviteNotificationMsg.showTextCache);
        ((TextView)view).setMovementMethod(LinkMovementMethod.getInstance());

    }


    /**
     * Static, so the cached span keeps only the index and the message, not this view.
     */
    private static class ClickSpanExtend extends ClickableSpan {
        int clientIndex;
        IMGroupInviteNotificationMsg inviteMsg;
        ClickSpanExtend(int clientIndex,IMGroupInviteNotificationMsg inviteMsg) {
           this.clientIndex=clientIndex;
            this.inviteMsg=inviteMsg;
        }

        @Override
        public void onClick(View widget) {
            // The operator and the targets travel as Parcelables in a Bundle; the group id and
            // source are the message receiver's id and source.
            Intent intent = new Intent(widget.getContext(), InviteConfirmationActivity.class);
            intent.putExtra("clientIndex",clientIndex);
            intent.putExtra("inviteId", inviteMsg.inviteId);
            Bundle args = new Bundle();
            args.putParcelable("operator", inviteMsg.operator);
            args.putParcelableArrayList("targets", inviteMsg.targets);
            intent.putExtras(args);
            intent.putExtra("groupId", inviteMsg.message.mReceiverInfo.mUserId);
            intent.putExtra("groupSource", inviteMsg.message.mReceiverInfo.mUserSource);
            intent.putExtra("inviteReason", inviteMsg.inviteReason);
            intent.putExtra("msgId", inviteMsg.message.mMsgId);
            widget.getContext().startActivity(intent);

        }

        @Override
        public void updateDrawState(TextPaint ds) {// 覆盖父类方法
            super.updateDrawState(ds);
            ds.setColor(Color.rgb(80, 188, 247));// 设置文字颜色
            ds.setUnderlineText(false);// 不显示下划线
        }

    }
}
