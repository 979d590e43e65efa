/*
 * Shows a card with a title and content text and picks a centred, right or left layout from the
 * unbound and sentBySelf flags. Tapping the card opens the browser activity with the card's action
 * URL and its title. initView inflates the layout and caches the two TextViews, and setDataForView
 * then fills them from the bound message.
 */
package com.android.gmacs.chat.view.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.GmacsUiUtil;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMUniversalCard1Msg;

import java.util.ArrayList;

public class IMUniversalCard1MsgView extends IMMessageView {
    private TextView titleView, contentView;

    @Override
    protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
        return getLongClickActions(imMessage);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        if (unbound) {
            view = inflater.inflate(R.layout.gmacs_universal_card1_center, parent, false);
        } else if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_universal_card1_right, parent, false);
        } else {
            view = inflater.inflate(R.layout.gmacs_universal_card1_left, parent, false);
        }
        // viewType is used as the card's width, and the height wraps the content.
        view.setLayoutParams(new LinearLayout.LayoutParams(viewType, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = (TextView) view.findViewById(R.id.tv_card_content_title);
        contentView = (TextView) view.findViewById(R.id.tv_card_content);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads imMessage at tap time, so after a rebind it opens the URL of
                // the card now shown. Any other message type is ignored.
                if (imMessage instanceof IMUniversalCard1Msg) {
                    IMUniversalCard1Msg card1Msg = (IMUniversalCard1Msg) imMessage;
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_url", card1Msg.mCardActionUrl);
                    bundle.putString("extra_title", card1Msg.mCardTitle);
                    GmacsUiUtil.startBrowserActivity(view.getContext(),bundle);
                }
            }
        });
        return view;
    }

    @Override
    public void setDataForView(IMMessage msg) {
        super.setDataForView(msg);

        // The cast has no guard, so this view expects an IMUniversalCard1Msg. It reads the
        // inherited imMessage after the superclass bind rather than msg directly.
        IMUniversalCard1Msg card1Msg = (IMUniversalCard1Msg) imMessage;
        titleView.setText(card1Msg.mCardTitle);
        contentView.setText(card1Msg.mCardContent);
    }
}
