/*
 * Contract for one chat screen's view model: it loads and pages the message list in both
 * directions and keeps session state such as the talking flag, the unread count, the draft and the
 * other side's last-seen message id. It also exposes both parties' profiles, group members, the
 * role and the shop parameters.
 */
package com.dortefen.wchat.logic.chat.vm;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;

import java.util.List;

/**
 * 一个聊天界面的数据：消息列表的加载与分页、会话状态、对方与自己的资料。
 */
public interface IChatVM {

    void init();

    void destroy();

    GroupMember getGroupMember(String id, int source);

    /**
     * “未读消息”提醒附近的消息（含提醒本身），没有时为 null。
     */
    List<MessageWrapper> getReminderNearByMessages();

    /**
     * 当前列表中指定类型的消息（引用了图片的文本消息也算在内），在主线程回调。
     */
    void getSpecificTypeMessagesAsync(String[] showType, CallBack callBack);

    UserInfo getOtherUserInfo();

    Contact getSelfUserInfo();

    long getOtherShowedLastMsgId();

    String getDraftBoxMsg();

    int getTalkType();

    String getOtherId();

    int getOtherSource();

    boolean isTalking();

    int getUnReadMsgCount();

    int getRole();

    ShopParams getShopParams();

    /**
     * The load and boundary methods come in backward and forward pairs, matching the two paging
     * directions of the message list.
     */
    void loadHistoryBackwards();

    void loadHistoryForwards();

    void focusToLatestMessage();

    void scrollToLastShowedMessage();

    boolean moreBackwards();

    boolean moreForwards();

    void setTalking(boolean talking);

    void insertTempMessage(Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String strRefer, IMMessage messageContent);

    /**
     * Receives the result list of getSpecificTypeMessagesAsync.
     */
    interface CallBack {
        void onGetMessages(List<Message> messages);
    }
}
