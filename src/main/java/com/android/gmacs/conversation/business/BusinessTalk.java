/*
 * A simple list entry that meets the ITalk interface from its own fields. The constructor stamps
 * the current time as its sort key, and both unread-count getters return the same unreadCount
 * field.
 */
package com.android.gmacs.conversation.business;

import com.dortefen.wchat.logic.talk.vm.ITalk;

public class BusinessTalk implements ITalk {
    public int identity;
    public String talkId;
    public int unreadCount;
    public long sortableTimeStamp;
    public boolean stickPost;

    public BusinessTalk(String resourceId, boolean isStickTop) {
        talkId = resourceId;
        stickPost = isStickTop;
        sortableTimeStamp = System.currentTimeMillis();
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public int getRealUnreadCount() {
        return unreadCount;
    }

    @Override
    public long getSortableTimeStamp() {
        return sortableTimeStamp;
    }

    /**
     * Hashing and equality use only identity, never talkId, so two instances with the same
     * identity become one entry in a hash set or map.
     */
    @Override
    public int hashCode() {
        return identity;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BusinessTalk)) {
            return false;
        }
        BusinessTalk talk = (BusinessTalk) obj;
        return identity == talk.identity;
    }

    @Override
    public boolean isStickPost() {
        return stickPost;
    }
}
