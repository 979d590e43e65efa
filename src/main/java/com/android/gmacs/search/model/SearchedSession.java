/*
 * Search result for one conversation whose messages matched. If the match list carries a single
 * message, it is wrapped in a SearchedMessage whose highlighted text the session reuses; otherwise
 * detail is a count string of the matched local ids. For group talks the title and avatar array
 * are derived lazily from the group cached for the client at clientIndex, and
 * collectGroupMemberToFetch and onGroupMemberInfoChanged keep them refreshable, as in
 * SearchedMember.
 */
package com.android.gmacs.search.model;

import android.graphics.Paint;
import android.text.TextUtils;

import com.android.gmacs.R;
import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.search.SearchedMessageList;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.HashSet;
import java.util.List;

public class SearchedSession extends SearchBean {
    private SearchedMessageList searchedTalk;
    private SearchedMessage searchedSingleMessage;
    private long[] messageLocalIds;
    /**
     * Selects which WChatClient's user cache is used; the one-argument constructor leaves it at 0.
     */
    private int clientIndex = 0;
    private String talkName;

    /**
     * Same steps as the two-argument constructor, with clientIndex left at 0.
     */
    public SearchedSession(SearchedMessageList searchedTalk) {
        this.searchedTalk = searchedTalk;
        messageLocalIds = searchedTalk.getMessageLocalIds();
        // A single message takes priority over the count; with neither, detail stays null. E.g. no
        // single message and three local ids give the count string built from "3".
        if (searchedTalk.getMessage() != null) {
            SearchedMessage searchedMessage = new SearchedMessage(searchedTalk.getMessage());
            searchedSingleMessage = searchedMessage;
            detail = searchedMessage.getDetail();
        } else if (messageLocalIds != null && messageLocalIds.length > 0) {
            String desc = UIKitEnvi.appContext.getString(R.string.wchat_search_history_count, String.valueOf(messageLocalIds.length));
            detail = desc;
        }
        Talk talk = searchedTalk.getTalk();
        // talkName comes from the other party's display name and decides later whether a title has
        // to be composed.
        if (talk != null && talk.mTalkOtherUserInfo != null) {
            avatarUrl = talk.mTalkOtherUserInfo.getAvatar();
            talkName = talk.mTalkOtherUserInfo.getNameToShow();
        }
    }

    public SearchedSession(int clientIndex,SearchedMessageList searchedTalk) {
        this.clientIndex = clientIndex;
        this.searchedTalk = searchedTalk;
        messageLocalIds = searchedTalk.getMessageLocalIds();
        if (searchedTalk.getMessage() != null) {
            SearchedMessage searchedMessage = new SearchedMessage(searchedTalk.getMessage());
            searchedSingleMessage = searchedMessage;
            detail = searchedMessage.getDetail();
        } else if (messageLocalIds != null && messageLocalIds.length > 0) {
            String desc = UIKitEnvi.appContext.getString(R.string.wchat_search_history_count, String.valueOf(messageLocalIds.length));
            detail = desc;
        }
        Talk talk = searchedTalk.getTalk();
        if (talk != null && talk.mTalkOtherUserInfo != null) {
            avatarUrl = talk.mTalkOtherUserInfo.getAvatar();
            talkName = talk.mTalkOtherUserInfo.getNameToShow();
        }
    }

    @Override
    public boolean isGroup() {
        return TalkType.isGroupTalk(searchedTalk.getTalk());
    }

    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        HashSet<Pair> ids = null;
        Talk talk = searchedTalk.getTalk();
        if (talk != null && talk.mTalkOtherUserInfo instanceof Group) {
            Group group = (Group) talk.mTalkOtherUserInfo;
            // A limit of 0 means nothing to fetch: a named group with an avatar needs no members,
            // a named one without avatar needs four for the avatar array, and a nameless one
            // twelve for the composed name.
            int limit = 0;
            if (!TextUtils.isEmpty(talkName)) {
                if (TextUtils.isEmpty(avatarUrl)) {
                    limit = 4;
                }
            } else {
                limit = 12;
            }
            if (limit > 0) {
                List<GroupMember> members = group.getMembers();
                if (members != null) {
                    ids = new HashSet<>();
                    for (int i = 0; i < members.size() && i < limit; i++) {
                        GroupMember m = members.get(i);
                        ids.add(new Pair(m.getId(), m.getSource()));
                    }
                    // Null, not an empty set, signals nothing to fetch.
                    if (ids.isEmpty()) {
                        ids = null;
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public String[] getAvatarUrls() {
        // Built only for group talks and only once the group is cached for this client; until then
        // each call returns null and retries.
        if (avatarUrls == null) {
            Talk talk = searchedTalk.getTalk();
            if (talk != null && talk.mTalkOtherUserInfo instanceof Group) {
                Group cached = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientIndex))
                        .getGroup(talk.mTalkOtherUserId, talk.mTalkOtherUserSource);
                if (cached != null) {
                    avatarUrls = TalkStrategy.composeGroupAvatarWithGroupMember(cached, 4, NetworkImageView.IMG_RESIZE);
                }
            }
        }
        return avatarUrls;
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMember input) {
        avatarUrls = null;
        // Only a composed title is dropped; a title taken from talkName is unaffected by member
        // changes.
        if (TextUtils.isEmpty(talkName)) {
            title = null;
        }
        if (observer != null) {
            observer.onSearchBeanChanged(this);
        }
    }

    @Override
    public String getTitle() {
        // Cached in title; it stays null for a nameless talk that is not a group or whose group is
        // not cached, so later calls retry.
        if (title == null) {
            if (!TextUtils.isEmpty(talkName)) {
                title = talkName;
            } else {
                Talk talk = searchedTalk.getTalk();
                if (talk != null && talk.mTalkOtherUserInfo instanceof Group) {
                    Group group = UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientIndex))
                            .getGroup(talk.mTalkOtherUserInfo.getId(), talk.mTalkOtherUserInfo.getSource());
                    if (group != null) {
                        title = TalkStrategy.composeGroupNameWithGroupMember(group, 12);
                    }
                }
            }
        }
        return title;
    }

    public long[] getMessageLocalIds() {
        return messageLocalIds;
    }

    /**
     * Overrides the base cache: the single message builds and keeps its own highlighted text with
     * its sender prefix, while a multi-message match returns the plain count text without
     * highlighting.
     */
    public CharSequence getHighLightCache(String keyword, Paint paint, int width, int maxLine) {
        if (searchedSingleMessage != null) {
            return searchedSingleMessage.getHighLightCache(keyword, paint, width, maxLine);
        } else {
            return detail;
        }
    }

    public SearchedMessageList getSearchedTalk() {
        return searchedTalk;
    }

    public SearchedMessage getSearchedSingleMessage() {
        return searchedSingleMessage;
    }

}
