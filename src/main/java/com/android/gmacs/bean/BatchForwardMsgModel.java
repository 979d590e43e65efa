/*
 * Wraps a chat message and its sender name for batch forwarding, with equality by message id and
 * ordering by update time.
 */
package com.android.gmacs.bean;

import com.common.gmacs.parse.message.Message;

public class BatchForwardMsgModel implements Comparable<BatchForwardMsgModel>{
    private String senderName;
    private Message message;
    public BatchForwardMsgModel(Message message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || BatchForwardMsgModel.class != o.getClass())
            return false;
        else {
            BatchForwardMsgModel msgModel = (BatchForwardMsgModel) o;
            if (message.mMsgId == msgModel.getMessage().mMsgId) {
                return true;
            }
            return false;
        }
    }

    public Message getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    @Override
    public int hashCode() {
        return String.valueOf(this.message.mMsgId).hashCode();
    }


    public void setMessage(Message message) {
        this.message = message;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @Override
    public int compareTo(BatchForwardMsgModel another) {
        if (message.mMsgUpdateTime > another.getMessage().mMsgUpdateTime) {
            return 1;
        }
        else if (message.mMsgUpdateTime < another.getMessage().mMsgUpdateTime) {
            return -1;
        } else {
            return 0;
        }
    }
}
