/*
 * Immutable sender/receiver identity pair, built either from two MessageUserInfo objects or from
 * raw ids and sources.
 */
package com.common.gmacs.parse.pair;

import com.common.gmacs.parse.message.Message;

/**
 * 一条消息的发送方与接收方。
 */
public class MessagePair {

    private final String senderId;
    private final int senderSource;
    private final String receiverId;
    private final int receiverSource;

    public MessagePair(Message.MessageUserInfo sender, Message.MessageUserInfo receiver) {
        // A null side becomes id "" and source -1. For example, a null receiver gives receiverId
        // "" and receiverSource -1, while the sender is copied from its fields.
        this(sender == null ? "" : sender.mUserId, sender == null ? -1 : sender.mUserSource,
                receiver == null ? "" : receiver.mUserId, receiver == null ? -1 : receiver.mUserSource);
    }

    public MessagePair(String senderId, int senderSource, String receiverId, int receiverSource) {
        this.senderId = senderId;
        this.senderSource = senderSource;
        this.receiverId = receiverId;
        this.receiverSource = receiverSource;
    }

    public String getSenderId() {
        return senderId;
    }

    public int getSenderSource() {
        return senderSource;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public int getReceiverSource() {
        return receiverSource;
    }
}
