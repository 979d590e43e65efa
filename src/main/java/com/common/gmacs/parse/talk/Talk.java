/*
 * Models one entry of the recent-conversation list, filled either by fromJson from a server JSON
 * object or field by field through its public fields. silent and stickPost can only be set by
 * fromJson, while lastMessage also has a setter. anonymous is package-private so TalkType can read
 * it. The getOther* helpers read mTalkOtherUserInfo and fall back to 0 or "" when it is null, so
 * callers get a value before user info is set.
 */
package com.common.gmacs.parse.talk;

import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;

import org.json.JSONObject;

/**
 * 最近会话列表中的一个会话。
 * lastShowedMsgId 是自己看过的最后一条消息，otherShowedLastMsgId 是对方看过的最后一条（单聊已读回执），-1 表示没有。
 */
public class Talk {

    public String mTalkOtherUserId;
    public int mTalkOtherUserSource;
    public UserInfo mTalkOtherUserInfo;
    public int mTalkType;
    public ShopParams mShopParams;
    public long mNoReadMsgCount;
    public String mDraftBoxMsg = "";
    public boolean mHasAtMsg;
    public long mTalkUpdateTime;
    public long mTalkSortTime;
    public long lastShowedMsgId;
    /**
     * The default -1 matches the fallback in fromJson, so a talk built either way reports "no read
     * receipt" the same way.
     */
    public long otherShowedLastMsgId = -1;
    public boolean isDeleted;
    public String sessionInfo = "";
    /**
     * Package-private so TalkType.isAnonymousTalk in the same package can read it; no public
     * accessor exposes it.
     */
    boolean anonymous;
    private boolean silent;
    private boolean stickPost;
    private Message lastMessage;

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isStickPost() {
        return stickPost;
    }

    public int getOtherGender() {
        return mTalkOtherUserInfo == null ? 0 : mTalkOtherUserInfo.getGender();
    }

    public String getOtherAvatar() {
        return mTalkOtherUserInfo == null ? "" : mTalkOtherUserInfo.getAvatar();
    }

    public String getOtherName() {
        return mTalkOtherUserInfo == null ? "" : mTalkOtherUserInfo.getNameToShow();
    }

    /**
     * 解析服务端的会话 JSON；最后一条消息的 localId 由调用方分配。
     */
    public static Talk fromJson(JSONObject json, String selfId, int selfSource) {
        Talk talk = new Talk();
        JSONObject other = json.optJSONObject("other");
        // UserInfo.fromJson is called even when "other" is absent. The id and source below are set
        // only when it is present, so mTalkOtherUserId stays null otherwise.
        talk.mTalkOtherUserInfo = UserInfo.fromJson(other);
        if (other != null) {
            talk.mTalkOtherUserId = other.optString("id");
            talk.mTalkOtherUserSource = other.optInt("source");
        }
        talk.mTalkType = json.optInt("talk_type");
        talk.mShopParams = ShopParams.fromJson(json.optJSONObject("shop"));
        talk.mNoReadMsgCount = json.optLong("unread");
        talk.mDraftBoxMsg = json.optString("draft");
        talk.mHasAtMsg = json.optBoolean("has_at");
        talk.mTalkUpdateTime = json.optLong("update_time");
        // When "sort_time" is missing the talk sorts by its update time: update_time 1000 with no
        // sort_time gives mTalkSortTime 1000.
        talk.mTalkSortTime = json.optLong("sort_time", talk.mTalkUpdateTime);
        talk.lastShowedMsgId = json.optLong("last_showed_msg_id");
        talk.otherShowedLastMsgId = json.optLong("other_showed_last_msg_id", -1);
        talk.isDeleted = json.optBoolean("deleted");
        talk.sessionInfo = json.optString("session_info");
        talk.anonymous = json.optBoolean("anonymous");
        talk.silent = json.optBoolean("silent");
        talk.stickPost = json.optBoolean("stick");
        JSONObject last = json.optJSONObject("last_message");
        // lastMessage stays null when "last_message" is absent or not an object. selfId and
        // selfSource are used only for this message parse.
        if (last != null) {
            talk.lastMessage = Message.fromJson(last, selfId, selfSource);
        }
        return talk;
    }
}
