/*
 * Result for one talk: the talk, a list of its messages and a separately stored count. The list is
 * returned as stored, and msgCount is its own field, so it can differ from
 * getMessageList().size().
 */
package com.common.gmacs.parse.search;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;

import java.util.ArrayList;

/**
 * 一个会话中指定类型的消息（新的在前）与该类型消息的总数。
 */
public class SearchedTalk {

    private final Talk talk;
    private final ArrayList<Message> messageList;
    private final int msgCount;

    public SearchedTalk(Talk talk, ArrayList<Message> messageList, int msgCount) {
        this.talk = talk;
        this.messageList = messageList;
        this.msgCount = msgCount;
    }

    public Talk getTalk() {
        return talk;
    }

    public ArrayList<Message> getMessageList() {
        return messageList;
    }

    public int getMsgCount() {
        return msgCount;
    }
}
