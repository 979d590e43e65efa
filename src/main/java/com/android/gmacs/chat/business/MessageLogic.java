package com.android.gmacs.chat.business;

import com.android.gmacs.event.MessageUploadingEvent;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.WithAttachment;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.message.Message;

import org.greenrobot.eventbus.EventBus;

/**
 * Message work of the chat screens on one client: passes upload progress of attachments on to the
 * screens (MessageUploadingEvent) and marks voice or call messages as played.
 */
public class MessageLogic implements WithAttachment.UploadListener {

    private final WChatClient client;

    public MessageLogic(WChatClient client) {
        this.client = client;
    }

    @Override
    public void onUploading(Message message, float progress) {
        EventBus.getDefault().post(new MessageUploadingEvent(client, message));
    }

    /**
     * Stores the play status (1 played) of the message with this local id in the talk with the
     * other user (and shop).
     */
    public void updatePlayStatusByLocalId(String otherId, int otherSource, long localId, int playStatus, ShopParams shopParams) {
        client.getMessageManager(shopParams).updatePlayStatusByLocalIdAsync(otherId, otherSource, localId, playStatus, null);
    }
}
