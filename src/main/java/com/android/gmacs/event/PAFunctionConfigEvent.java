/*
 * Immutable pair of a client and the menu configuration fetched on it. ContactLogic posts it only
 * on success with a non-null config.
 */
package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;

/**
 * Posted by ContactLogic with the menu configuration of a public account.
 */
public class PAFunctionConfigEvent {
    private final WChatClient client;
    private final PAFunctionConfig config;

    public PAFunctionConfigEvent(WChatClient client, PAFunctionConfig config) {
        this.client = client;
        this.config = config;
    }

    public WChatClient getClient() {
        return client;
    }

    public PAFunctionConfig getConfig() {
        return config;
    }
}
