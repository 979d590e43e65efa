/*
 * Search result for one message: detail is the message's plain text, and the sender's name and
 * avatar are looked up lazily in the member cache. getPrefix yields a sender-name prefix when
 * MessageStrategy says the sender should be shown, collectGroupMemberToFetch asks for that sender,
 * and onGroupMemberInfoChanged writes the fetched member into prefix, title and avatar, clears the
 * highlight cache and notifies the observer.
 */
package com.android.gmacs.search.model;

import android.text.TextUtils;

import com.android.gmacs.chat.business.MessageStrategy;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.HashSet;

public class SearchedMessage extends SearchBean {

    private Message message;
    private String senderPrefix;
    private String formattedTime;
    /**
     * When true, the sender is requested even where the sender name would not be shown.
     */
    private boolean forceFillGroupMember = false;

    public void setForceFillGroupMember(boolean forceFillGroupMember) {
        this.forceFillGroupMember = forceFillGroupMember;
    }

    public SearchedMessage(Message message) {
        this.message = message;
        detail = message.getMsgContent().getPlainText();
    }

    @Override
    String getPrefix() {
        // Computed once; while the sender is not cached or has an empty name, senderPrefix stays
        // null and the next call looks it up again.
        if (senderPrefix == null && MessageStrategy.isShowSenderName(message)) {
            String senderName = null;
            GroupMember senderInfo = UserInfoCacheLogic.getInstance().getGroupMember(message.mReceiverInfo.mUserId, message.mReceiverInfo.mUserSource,
                    message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource);
            if (senderInfo != null) {
                senderName = senderInfo.getNameToShow();
            }
            if (!TextUtils.isEmpty(senderName)) {
                senderPrefix = senderName + "：";
            }
        }
        return senderPrefix;
    }

    @Override
    public boolean isGroup() {
        return TalkType.isGroupTalk(message);
    }

    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        // Only one pair, the sender, is ever requested.
        if (!MessageStrategy.isShowSenderName(message) && !forceFillGroupMember) {
            return null;
        }
        Pair sender = new Pair(message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource);
        HashSet<Pair> pairSet = new HashSet<>(1);
        pairSet.add(sender);
        return pairSet;
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMember input) {
        senderPrefix = input.getNameToShow() + "：";
        title = input.getNameToShow();
        avatarUrl = input.getAvatar();
        // The cached highlighted text holds the old prefix, so it is cleared to be rebuilt with
        // the new name.
        highLightCache = null;
        if (observer != null) {
            observer.onSearchBeanChanged(this);
        }
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarUrl() {
        String avatarUrl = super.getAvatarUrl();

        // Fallback only for group talks: an empty avatar is filled from the cached sender and
        // stored, so later calls skip the lookup.
        if (TextUtils.isEmpty(avatarUrl)) {
            if (isGroup()) {
                GroupMember senderInfo = UserInfoCacheLogic.getInstance().getGroupMember(message.mReceiverInfo.mUserId, message.mReceiverInfo.mUserSource,
                        message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource);
                if (senderInfo != null) {
                    avatarUrl = senderInfo.getAvatar();
                    this.avatarUrl = avatarUrl;
                }
            }
        }
        return avatarUrl;
    }

    public String getTitle() {
        String title = super.getTitle();
        // Same lazy fill as getAvatarUrl, using the sender's display name.
        if (TextUtils.isEmpty(title)) {
            if (isGroup()) {
                GroupMember senderInfo = UserInfoCacheLogic.getInstance().getGroupMember(message.mReceiverInfo.mUserId, message.mReceiverInfo.mUserSource,
                        message.mSenderInfo.mUserId, message.mSenderInfo.mUserSource);
                if (senderInfo != null) {
                    title = senderInfo.getNameToShow();
                    this.title = title;
                }
            }
        }
        return title;
    }

    /**
     * Stored for display only; this class neither sets nor formats it itself.
     */
    public void setFormattedTime(String formattedTime) {
        this.formattedTime = formattedTime;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public Message getMessage() {
        return message;
    }
}
