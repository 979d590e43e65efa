/*
 * Builds the view object for one chat message from its show type string. createItemView reads the
 * message's show type and passes it to createItemViewByType, which returns a new view on each
 * call. Every show type that MessageStrategy gives a view type has a case here, so a new type
 * needs an entry in both places before it can be drawn.
 */
package com.android.gmacs.chat.view;

import android.text.TextUtils;

import com.android.gmacs.chat.view.card.IMAudioMsgView;
import com.android.gmacs.chat.view.card.IMBatchForwardCardView;
import com.android.gmacs.chat.view.card.IMCallMsgView;
import com.android.gmacs.chat.view.card.IMDefaultContactInfoCardView;
import com.android.gmacs.chat.view.card.IMEvaluationCard1MsgView;
import com.android.gmacs.chat.view.card.IMEvaluationCard2MsgView;
import com.android.gmacs.chat.view.card.IMFileMsgView;
import com.android.gmacs.chat.view.card.IMGroupInviteNotificationMsgView;
import com.android.gmacs.chat.view.card.IMGroupNotificationMsgView;
import com.android.gmacs.chat.view.card.IMImageMsgView;
import com.android.gmacs.chat.view.card.IMInvitedCardMsgView;
import com.android.gmacs.chat.view.card.IMLocationMsgView;
import com.android.gmacs.chat.view.card.IMMessageView;
import com.android.gmacs.chat.view.card.IMModifyMsgView;
import com.android.gmacs.chat.view.card.IMProvideContactCardView;
import com.android.gmacs.chat.view.card.IMShopCommonCard1View;
import com.android.gmacs.chat.view.card.IMTextMsgView;
import com.android.gmacs.chat.view.card.IMTipMsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard1MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard2MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard3MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard4MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard5MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard6MsgView;
import com.android.gmacs.chat.view.card.IMUniversalCard7MsgView;
import com.android.gmacs.chat.view.card.IMVideoMsgView;
import com.common.gmacs.msg.IMMessage;

public class IMViewFactory {

    /**
     * imMessage must be non-null; only its getShowType result decides the view.
     */
    public IMMessageView createItemView(IMMessage imMessage) {
        String type = imMessage.getShowType();
        return createItemViewByType(type);
    }

    public IMMessageView createItemViewByType(String type) {
        // Null or empty types return null here, before the switch, which would throw on a null
        // string.
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        // Stays null for any type without a case, so callers must handle a null view.
        IMMessageView itemView = null;
        // Cases match by exact, case-sensitive string equality, so "Text" gives null.
        switch (type) {
            case "text":
                itemView = new IMTextMsgView();
                break;
            case "image":
                itemView = new IMImageMsgView();
                break;
            case "video":
                itemView = new IMVideoMsgView();
                break;
            case "audio":
                itemView = new IMAudioMsgView();
                break;
            case "location":
                itemView = new IMLocationMsgView();
                break;
            case "tip":
                itemView = new IMTipMsgView();
                break;
            case "file":
                itemView = new IMFileMsgView();
                break;
            case "modify_msg":
                itemView = new IMModifyMsgView();
                break;
            // Group operation tips use the group notification view.
            case "operation_tip":
                itemView = new IMGroupNotificationMsgView();
                break;
            // Auth tips use the group invitation notification view.
            case "auth_tip":
                itemView = new IMGroupInviteNotificationMsgView();
                break;
            case "call":
                itemView = new IMCallMsgView();
                break;
            // The evaluation cards and universal cards 6 and 7 are middle types in MessageStrategy
            // but are built here the same way as content cards.
            case "standard_evaluate_card1":
                itemView = new IMEvaluationCard1MsgView();
                break;
            case "standard_evaluate_card2":
                itemView = new IMEvaluationCard2MsgView();
                break;
            case "universal_card1":
                itemView = new IMUniversalCard1MsgView();
                break;
            case "universal_card2":
                itemView = new IMUniversalCard2MsgView();
                break;
            case "universal_card3":
                itemView = new IMUniversalCard3MsgView();
                break;
            case "universal_card4":
                itemView = new IMUniversalCard4MsgView();
                break;
            case "universal_card5":
                itemView = new IMUniversalCard5MsgView();
                break;
            case "universal_card6":
                itemView = new IMUniversalCard6MsgView();
                break;
            case "universal_card7":
                itemView = new IMUniversalCard7MsgView();
                break;
            case "invitee_agreement":
                itemView = new IMInvitedCardMsgView();
                break;
            // shop_common_card maps to the first shop card view.
            case "shop_common_card":
                itemView = new IMShopCommonCard1View();
                break;
            case "provide_contactinfo_card":
                itemView = new IMProvideContactCardView();
                break;
            case "default_contactinfo_card":
                itemView = new IMDefaultContactInfoCardView();
                break;
            case "msg_batch_forward_card":
                itemView = new IMBatchForwardCardView();
                break;
        }
        return itemView;
    }
}
