package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;

/**
 * Posted when the UI extension of a message changed and its row must be redrawn.
 */
public class MessageExtendEvent {
    private final WChatClient client;
    private final MessageWrapper messageExtend;

    public MessageExtendEvent(WChatClient client, MessageWrapper messageExtend) {
        this.client = client;
        this.messageExtend = messageExtend;
    }

    public WChatClient getClient() {
        return client;
    }

    public MessageWrapper getMessageExtend() {
        return messageExtend;
    }
}
