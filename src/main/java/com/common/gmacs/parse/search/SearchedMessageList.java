/*
 * Pairs a talk with its matched messages and never changes after construction. The getters return
 * the stored values as given, including the same array instance, so a caller that edits the array
 * changes what this object reports.
 */
package com.common.gmacs.parse.search;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;

/**
 * 一个会话中含关键字的消息：只有一条时给出该消息，否则只给本地 id 列表。
 */
public class SearchedMessageList {

    private final Talk talk;
    private final Message message;
    private final long[] messageLocalIds;

    public SearchedMessageList(Talk talk, Message message, long[] messageLocalIds) {
        this.talk = talk;
        this.message = message;
        this.messageLocalIds = messageLocalIds;
    }

    public Talk getTalk() {
        return talk;
    }

    public Message getMessage() {
        return message;
    }

    public long[] getMessageLocalIds() {
        return messageLocalIds;
    }
}
