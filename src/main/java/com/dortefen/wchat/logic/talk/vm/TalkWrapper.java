/*
 * Base class for talk-list entries that wrap a Talk. Each ITalk getter reads the volatile talk
 * field once into a local, so a concurrent setTalk cannot swap it between the null check and the
 * read. A null talk yields 0, a time of 0 or not pinned. Subclasses supply the group-member
 * collection and subscription methods.
 */
package com.dortefen.wchat.logic.talk.vm;

import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.logic.user.IGroupMemberCollector;
import com.dortefen.wchat.logic.user.IGroupMemberSubscriber;

/**
 * 包装一个 Talk，子类可以加上显示用的数据，并参与群成员资料的获取。
 */
public abstract class TalkWrapper implements ITalk, IGroupMemberSubscriber, IGroupMemberCollector {

    private volatile Talk talk;

    public Talk getTalk() {
        return talk;
    }

    public void setTalk(Talk talk) {
        this.talk = talk;
    }

    @Override
    public int getUnreadCount() {
        Talk current = talk;
        if (current == null || current.isSilent()) {
            return 0;
        }
        // Because of the silent check above, a muted talk shows 0 here while getRealUnreadCount
        // still reports the stored count.
        return (int) current.mNoReadMsgCount;
    }

    @Override
    public int getRealUnreadCount() {
        Talk current = talk;
        return current == null ? 0 : (int) current.mNoReadMsgCount;
    }

    @Override
    public long getSortableTimeStamp() {
        Talk current = talk;
        return current == null ? 0 : current.mTalkSortTime;
    }

    @Override
    public boolean isStickPost() {
        Talk current = talk;
        return current != null && current.isStickPost();
    }
}
