/*
 * The chat screen's view of its model: identity and profile for both sides, the other side's
 * last-seen message id, the draft, the role and shop parameters, the messages shown, by position,
 * and scroll commands. It also hands out the underlying ChatVM and WChatClient.
 */
package com.dortefen.wchat.logic.chat.vv;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.logic.chat.vm.ChatVM;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;

/**
 * 聊天界面的视图模型对界面暴露的部分：显示中的消息与会话信息。
 */
public interface IChatVV {

    int getTalkType();

    UserInfo getOtherUserInfo();

    String getSelfId();

    int getSelfSource();

    Contact getSelfUserInfo();

    long getOtherShowedLastMsgId();

    String getDraftBoxMsg();

    String getOtherId();

    int getOtherSource();

    /**
     * True when the session is a guest (anonymous) talk.
     */
    boolean isAnonymousTalk();

    GroupMember getGroupMember(String uid, int source);

    <T extends MessageWrapper> T getItem(int position);

    void scrollToLastShowedMessage();

    void focusToLatestMessage();

    /**
     * Number of message items that getItem can return.
     */
    int getCount();

    void insertTempMessage(Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String direct, IMMessage content);

    ChatVM getChatVM();

    WChatClient getWChatClient();

    ShopParams getShopParams();

    int getRole();

    /**
     * 展开的条目需要完整显示时，把它滚到距顶部 y 的位置。
     */
    void itemExpandShowFull(int position, int y);
}
