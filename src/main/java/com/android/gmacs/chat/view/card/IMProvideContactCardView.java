/*
 * Shows a card that asks the user for contact details, laid out left or right by who sent it.
 * initView inflates the layout, finds the two text views and attaches a click handler that opens
 * WChatContactWayActivity with the chat's participants and optional shop data. setDataForView then
 * fills the title and body from string resources.
 */
package com.android.gmacs.chat.view.card;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.WChatContactWayActivity;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMProvideCardContactInfoMsg;

import java.util.ArrayList;

public class IMProvideContactCardView extends IMMessageView {
    private TextView titleView;
    private TextView contentView;


    /**
     * Long-press options come from the shared getLongClickActions for this message.
     */
    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return getLongClickActions(imMessage);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup parent, int widthSpec) {
        if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_right_provide_contact_card, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_adapter_msg_content_left_provide_contact_card, parent, false);
        }
        // Width comes from the adapter's widthSpec argument; height wraps the card content.
        view.setLayoutParams(new LinearLayout.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = (TextView) view.findViewById(R.id.tv_request_contact_card_title);
        contentView = (TextView) view.findViewById(R.id.tv_request_contact_card_content);

        // Reads imMessage and chat at click time, so it acts on whatever message was last bound to
        // this recycled view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imMessage instanceof IMProvideCardContactInfoMsg) {
                    Intent intent = new Intent(view.getContext(), WChatContactWayActivity.class);
                    intent.putExtra("userId", chat.getOtherId());
                    intent.putExtra("userSource", chat.getOtherSource());
                    // The other party's id and source say whom to contact, while name and avatar
                    // are the current user's own. shopId and shopSource are added only when the
                    // chat has shop params.
                    intent.putExtra("name", chat.getSelfUserInfo().getName());
                    intent.putExtra("avatar", chat.getSelfUserInfo().getAvatar());
                    intent.putExtra("clientIndex", WChatClient.indexOf(chat.getWChatClient()));
                    intent.putExtra("showMethod", "Card");
                    if (chat.getShopParams() != null) {
                        intent.putExtra("shopId", chat.getShopParams().getShopId());
                        intent.putExtra("shopSource", chat.getShopParams().getShopSource());
                    }
                    view.getContext().startActivity(intent);
                }
            }
        });
        return view;
    }

    @Override
    public void setDataForView(IMMessage data) {
        super.setDataForView(data);
        IMProvideCardContactInfoMsg cardInfo = (IMProvideCardContactInfoMsg) data;
        // The title format is filled with an empty string. The body gets the other user's name, or
        // an empty string when that info is missing.
        titleView.setText(String.format(view.getContext().getResources().getString(R.string.request_contact_card_title), ""));
        String otherName = chat.getOtherUserInfo() != null ? chat.getOtherUserInfo().getName() : "";
        contentView.setText(String.format(view.getContext().getResources().getString(R.string.request_contact_card_content), otherName));
    }
}
