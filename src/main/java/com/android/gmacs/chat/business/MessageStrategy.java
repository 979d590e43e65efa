/*
 * Assigns list row view types to message show types, picks which users' info a message needs
 * fetched, and formats the time label shown above a message. The static block numbers the types
 * once: 0 is the fallback, 1 to 8 are the tip types drawn in the middle, 9 to 25 the content types
 * of received messages on the left, and 26 to 42 the same content types for sent messages on the
 * right. getViewType and convertViewTypeToMsgContentType map between these numbers and show types,
 * and the is*ViewType checks depend on that order. Both time formatters share one static Calendar
 * and one SimpleDateFormat, and each call resets them.
 */
package com.android.gmacs.chat.business;

import android.util.SparseArray;

import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMGroupNotificationMsg;
import com.common.gmacs.msg.data.IMModifyMsg;
import com.common.gmacs.msg.data.IMReqFriendMsg;
import com.common.gmacs.msg.data.IMTipMsg;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.talk.TalkType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

public class MessageStrategy {

    /**
     * Show types drawn as bubbles; each gets two view types, one for each side, numbered in this
     * order.
     */
    private static String[] contentTypes = {"text", "image", "audio", "video", "file",
            "location", "call", "universal_card1", "universal_card2", "universal_card3",
            "universal_card4", "universal_card5", "invitee_agreement", "shop_common_card",
            "default_contactinfo_card", "provide_contactinfo_card", "msg_batch_forward_card"};
    /**
     * Show types drawn in the middle whoever sent them; they take the lowest view types, 1 to 8.
     */
    private static String[] tipTypes = {"tip", "modify_msg", "operation_tip",
            "auth_tip", "universal_card6", "universal_card7",
            "standard_evaluate_card1", "standard_evaluate_card2"};
    private static SparseArray<String> leftViewTypes = new SparseArray<>();
    private static SparseArray<String> rightViewTypes = new SparseArray<>();
    private static SparseArray<String> middleViewTypes = new SparseArray<>();
    private static String[] universalCardTypes = {"universal_card1", "universal_card2", "universal_card3",
            "universal_card4", "universal_card5"};
    private static HashSet<String> universalCardTypeSet = new HashSet<>();
    /**
     * Ends at 43 after the static block: the default 0, plus 8 middle, 17 left and 17 right types.
     */
    private static int viewTypeCount = 0;
    private static SimpleDateFormat dateFormat;
    private static Calendar calendar;
    public static final int defaultViewType = 0;

    static {
        // Starts at 1 so that 0 stays free for defaultViewType.
        viewTypeCount = 1;
        // The order of these three loops fixes the ranges that isMiddleViewType and
        // isRightViewType test against.
        for (String type : tipTypes) {
            middleViewTypes.put(viewTypeCount++, type);
        }
        for (String type : contentTypes) {
            leftViewTypes.put(viewTypeCount++, type);
        }
        for (String type : contentTypes) {
            rightViewTypes.put(viewTypeCount++, type);
        }

        for(String type : universalCardTypes) {
            universalCardTypeSet.add(type);
        }

        dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        calendar = Calendar.getInstance();
    }

    /**
     * Returns null, not an empty set, when no user qualifies, because the set is only created by
     * the first match. Mentioned users and users in a group notification count only when their
     * source is below 10000, null notification entries and the local user are skipped, and the
     * sender is added when isShowSenderName holds.
     */
    public static HashSet<Pair> collectUserInfoToFetch(int clientIndex, Message message) {
        HashSet<Pair> userList = null;
        if (message.atInfoArray != null) {
            for (Message.AtInfo atInfo : message.atInfoArray) {
                if (atInfo.userSource < 10000) {
                    if (userList == null) {
                        userList = new HashSet<>(message.atInfoArray.length);
                    }
                    userList.add(new Pair(atInfo.userId, atInfo.userSource));
                }
            }
        }
        if (message.getMsgContent() instanceof IMGroupNotificationMsg) {
            IMGroupNotificationMsg msgContent = (IMGroupNotificationMsg) message.getMsgContent();
            for (int i = 0; i < msgContent.users.size(); i++) {
                IMGroupNotificationMsg.UserSpan user = msgContent.users.get(i);
                if (user != null && user.source < 10000 && !WChatClient.at(clientIndex).isSelf(user.id, user.source)) {
                    if (userList == null) {
                        userList = new HashSet<>(msgContent.users.size());
                    }
                    userList.add(new Pair(user.id, user.source));
                }
            }
        }

        if (isShowSenderName(message)) {
            if(userList == null) {
                userList = new HashSet<>(1);
            }
            userList.add(new Pair(message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource));
        }
        return userList;
    }

    /**
     * Tries the middle map, then left, then right; for example 9 and 26 both give "text", while 0
     * or any number outside 1 to 42 gives null.
     */
    public static String convertViewTypeToMsgContentType(int viewType) {
        String contentType = middleViewTypes.get(viewType);
        if(contentType == null) {
            contentType = leftViewTypes.get(viewType);
            if (contentType == null) {
                contentType = rightViewTypes.get(viewType);
            }
        }
        return contentType;
    }

