// Stand-in for the MobPush SDK (com.mob.pushsdk), which no registry here serves: a custom
// (pass-through) message as the SDK hands it to a MobPushReceiver.
package com.mob.pushsdk;

import java.util.HashMap;

public class MobPushCustomMessage {
    private final String content;
    private final String messageId;
    private final HashMap<String, String> extrasMap;

    public MobPushCustomMessage(String content, String messageId, HashMap<String, String> extrasMap) {
        this.content = content;
        this.messageId = messageId;
        this.extrasMap = extrasMap == null ? new HashMap<String, String>() : extrasMap;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    public HashMap<String, String> getExtrasMap() {
        return extrasMap;
    }

    @Override
    public String toString() {
        return "MobPushCustomMessage{content='" + content + "', messageId='" + messageId
                + "', extrasMap=" + extrasMap + "}";
    }
}
