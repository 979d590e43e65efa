package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;

/**
 * Posted when the display data of a talk in the talk list changed (names, avatars).
 */
public class UpdateTalkEvent {
    private final WChatClient client;

    public UpdateTalkEvent(WChatClient client) {
        this.client = client;
    }

    public WChatClient getClient() {
        return client;
    }
}
