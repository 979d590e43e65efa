package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.message.Message;

/**
 * Posted by MessageLogic while an attachment of a message is uploading (progress in the message).
 */
public class MessageUploadingEvent {
    private final WChatClient client;
    private final Message message;

    public MessageUploadingEvent(WChatClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    public WChatClient getClient() {
        return client;
    }

    public Message getMessage() {
        return message;
    }
}
