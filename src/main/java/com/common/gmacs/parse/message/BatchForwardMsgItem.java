/*
 * Plain data holder for one entry of a forwarded or collected chat history: the message, the
 * sender's display name and avatar, and optional contact card info.
 */
package com.common.gmacs.parse.message;

import com.common.gmacs.parse.contact.CardContactInfo;

/**
 * 合并转发或收藏的聊天记录中的一条。
 */
public class BatchForwardMsgItem {

    public Message message;
    public String sender_name = "";
    public String avatar = "";
    public CardContactInfo cardContactInfo;
}
