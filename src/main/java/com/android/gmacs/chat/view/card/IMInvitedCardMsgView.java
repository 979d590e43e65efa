/*
 * Shows a group invitation card with a title, a sentence in which one range is replaced by the
 * inviter's name in quotes, and member avatars. Tapping the card opens the invite detail screen,
 * and the card's fields are passed to it through the Intent. setDataForView stores the cast
 * message that openInviteDetail later reads, so a bind must happen before any tap.
 */
package com.android.gmacs.chat.view.card;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.WChatInviteDetailActivity;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMGroupInviteCardMsg;

public class IMInvitedCardMsgView extends IMMessageView {
    private NetworkImageView avatarView;
    private TextView titleView;
    private TextView textView;
    /**
     * Set by setDataForView and read by openInviteDetail.
     */
    IMGroupInviteCardMsg inviteMsg;

    private void openInviteDetail() {
        Intent intent = new Intent(view.getContext(),WChatInviteDetailActivity.class);
        // The client index comes from the chat's client, so chat must be attached when the card is
        // tapped.
        intent.putExtra("clientIndex", WChatClient.indexOf(chat.getWChatClient()));
        intent.putExtra("members_avatar",inviteMsg.membersAvatar);
        intent.putExtra("members_name",inviteMsg.membersName);
        intent.putExtra("sendBySelf",sentBySelf);
        intent.putExtra("groupId",inviteMsg.groupId);
        intent.putExtra("groupSource",inviteMsg.groupSource);
        intent.putExtra("inviteId",inviteMsg.invite_id);
        view.getContext().startActivity(intent);
    }

    @Override
    protected View initView(LayoutInflater layoutInflater, ViewGroup group, int itemWidth) {

        if(sentBySelf) {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_right_invited_card, group, false);
        } else {
            view = layoutInflater.inflate(R.layout.gmacs_adapter_msg_content_left_invited_card, group, false);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView = (TextView) view.findViewById(R.id.title);
        textView = (TextView) view.findViewById(R.id.text);

        avatarView = (NetworkImageView) view.findViewById(R.id.avatar);
        // onClick acts only for a view with id invited_card, so a tap on the card does something
        // only when its root carries that id.
        view.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (R.id.invited_card == view.getId()) {
            openInviteDetail();
        }
    }

    @Override
    public void setDataForView(IMMessage imMessage) {
        super.setDataForView(imMessage);
        inviteMsg=(IMGroupInviteCardMsg) this.imMessage;
        titleView.setText(inviteMsg.title);
        // Without self info, the method returns after setting the title, and the text and avatars
        // keep whatever they showed before.
        if(chat.getSelfUserInfo() == null){
            return;
        }
        // The inviter is the current user for own messages, otherwise the other user, or empty
        // when that user is unknown.
        String operatorName = sentBySelf ? chat.getSelfUserInfo().getNameToShow()
                : chat.getOtherUserInfo() != null ? chat.getOtherUserInfo().getNameToShow() : "";
        String text = inviteMsg.default_text;
        // For example, "Tom invited you" with positions 0 to 3 gives "Tom", which becomes
        // "\"Ann\"". String.replace swaps every occurrence of that substring, and an empty name
        // keeps the original word but still adds quotes.
        if (!TextUtils.isEmpty(text) && inviteMsg.pos_start >= 0
                && inviteMsg.pos_end <= text.length() && inviteMsg.pos_start < inviteMsg.pos_end) {
            String pointString = text.substring(inviteMsg.pos_start, inviteMsg.pos_end);
            String replaceString = TextUtils.isEmpty(operatorName) ? pointString : operatorName;
            text = text.replace(pointString, "\"" + replaceString + "\"");
        }
        textView.setText(text);
        // The avatars come from the message's member avatar list, with the default avatar used
        // while loading and on error.
        avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                .setImageUrls(inviteMsg.membersAvatar);
    }
}
