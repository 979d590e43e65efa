package com.android.gmacs.chat.business;

import com.android.gmacs.event.MessageExtendEvent;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;

/**
 * A message as the chat list shows it: with its time label (text, worked out once by the
 * adapters) and, in a group, the sender whose member info the row needs. When that info changes
 * the row is redrawn (MessageExtendEvent).
 */
public class MessageExtend extends MessageWrapper {

    private final int clientIndex;
    /**
     * The time label above the message: null while not worked out yet, "" for none.
     */
    public String text;

    public MessageExtend(int clientIndex) {
        this.clientIndex = clientIndex;
    }

    public IMMessage getMsgContent() {
        Message message = getMessage();
        return message == null ? null : message.getMsgContent();
    }

    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        Message message = getMessage();
        if (message == null || message.isSentBySelf || message.mSenderInfo == null) {
            return null;
        }
        HashSet<Pair> pairs = new HashSet<>();
        pairs.add(new Pair(message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource));
        return pairs;
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMember groupMember) {
        EventBus.getDefault().post(new MessageExtendEvent(WChatClient.at(clientIndex), this));
    }
}
