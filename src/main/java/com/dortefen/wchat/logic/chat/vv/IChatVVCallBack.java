/*
 * Main-thread callbacks from ChatVV to the chat screen: send results, paging boundaries and
 * finished loads, profile and draft updates, the unread reminder and the load animation. The
 * screen also supplies the reminder content and the message wrappers.
 */
package com.dortefen.wchat.logic.chat.vv;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;

/**
 * ChatVV 通知聊天界面的回调（主线程）。
 */
public interface IChatVVCallBack {

    void onSendMessageResult(Message message, int errorCode, String errorMsg);

    void onBoundaryOfMessageChanged(boolean existBackwards, boolean existForwards);

    /**
     * Called when a load of older messages ends; errorCode and errorMsg carry the outcome.
     */
    void onLoadBackwardsFinished(int errorCode, String errorMsg);

    void onLoadForwardsFinished(int errorCode, String errorMsg);

    void onTalkOtherUserInfoChanged(UserInfo otherUserInfo);

    void onSelfUserInfoChanged(UserInfo selfUserInfo);

    void onGetDraftBoxMsg(String draft);

    /**
     * 显示“有 N 条未读消息”的提醒条。
     */
    void showReminder(int unReadMessageCount);

    /**
     * 显示加载更早消息的动画，动画结束时调用 animation.onLoadMore。
     */
    void startLoadBackwardsAnimation(ILoadAnimation animation);

    /**
     * The screen builds the message content used for the unread reminder entry.
     */
    IMMessage generateReminderMessage();

    MessageWrapper extendMessageModel(Message message);
}
