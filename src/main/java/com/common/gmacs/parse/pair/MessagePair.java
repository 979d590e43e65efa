package com.common.gmacs.parse.pair;

import com.common.gmacs.parse.message.Message;

/**
 * 一条消息的发送方与接收方。
 */
public class MessagePair {

    private final Message.MessageUserInfo sender;
    private final Message.MessageUserInfo receiver;

    public MessagePair(Message.MessageUserInfo sender, Message.MessageUserInfo receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getSenderId() {
        return sender == null ? "" : sender.mUserId;
    }

    public int getSenderSource() {
        return sender == null ? -1 : sender.mUserSource;
    }

    public String getReceiverId() {
        return receiver == null ? "" : receiver.mUserId;
    }

    public int getReceiverSource() {
        return receiver == null ? -1 : receiver.mUserSource;
    }
}
