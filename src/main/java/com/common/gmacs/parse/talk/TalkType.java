/*
 * Static predicates that compare a talk's or message's mTalkType with the integer value of a
 * Gmacs.TalkType constant. Each one checks for null first, so a null argument yields false instead
 * of an exception.
 */
package com.common.gmacs.parse.talk;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.message.Message;

/**
 * 按会话类型判断会话或消息。参数为 null 时都返回 false。
 */
public class TalkType {

    public static boolean isGroupTalk(Talk talk) {
        return talk != null && talk.mTalkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue();
    }

    public static boolean isGroupTalk(Message message) {
        return message != null && message.mTalkType == Gmacs.TalkType.TALKTYPE_GROUP.getValue();
    }

    public static boolean isNormalTalk(Message message) {
        return message != null && message.mTalkType == Gmacs.TalkType.TALKTYPE_NORMAL.getValue();
    }

    public static boolean isUserRequestTalk(Message message) {
        return message != null && message.mTalkType == Gmacs.TalkType.TALKTYPE_USER_REQUEST.getValue();
    }

    /**
     * 游客（匿名用户）发起的会话。
     */
    public static boolean isAnonymousTalk(Talk talk) {
        // Reads the package-private anonymous flag, which Talk.fromJson fills from the "anonymous"
        // JSON key.
        return talk != null && talk.anonymous;
    }
}
