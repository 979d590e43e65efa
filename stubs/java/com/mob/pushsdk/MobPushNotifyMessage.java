// Stand-in for the MobPush SDK (com.mob.pushsdk), which no registry here serves: a notification
// message as the SDK hands it to a MobPushReceiver.
package com.mob.pushsdk;

public class MobPushNotifyMessage {
    private final String title;
    private final String content;
    private final String messageId;

    public MobPushNotifyMessage(String title, String content, String messageId) {
        this.title = title;
        this.content = content;
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        return "MobPushNotifyMessage{title='" + title + "', content='" + content + "', messageId='"
                + messageId + "'}";
    }
}
