/*
 * An abstract holder for one Message that sorts by the message's mMsgId, or by 0 while no message
 * is set. It also has a package-visible pairs set that stays null until something assigns it.
 */
package com.dortefen.wchat.logic.chat.vm;

import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.logic.user.IGroupMemberCollector;
import com.dortefen.wchat.logic.user.IGroupMemberSubscriber;

import java.util.HashSet;

public abstract class MessageWrapper implements ISortableMessage, IGroupMemberSubscriber, IGroupMemberCollector {

    private Message message;

    HashSet<Pair> pairs;

    @Override
    public long getComparableKey() {
        return message != null ? message.mMsgId : 0;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

}
