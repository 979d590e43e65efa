/*
 * Adds display-ready values to a wrapped Talk for a conversation list row: the other side's name,
 * single or group avatar URLs, a styled preview of the last message, and a relative update-time
 * label. Each public getter builds its value from getTalk() on first call and caches it in a
 * field; a null result is not cached, so it is rebuilt on the next call. Group names, avatars and
 * sender names are read through UserInfoCacheLogic for the client chosen by clientId. When group
 * member info changes, the member-derived caches are dropped and an UpdateTalkEvent is posted so
 * the row is rebuilt; collectGroupMemberToFetch reports which members that data depends on.
 */
package com.android.gmacs.conversation.business;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

import com.android.gmacs.chat.business.MessageStrategy;
import com.android.gmacs.chat.view.card.IMGroupNotificationMsgView;
import com.android.gmacs.chat.view.card.IMTextMsgView;
import com.android.gmacs.event.UpdateTalkEvent;
import com.android.gmacs.logic.IGroupMemberDelegate;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMCallMsg;
import com.common.gmacs.msg.data.IMDefaultContactInfoMsg;
import com.common.gmacs.msg.data.IMGroupNotificationMsg;
import com.common.gmacs.msg.data.IMModifyMsg;
import com.common.gmacs.msg.data.IMProvideCardContactInfoMsg;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.talk.vm.TalkWrapper;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TalkExtend extends TalkWrapper {

    /**
     * Shared by every instance and re-patterned on each formatUpdateTime call, so the pattern
     * applied just before format decides the output.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat();
    /**
     * Also shared across instances: formatUpdateTime loads it first with the current time and then
     * with the talk time.
     */
    private static Calendar calendar = Calendar.getInstance();
    private String talkOtherName;  //对方名字
    /**
     * Passed to WChatClient.at to pick the client for every cache lookup and for the posted update
     * event; the no-arg constructor uses 0.
     */
    private int clientId;
    /**
     * Cached avatar URL, already resized; onGroupMemberInfoChanged does not clear it.
     */
    private String avatar;  //头像

    private String[] avatarUrls;
    /**
     * Cached preview from buildLastMessageStyle; it is cleared only when group member info
     * changes.
     */
    private SpannableStringBuilder lastMessageStyle; //最后一条消息
    private String updateTimeStyle;

    public TalkExtend() {
        clientId = 0;
    }

    public TalkExtend(int clientID) {
        this.clientId = clientID;
    }

    /**
     * Starts from the other side's display name and appends the session attribute extra in
     * parentheses, e.g. name "Ann" with extra "VIP" gives "Ann(VIP)". If the name is still empty
     * and the other side is a Group, the names of the cached group's members are joined instead,
     * up to NAME_LIMIT. Returns null when the talk or its user info is null.
     */
    private String composeTalkName(Talk talk) {
        String talkName = null;

        if (talk != null) {
            if (talk.mTalkOtherUserInfo != null) {
                talkName = talk.mTalkOtherUserInfo.getNameToShow();
                String attr = talk.mTalkOtherUserInfo.sessionAttribute.getExtra();
                if (!TextUtils.isEmpty(attr)) {
                    talkName = talkName + "(" + attr + ")";
                }
            }
            if (TextUtils.isEmpty(talkName) && talk.mTalkOtherUserInfo instanceof Group) {
                // Looks the group up by id and source in this client's cache; if it is not cached,
                // the name stays empty.
                Group group = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).getGroup(talk.mTalkOtherUserId, talk.mTalkOtherUserSource);
                if (group != null) {
                    talkName = TalkStrategy.composeGroupNameWithGroupMember(group, TalkStrategy.NAME_LIMIT);
                }
            }
        }
        return talkName;
    }

    /**
     * Only group talks get a URL array: the first AVATAR_LIMIT non-invited members of the cached
     * group, each resized to IMG_RESIZE. Single chats and uncached groups return null, so
     * getAvatarUrls retries on every call.
     */
    private String[] composeAvatarUrls(Talk talk) {
        String[] avatarUrls = null;
        if (talk != null && talk.mTalkOtherUserInfo instanceof Group) {
            Group group = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).getGroup(talk.mTalkOtherUserId, talk.mTalkOtherUserSource);
            if (group != null) {
                avatarUrls = TalkStrategy.composeGroupAvatarWithGroupMember(group,
                        TalkStrategy.AVATAR_LIMIT, NetworkImageView.IMG_RESIZE);
            }
        }
        return avatarUrls;
    }

    /**
     * Resolves the other side's avatar on first call, resized to IMG_RESIZE in both dimensions,
     * then reuses it.
     */
    public String getAvatar() {
        if (avatar == null) {
            String avatarUrl = getTalk().getOtherAvatar();
            avatar = ImageUtil.makeUpUrl(avatarUrl, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE);
        }
        return avatar;
    }

    public String getTalkOtherName() {
        if (talkOtherName == null) {
            talkOtherName = composeTalkName(getTalk());
        }
        return talkOtherName;
    }

    public String[] getAvatarUrls() {
        if (avatarUrls == null) {
            avatarUrls = composeAvatarUrls(getTalk());
        }
        return avatarUrls;
    }

    /**
     * Reflects the talk as it was on first build; it is rebuilt only after
     * onGroupMemberInfoChanged clears it.
     */
    public SpannableStringBuilder getLastMessageStyle() {
        if (lastMessageStyle == null) {
            lastMessageStyle = buildLastMessageStyle(getTalk());
        }
        return lastMessageStyle;
    }

    /**
     * Stays null, and is retried on each call, while getTalk() returns null.
     */
    public String getUpdateTimeStyle() {
        if (updateTimeStyle == null) {
            Talk talk = getTalk();
            if (talk != null) {
                updateTimeStyle = formatUpdateTime(talk.mTalkUpdateTime);
            }
        }
        return updateTimeStyle;
    }

    /**
     * Compares the talk time with now, both read through the shared calendar, and picks one of
     * five forms. A different year gives yyyy-MM-dd, and the same day of year gives HH:mm. One day
     * earlier gives "昨天" (yesterday). Otherwise it gives MM-dd when the week-of-month differs and
     * the month gap is not exactly 1, or when the gap is 7 or more days; in every other case it
     * gives the weekday name. Example: now is day 100 and the talk is day 97 in the same week of
     * the month, so the result is the talk's weekday name.
     */
    private String formatUpdateTime(long updateTime) {
        int nowYear, nowMonth, nowDay, nowWeek;
        int otherYear, otherMonth, otherDay, otherWeek;
        calendar.setTimeInMillis(System.currentTimeMillis());
        nowYear = calendar.get(Calendar.YEAR);
        nowMonth = calendar.get(Calendar.MONTH);
        nowDay = calendar.get(Calendar.DAY_OF_YEAR);
        nowWeek = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
        // Loaded last, so every calendar.getTime() below formats the talk time rather than now;
        // swapping the two blocks would label each talk with the current time.
        calendar.setTimeInMillis(updateTime);
        otherYear = calendar.get(Calendar.YEAR);
        otherMonth = calendar.get(Calendar.MONTH);
        otherDay = calendar.get(Calendar.DAY_OF_YEAR);
        otherWeek = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
        String result = "";
        if (nowYear == otherYear) {
            if (nowDay - otherDay == 0) {
                dateFormat.applyPattern("HH:mm");
                result = dateFormat.format(calendar.getTime());
            } else if (nowDay - otherDay == 1) {
                result = "昨天";
            } else if ((nowWeek != otherWeek && nowMonth - otherMonth != 1) || nowDay - otherDay >= 7) {
                //不是同一周且不是相邻月份,或天数相隔7天及以上,就显示日期
                dateFormat.applyPattern("MM-dd");
                result = dateFormat.format(calendar.getTime());
            } else {
                //天数相隔不足7天,就显示星期几
                String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes weeks starting
                // at 星期日; the clamp below keeps the index from going negative.
                int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                if (weekIndex < 0) {
                    weekIndex = 0;
                }
                result = weeks[weekIndex];
            }

        } else {
            //如果不是同一年数据显示是年份
            dateFormat.applyPattern("yyyy-MM-dd");
            result = dateFormat.format(calendar.getTime());
        }
        return result;
    }

    /**
     * Returns null for a null talk or a null last message. A non-empty draft takes priority unless
     * the talk has an @ mention. Otherwise the last message is rendered by its show type, and
     * prefixes are then inserted at position 0, so the last one inserted reads first. Example: in
     * a silent single chat with 3 unread messages, a last message "hello" that was sent and
     * already shown to the other side becomes "[已读] [3条] hello".
     */
    private SpannableStringBuilder buildLastMessageStyle(final Talk talk) {
        if (talk == null) return null;
        SpannableStringBuilder style = null;
        if (!TextUtils.isEmpty(talk.mDraftBoxMsg) && !talk.mHasAtMsg) {
            style = new SpannableStringBuilder(talk.mDraftBoxMsg);
            //草稿内容处理
            IMTextMsgView.extractEmoji(style, 0, style.length(), 14);
            // Emoji are expanded before the prefix goes in, so their offsets are measured on the
            // draft text alone; the span then covers "[草稿]" (draft) but not the space after it.
            int start = 0;
            int end = start + "[草稿]".length();
            style.insert(start, "[草稿] ");
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3478F6")),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            Message lastMsg = talk.getLastMessage();
            if (lastMsg != null) {
                IMMessage imMessage = lastMsg.getMsgContent();
                String showType = imMessage.getShowType();
                String lastMessage = imMessage.getPlainText();  //消息显示
                // Any show type not listed below falls to default, which shows the plain text in
                // grey.
                switch (showType) {
                    case "text":
                        style = new SpannableStringBuilder(lastMessage);
                        // In groups, @ mentions are resolved to member names from the client's
                        // cache before emoji are expanded.
                        if (talk.mTalkOtherUserInfo instanceof Group) {
                            final Group group = (Group) talk.mTalkOtherUserInfo;
                            IMTextMsgView.extractAtInfo(style, lastMsg.atInfoArray, new IGroupMemberDelegate() {
                                @Override
                                public GroupMember getGroupMember(String userId, int source) {
                                    return UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).
                                            getGroupMember(group.getId(), group.getSource(), userId, source);
                                }
                            });
                        }
                        IMTextMsgView.extractEmoji(style, 0, style.length(), 14);
                        break;
                    case "audio":
                    case "call":
                        // The finalState and callType checks decide which call messages get the
                        // fixed "[带看通话]" label instead of their plain text.
                        boolean isActiveCall = false;
                        if (imMessage instanceof IMCallMsg) {  //区分是否为活动通话
                            IMCallMsg im_call_msg = (IMCallMsg) imMessage;
                            if (im_call_msg.finalState != 6 && im_call_msg.callType == 5) {
                                isActiveCall = true;
                            }
                        }
                        lastMessage = isActiveCall ? "[带看通话]" : imMessage.getPlainText();
                        style = new SpannableStringBuilder(lastMessage);

                        // Audio or call messages received from the other side with play status 0
                        // are shown entirely in red; all others are grey.
                        if (!lastMsg.isSentBySelf && (lastMsg.getMsgPlayStatus() == 0)) {
                            style.setSpan(new ForegroundColorSpan(Color.RED), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            style.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")), 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    case "tip":
                    case "req_friend": //请求添加好友
                        //展示效果不做任何改变
                        style = new SpannableStringBuilder(lastMessage);
                        break;

                    case "operation_tip":
                        // The cast requires every operation_tip message to be an
                        // IMGroupNotificationMsg. Its users list goes to
                        // IMGroupNotificationMsgView.replace with a cached member lookup and
                        // NAME_LIMIT, but only when the talk is a group.
                        final IMGroupNotificationMsg imGroupNotificationMsg = (IMGroupNotificationMsg) imMessage;
                        style = new SpannableStringBuilder(imGroupNotificationMsg.getPlainText());      //群操作内容展示
                        if (talk.mTalkOtherUserInfo instanceof Group) {
                            final Group group = (Group) talk.mTalkOtherUserInfo;
                            IMGroupNotificationMsgView.replace(WChatClient.at(clientId), style, imGroupNotificationMsg.users, new IGroupMemberDelegate() {
                                @Override
                                public GroupMember getGroupMember(String userId, int source) {
                                    return UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).
                                            getGroupMember(group.getId(), group.getSource(), userId, source);
                                }
                            }, TalkStrategy.NAME_LIMIT);
                        }
                        break;
                    case "modify_msg":
                        // The range replaceStart..replaceEnd is replaced by "你" (you) for our own
                        // message, or else by the sender's group member name or the other side's
                        // name; an empty name leaves the text unchanged.
                        IMModifyMsg imModifyMsg = (IMModifyMsg) imMessage;
                        if (TextUtils.isEmpty(imModifyMsg.mText)) {
                            style = new SpannableStringBuilder();
                        } else {
                            style = new SpannableStringBuilder(imModifyMsg.mText);
                            if (imModifyMsg.canReplaceName()) {
                                if (lastMsg.isSentBySelf) {
                                    style.replace(imModifyMsg.replaceStart, imModifyMsg.replaceEnd, "你");
                                } else if (talk.mTalkOtherUserInfo != null) {
                                    String name = "";
                                    if (talk.mTalkOtherUserInfo instanceof Group) {
                                        Group group = (Group) talk.mTalkOtherUserInfo;
                                        if (lastMsg.mSenderInfo != null) {
                                            String senderId = lastMsg.mSenderInfo.mUserId;
                                            int senderSource = lastMsg.mSenderInfo.mUserSource;
                                            GroupMember groupMember = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId))
                                                    .getGroupMember(group.getId(), group.getSource(), senderId, senderSource);
                                            if (groupMember != null) {
                                                name = groupMember.getNameToShow();
                                            }
                                        }
                                    } else {
                                        name = talk.mTalkOtherUserInfo.getNameToShow();
                                    }
                                    if (!TextUtils.isEmpty(name)) {
                                        style.replace(imModifyMsg.replaceStart, imModifyMsg.replaceEnd, name);
                                    }
                                }
                            }
                        }
                        break;
                    case "default_contactinfo_card":
                        // The card range in the plain text is replaced by "[名片]" (card) plus the
                        // other side's display name, or by "user" plus the raw id when no user
                        // info is loaded.
                        IMDefaultContactInfoMsg defaultContactInfoMsg = (IMDefaultContactInfoMsg) imMessage;
                        StringBuilder stringBuilder = new StringBuilder(defaultContactInfoMsg.getPlainText());
                        int start = defaultContactInfoMsg.getCardContact().getPosStart();
                        int end = defaultContactInfoMsg.getCardContact().getPosEnd();
                        if (talk.mTalkOtherUserInfo == null) {
                            stringBuilder.replace(start, end, "[名片]user" + talk.mTalkOtherUserId);
                        } else {
                            stringBuilder.replace(start, end, "[名片]" + talk.mTalkOtherUserInfo.getNameToShow());
                        }
                        style = new SpannableStringBuilder(stringBuilder.toString());
                        break;

                    case "provide_contactinfo_card":
                        // Same replacement as the default card, with the range taken from
                        // getContact().
                        IMProvideCardContactInfoMsg provideCardContactInfoMsg = (IMProvideCardContactInfoMsg) imMessage;
                        StringBuilder stringBuilder_send = new StringBuilder(provideCardContactInfoMsg.getPlainText());
                        int start_send = provideCardContactInfoMsg.getContact().getPosStart();
                        int end_send = provideCardContactInfoMsg.getContact().getPosEnd();
                        if (talk.mTalkOtherUserInfo == null) {
                            stringBuilder_send.replace(start_send, end_send, "[名片]user" + talk.mTalkOtherUserId);
                        } else {
                            stringBuilder_send.replace(start_send, end_send, "[名片]" + talk.mTalkOtherUserInfo.getNameToShow());
                        }
                        style = new SpannableStringBuilder(stringBuilder_send.toString());
                        break;
                    default:
                        if (!TextUtils.isEmpty(imMessage.getPlainText())) {
                            style = new SpannableStringBuilder(imMessage.getPlainText());
                            style.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")),
                                    0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            style = new SpannableStringBuilder();
                        }
                        break;
                }
                // An empty result is replaced by the generic "您收到一条消息" and returned at once,
                // skipping every prefix below.
                if (TextUtils.isEmpty(style)) {
                    return new SpannableStringBuilder("您收到一条消息");
                } else if (talk.mTalkOtherUserInfo instanceof Group) {    //群组消息
                    Group group = (Group) talk.mTalkOtherUserInfo;
                    // When MessageStrategy allows it, the sender's group member name and a
                    // full-width colon go in front, e.g. "Ann：hi". No prefix is added if the
                    // member is not cached or has no name.
                    if (MessageStrategy.isShowSenderName(lastMsg)) {
                        GroupMember groupMember = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).
                                getGroupMember(group.getId(), group.getSource(), lastMsg.mSenderInfo.mUserId, lastMsg.mSenderInfo.mUserSource);
                        if (groupMember != null) {
                            String name = groupMember.getNameToShow();
                            if (!TextUtils.isEmpty(name)) {
                                style.insert(0, name + "：");
                            }
                        }
                    }
                }
                //消息免打扰
                if (talk.mTalkOtherUserInfo != null && talk.mTalkOtherUserInfo.isSilent()) {
                    // The count prefix appears only in a muted talk with more than one unread
                    // message; for example, 3 unread gives "[3条] ".
                    if (talk.mNoReadMsgCount > 1) {
                        String numStr = "[" + talk.mNoReadMsgCount + "条] ";
                        insertPrefix(style, numStr, Color.parseColor("#B2B2B2"));
                    }
                }

                //在最新的消息之前展示标识
                if (talk.mTalkOtherUserId.equals("wjzs10000")) {
                    // Talks with this one fixed other-user id get no @ or read marker.
                    return style;
                } else if (TalkType.isGroupTalk(talk)) {  //明确是群组
                    //特征展示
                    if (talk.mHasAtMsg) {
                        // Group talks with an unread @ mention get "[有人@我] " (someone @ me).
                        insertPrefix(style, "[有人@我] ", Color.parseColor("#FF3478F6"));
                    }
                } else {
                    //消息是否已经被阅读
                    if (lastMsg.isMsgSendSuccess() && talk.otherShowedLastMsgId != -1 && MessageStrategy.isRightViewType(MessageStrategy.getViewType(lastMsg))) {
                        // In single chats, a successfully sent message whose view type
                        // MessageStrategy accepts is marked read when its id is at or below
                        // otherShowedLastMsgId, and unread otherwise; -1 skips the marker.
                        // Example: message id 42 with otherShowedLastMsgId 45 gives "[已读] ".
                        if (lastMsg.mMsgId <= talk.otherShowedLastMsgId) {
                            insertPrefix(style, "[已读] ", Color.parseColor("#B2B2B2"));
                        } else {
                            insertPrefix(style, "[未读] ", Color.parseColor("#DE3132"));
                        }
                    }
                }
            }
        }
        return style;
    }

    /**
     * Inserts at 0 and colours exactly the prefix, trailing space included; the existing text and
     * its spans shift right.
     */
    private void insertPrefix(SpannableStringBuilder preStyle, CharSequence prefix, @ColorInt int color) {
        int start = 0;
        int end = start + prefix.length();
        preStyle.insert(start, prefix);
        preStyle.setSpan(new ForegroundColorSpan(color),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMember groupMember) {
        // Only the member-derived caches are dropped, while the single avatar and the time label
        // stay. The event tells listeners for this client to redraw, and the getters rebuild the
        // cleared values on their next call.
        lastMessageStyle = null;
        talkOtherName = null;
        avatarUrls = null;
        EventBus.getDefault().post(new UpdateTalkEvent(WChatClient.at(clientId)));
    }


    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        Talk talk = getTalk();
        HashSet<Pair> memberToFetch = null;
        if (talk != null && talk.mTalkOtherUserInfo instanceof Group) {
            Group group = (Group) talk.mTalkOtherUserInfo;
            List<GroupMember> members = group.getMembers();
            if (members != null) {
                //获取群成员id 和 source
                int memberNeedCount = TextUtils.isEmpty(group.getAvatar()) ? TalkStrategy.AVATAR_LIMIT : 0;  //获取成员数量
                if (TextUtils.isEmpty(group.getNameToShow())) {
                    memberNeedCount = TalkStrategy.NAME_LIMIT;
                }
                for (int index = 0; index < memberNeedCount && index < members.size(); ++index) {
                    GroupMember member = members.get(index);
                    if (memberToFetch == null) {
                        memberToFetch = new HashSet<>();
                    }
                    memberToFetch.add(new Pair(member.getId(), member.getSource()));
                }

                //最新一条消息发送人
                Message lastMessage = talk.getLastMessage();
                if (lastMessage != null) {
                    HashSet<Pair> msgSenders = MessageStrategy.collectUserInfoToFetch(clientId, lastMessage);
                    if (msgSenders != null && !msgSenders.isEmpty()) {
                        if (memberToFetch == null) {
                            memberToFetch = new HashSet<>();
                        }
                        memberToFetch.addAll(msgSenders);
                    }
                }
            }
        }
        return memberToFetch;
    }
}
