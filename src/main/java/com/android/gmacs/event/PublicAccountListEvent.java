/*
 * Immutable pair of a client and the public accounts of one source. A subscriber can compare the
 * client with its own to ignore answers meant for other clients.
 */
package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import java.util.List;

/**
 * Posted by ContactLogic with the public accounts (brand services) of a source.
 */
public class PublicAccountListEvent {
    private final WChatClient client;
    /**
     * Holds the list exactly as the SDK callback gave it, with no copy and no null check.
     */
    private final List<PublicContactInfo> publicContactInfos;

    public PublicAccountListEvent(WChatClient client, List<PublicContactInfo> publicContactInfos) {
        this.client = client;
        this.publicContactInfos = publicContactInfos;
    }

    public WChatClient getClient() {
        return client;
    }

    public List<PublicContactInfo> getPublicContactInfos() {
        return publicContactInfos;
    }
}
