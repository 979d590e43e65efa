/*
 * The chat view model pushes changes to the UI through these callbacks: the list, focus, send
 * results, paging failures, message boundaries, profiles and the draft. It also asks the UI to
 * build message wrappers and reminder content and to say whether a range of items is off screen.
 */
package com.dortefen.wchat.logic.chat.vm;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;

import java.util.List;

/**
 * ChatVM 通知界面层（ChatVV）的回调，除 extendMessageModel、generateReminderMessage 与
 * areTheseMessageNotShowing 外都在主线程。changeType 见 ChatVM.CHANGE_TYPE_*。
 */
public interface IChatVMCallBack {

    void onMessageListChanged(List<MessageWrapper> messages, int changeType);

    /**
     * globalPosition is the list position to focus; smoothly chooses an animated scroll over a
     * jump.
     */
    void onMessageListFocusChanged(List<MessageWrapper> messages, int globalPosition, boolean smoothly);

    void onSendMessageResult(Message message, int errorCode, String errorMsg);

    void onOtherShowedStatusChanged();

    void onMessageReminderFetched(List<MessageWrapper> preFetchMessages, int unReadMsgCount);

    void onLoadBackwardsFailed(int errorCode, String errorMsg);

    void onLoadForwardsFailed(int errorCode, String errorMsg);

    /**
     * Each flag says whether more messages exist in that direction.
     */
    void onBoundaryOfMessageChanged(boolean existBackwards, boolean existForwards);

    void onTalkOtherUserInfoChanged(UserInfo otherUserInfo);

    void onSelfUserInfoChanged(UserInfo selfUserInfo);

    void onDraftBoxMsgChanged(String msg);

    /**
     * 下标 startIndex..endIndex 的消息当前是否都不在屏幕上（可以从列表裁掉）。
     */
    boolean areTheseMessageNotShowing(int startIndex, int endIndex);

    IMMessage generateReminderMessage();

    /**
     * Lets the UI wrap a raw Message in its own MessageWrapper subtype; it may run off the main
     * thread, so it should not touch views.
     */
    MessageWrapper extendMessageModel(Message message);
}
