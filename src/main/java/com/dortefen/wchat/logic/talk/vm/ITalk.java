/*
 * Common type for entries in the talk list; TalkVV uses getUnreadCount to find the next entry that
 * has unread messages.
 */
package com.dortefen.wchat.logic.talk.vm;

/**
 * 会话列表中的一项：普通会话（TalkWrapper）或业务入口。
 */
public interface ITalk {

    /**
     * 显示用的未读数（免打扰的会话为 0）。
     */
    int getUnreadCount();

    int getRealUnreadCount();

    long getSortableTimeStamp();

    boolean isStickPost();
}
