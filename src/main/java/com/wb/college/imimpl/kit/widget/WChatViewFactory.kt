/*
 * Maps a message show-type string to a newly constructed chat message view, with one concrete view
 * class per recognised type. crateIMViewByMsg reads the show type from an IMMessage and delegates
 * to createIMViewByType. That method returns null for an empty or unrecognised type, so callers
 * must handle a missing view. Each call builds a new instance, so no view object is shared between
 * messages. Most types resolve to views from the chat library, while universal_card2 resolves to
 * the IMUniversalCardTwoView defined next to this factory.
 */
package com.wb.college.imimpl.kit.widget

import android.text.TextUtils

import com.android.gmacs.chat.view.card.IMAudioMsgView
import com.android.gmacs.chat.view.card.IMBatchForwardCardView
import com.android.gmacs.chat.view.card.IMCallMsgView
import com.android.gmacs.chat.view.card.IMDefaultContactInfoCardView
import com.android.gmacs.chat.view.card.IMEvaluationCard1MsgView
import com.android.gmacs.chat.view.card.IMEvaluationCard2MsgView
import com.android.gmacs.chat.view.card.IMFileMsgView
import com.android.gmacs.chat.view.card.IMGroupInviteNotificationMsgView
import com.android.gmacs.chat.view.card.IMGroupNotificationMsgView
import com.android.gmacs.chat.view.card.IMImageMsgView
import com.android.gmacs.chat.view.card.IMInvitedCardMsgView
import com.android.gmacs.chat.view.card.IMLocationMsgView
import com.android.gmacs.chat.view.card.IMMessageView
import com.android.gmacs.chat.view.card.IMModifyMsgView
import com.android.gmacs.chat.view.card.IMProvideContactCardView
import com.android.gmacs.chat.view.card.IMShopCommonCard1View
import com.android.gmacs.chat.view.card.IMTextMsgView
import com.android.gmacs.chat.view.card.IMTipMsgView
import com.android.gmacs.chat.view.card.IMUniversalCard1MsgView
import com.android.gmacs.chat.view.card.IMUniversalCard3MsgView
import com.android.gmacs.chat.view.card.IMUniversalCard4MsgView
import com.android.gmacs.chat.view.card.IMUniversalCard5MsgView
import com.android.gmacs.chat.view.card.IMUniversalCard6MsgView
import com.android.gmacs.chat.view.card.IMUniversalCard7MsgView
import com.android.gmacs.chat.view.card.IMVideoMsgView
import com.common.gmacs.msg.IMMessage

class WChatViewFactory : IIMViewFactory {
    /**
     * The result depends only on getShowType, so two messages with the same show type get views of
     * the same class.
     */
    fun crateIMViewByMsg(message: IMMessage): IMMessageView? {
        val showType = message.getShowType()
        return createIMViewByType(showType)
    }

    override fun createIMViewByType(msgType: String): IMMessageView? {
        var imMsgView: IMMessageView? = null
        // An empty type returns null at once, without reaching the match below.
        if (TextUtils.isEmpty(msgType)) {
            return imMsgView
        }
        // Matching is exact and case-sensitive: for example, "Text" or "universal_card8" matches
        // no branch and leaves imMsgView null.
        when (msgType) {
            "text" -> {
                imMsgView = IMTextMsgView()
            }
            "image" -> {
                imMsgView = IMImageMsgView()
            }
            "audio" -> {
                imMsgView = IMAudioMsgView()
            }
            "file" -> {
                imMsgView = IMFileMsgView()
            }
            "video" -> {
                imMsgView = IMVideoMsgView()
            }
            "call" -> {
                imMsgView = IMCallMsgView()
            }
            "location" -> {
                imMsgView = IMLocationMsgView()
            }
            "tip" -> {
                imMsgView = IMTipMsgView()
            }
            "shop_common_card" -> {
                imMsgView = IMShopCommonCard1View()
            }
            "universal_card1" -> {
                imMsgView = IMUniversalCard1MsgView()
            }
            "universal_card2" -> {
                // This type uses the local card view, which expects the message later bound to it
                // to be an IMUniversalCard2Msg.
                imMsgView = IMUniversalCardTwoView()
            }
            "universal_card3" -> {
                imMsgView = IMUniversalCard3MsgView()
            }
            "universal_card4" -> {
                imMsgView = IMUniversalCard4MsgView()
            }
            "universal_card7" -> {
                imMsgView = IMUniversalCard7MsgView()
            }
            "universal_card6" -> {
                imMsgView = IMUniversalCard6MsgView()
            }
            "universal_card5" -> {
                imMsgView = IMUniversalCard5MsgView()
            }
            "provide_contactinfo_card" -> {
                imMsgView = IMProvideContactCardView()
            }
            "invitee_agreement" -> {
                imMsgView = IMInvitedCardMsgView()
            }
            "default_contactinfo_card" -> {
                imMsgView = IMDefaultContactInfoCardView()
            }
            "modify_msg" -> {
                imMsgView = IMModifyMsgView()
            }
            "operation_tip" -> {
                imMsgView = IMGroupNotificationMsgView()
            }
            "auth_tip" -> {
                imMsgView = IMGroupInviteNotificationMsgView()
            }
            "msg_batch_forward_card" -> {
                imMsgView = IMBatchForwardCardView()
            }
            "standard_evaluate_card1" -> {
                imMsgView = IMEvaluationCard1MsgView()
            }
            "standard_evaluate_card2" -> {
                imMsgView = IMEvaluationCard2MsgView()
            }
        }
        // A null result means the type was empty or matched none of the branches above.
        return imMsgView
    }
}
