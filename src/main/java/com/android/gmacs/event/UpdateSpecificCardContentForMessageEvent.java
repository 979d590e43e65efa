/*
 * Immutable pair of a client and one message whose card must be redrawn. The client lets a
 * subscriber ignore events for another client.
 */
package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.message.Message;

/**
 * Asks the chat screen to redraw the card of one message.
 */
public class UpdateSpecificCardContentForMessageEvent {
    private final WChatClient client;
    private final Message message;

    public UpdateSpecificCardContentForMessageEvent(WChatClient client, Message message) {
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
