/*
 * Callbacks a chat message view uses to reach its host: inserting @ mentions, hiding the soft
 * keyboard with a runnable, quoting, quick reply, opening input, refreshing, starting a new chat,
 * resending a message and re-editing a revoked message with its @ info.
 */
package com.android.gmacs.chat.view;

import androidx.annotation.NonNull;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;

public interface IMMessageListener {

    //call when you need to reset the chat text content as an @ info
    void insertAtText(@NonNull GroupMember groupMember);

    void onHideInputSoft(Runnable runnable);

    IMMessage getNextIMMessage(IMMessage imMessage);

    void onQuoteMessage(ImQuoteContent imQuoteContent);

    void onQuickReply(IMMessage imMessage);

    void openInputActivity(IMMessage imMessage);

    void refreshUI();

    void onStartNewChat(String userId, int userType);

    void reSendMessage(Message message);

    void editRevokedMessage(CharSequence editString, Message.AtInfo[] atInfoArray);

}
