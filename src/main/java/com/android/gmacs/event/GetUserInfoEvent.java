package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.UserInfo;

/**
 * Posted by ContactLogic when the latest info of a user or group has been fetched.
 */
public class GetUserInfoEvent {
    private final WChatClient client;
    private final UserInfo userInfo;

    public GetUserInfoEvent(WChatClient client, UserInfo userInfo) {
        this.client = client;
        this.userInfo = userInfo;
    }

    public WChatClient getClient() {
        return client;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