    /**
     * Middle types are checked before the sender side, so a tip the local user sent still gets a
     * middle type, and an unknown show type gets 0. Example: a received "image" is key 10, a sent
     * one key 27.
     */
    public static int getViewType(Message message) {
        final String msgContentType = message.getMsgContent().getShowType();
        int viewType;
        int index;
        index = middleViewTypes.indexOfValue(msgContentType);
        if (index != -1) {
            viewType = middleViewTypes.keyAt(index);
        } else if (message.isSentBySelf) {
            index = rightViewTypes.indexOfValue(msgContentType);
            if (index != -1) {
                viewType = rightViewTypes.keyAt(index);
            } else {
                viewType = defaultViewType;
            }
        } else {
            index = leftViewTypes.indexOfValue(msgContentType);
            if (index != -1) {
                viewType = leftViewTypes.keyAt(index);
            } else {
                viewType = defaultViewType;
            }
        }
        return viewType;
    }

    /**
     * Returns 43, which covers the default type 0 and keys 1 to 42, the range a ListView adapter
     * reports.
     */
    public static int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * True for 0 to 8, so the default type 0 also counts as middle.
     */
    public static boolean isMiddleViewType(int viewType) {
        return viewType <= middleViewTypes.size();
    }

    /**
     * True above 25, the last left key (8 middle plus 17 left).
     */
    public static boolean isRightViewType(int viewType) {
        return viewType > middleViewTypes.size() + leftViewTypes.size();
    }

    /**
     * False for a null message or null content, for the local user's own messages, outside group
     * talks, and for tip, group notification, friend request and modify content.
     */
    public static boolean isShowSenderName(Message message) {
        boolean isShowSender = false;
        if (message != null) {
            IMMessage imMessage = message.getMsgContent();
            if (imMessage != null) {
                isShowSender = !message.isSentBySelf &&
                        TalkType.isGroupTalk(message) && !(imMessage instanceof IMTipMsg) &&
                        !(imMessage instanceof IMGroupNotificationMsg) && !(imMessage instanceof IMReqFriendMsg) &&
                        !(imMessage instanceof IMModifyMsg);
            }
        }
        return isShowSender;
    }

    /**
     *
     * @param message messageExtend of the message for which we want to decide to show time,
     *                if message send status equals to 2 (failed) show nothing.
     * @param previousMessage messageExtend of the message before the current message, we may need this
     *                        variable if we want to decide whether show time or not
     * @return time string of messageUpdateTime, if failed to get timeString, return ""
     */
    public static String messageTimeFormat(MessageExtend message, MessageExtend previousMessage) {
        long messageTime;
        String timeString = "";
        if (message == null) {
            return timeString;
        }
        Message msg = message.getMessage();
        // A message whose sending failed shows no time.
        if (msg.getSendStatus() == Message.SEND_STATUS_FAILED) {
            return timeString;
        }
        // With no message before it, the first message always gets a label.
        if (previousMessage == null) {
            return messageTimeFormat(msg.mMsgUpdateTime);
        }
        // After a failed message no label is shown; otherwise only a gap above five minutes
        // (300000 ms) shows one, e.g. 10:00:00 then 10:06:00 differ by 360000 ms and show.
        if (previousMessage.getMessage().getSendStatus() != Message.SEND_STATUS_FAILED) {
            messageTime = msg.mMsgUpdateTime;
            long previousMsgTime = previousMessage.getMessage().mMsgUpdateTime;
            if (Math.abs(messageTime - previousMsgTime) > 5 * 60 * 1000) { // 大于5分钟才显示时间
                timeString = messageTimeFormat(messageTime);
            }
        }
        return timeString;
    }

    public static String messageTimeFormat(long messageTime) {
        // Today's fields must be read before the shared calendar is moved to messageTime, which
        // the patterns below then print.
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int todayYear = calendar.get(Calendar.YEAR);

        final int todayMonth = calendar.get(Calendar.MONTH);
        final int todayDayNumInYear = calendar.get(Calendar.DAY_OF_YEAR);
        final int todayWeekNumInMonth = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
        calendar.setTimeInMillis(messageTime);
        final int messageYear = calendar.get(Calendar.YEAR);
        final int messageMonth = calendar.get(Calendar.MONTH);
        final int messageDayNumInYear = calendar.get(Calendar.DAY_OF_YEAR);
        final int messageWeekNumInMonth = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
        String timeString;
        // The day distance is only worked out within one year, so a message from the last day of
        // the previous year, read on the first day of this one, takes the full yyyy-MM-dd HH:mm
        // form.
        if (todayYear == messageYear) {
            int distance = todayDayNumInYear - messageDayNumInYear;
            if (distance == 0) {
                dateFormat.applyPattern("HH:mm");
                timeString = dateFormat.format(calendar.getTime());
            } else if (distance == 1) {
                dateFormat.applyPattern("HH:mm");
                // Prefixes the time with the word for yesterday; e.g. today as day 100 and the
                // message on day 99 give distance 1.
                timeString = "昨天" + dateFormat.format(calendar.getTime());
            } else if ((todayWeekNumInMonth == messageWeekNumInMonth || todayMonth - messageMonth == 1) && distance < 7) {//不是同一周的 跨月的只显示 MM-dd HH:mm
                dateFormat.applyPattern("HH:mm");
                String[] weekDays = new String[]{"星期日",
                        "星期一", "星期二", "星期三", "星期四",
                        "星期五", "星期六"};
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weekDays from
                // Sunday at 0.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (dayOfWeek < 0) {
                    dayOfWeek = 0;
                }
                timeString = weekDays[dayOfWeek] + dateFormat.format(calendar.getTime());
            } else {
                dateFormat.applyPattern("MM-dd HH:mm");
                timeString = dateFormat.format(calendar.getTime());
            }
        } else {
            dateFormat.applyPattern("yyyy-MM-dd HH:mm");
            timeString = dateFormat.format(calendar.getTime());
        }
        return timeString;
    }
}
