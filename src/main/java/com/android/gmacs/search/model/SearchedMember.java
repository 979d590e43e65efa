/*
 * Search result for a group found through one of its members. The title is the group name or, when
 * the group has none, a name composed from up to twelve cached members; the avatar array is
 * composed from up to four. collectGroupMemberToFetch decides which members must be loaded for
 * that, and onGroupMemberInfoChanged clears the derived values so the next getTitle and
 * getAvatarUrls rebuild them, then notifies the observer.
 */
package com.android.gmacs.search.model;

import android.text.TextUtils;

import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.search.SearchedGroupMember;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.HashSet;
import java.util.List;

public class SearchedMember extends SearchBean{
    private String groupName;
    private SearchedGroupMember searchedGroupMember;

    public SearchedMember(SearchedGroupMember searchedGroupMember, String detail) {
        // With a null argument every field stays unset and collectGroupMemberToFetch returns null.
        if (searchedGroupMember == null) {
            return;
        }
        this.searchedGroupMember = searchedGroupMember;
        this.detail = detail;
        // The group is read here as UserInfo; its display name decides later whether a title has
        // to be composed.
        UserInfo userInfo = searchedGroupMember.group;
        avatarUrl = userInfo.avatar;
        groupName = userInfo.getNameToShow();
    }

    //在没有群名称或头像任一时即主动去取群成员
    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        if (searchedGroupMember == null || searchedGroupMember.group == null) {
            return null;
        }
        // Three cases: name and avatar both present fetch nothing; a name without avatar fetches
        // up to four members for the avatar; no name fetches up to twelve for the composed name,
        // e.g. a nameless group of 20 members yields at most 12 pairs.
        if (!TextUtils.isEmpty(groupName)) {
            if (!TextUtils.isEmpty(avatarUrl)) {
                return null;
            } else {
                //拿四个头像
                final int limit = 4;
                List<GroupMember> members = searchedGroupMember.group.getMembers();
                if (members != null) {
                    HashSet<Pair> ids = new HashSet<>();
                    for (int i = 0; i < members.size() && i < limit; i++) {
                        GroupMember m = members.get(i);
                        ids.add(new Pair(m.getId(), m.getSource()));
                    }
                    // An empty member list gives null rather than an empty set.
                    if (!ids.isEmpty()) {
                        return ids;
                    }
                }
            }
        } else {
            //拿十二个昵称
            final int limit = 12;
            List<GroupMember> members = searchedGroupMember.group.getMembers();
            if (members != null) {
                HashSet<Pair> ids = new HashSet<>();
                for (int i = 0; i < members.size() && i < limit; i++) {
                    GroupMember m = members.get(i);
                    ids.add(new Pair(m.getId(), m.getSource()));
                }
                if (!ids.isEmpty()) {
                    return ids;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public String[] getAvatarUrls() {
        if (avatarUrls == null) {
            Group cachedGroup = UserInfoCacheLogic.getInstance().getGroup(searchedGroupMember.group.getId(), searchedGroupMember.group.getSource());
            if(cachedGroup != null) {
                avatarUrls = TalkStrategy.composeGroupAvatarWithGroupMember(cachedGroup, 4, NetworkImageView.IMG_RESIZE);
            }
        }
        return avatarUrls;
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMember input) {
        avatarUrls = null;
        // A real group name is kept; only a composed title is dropped so it is rebuilt with the
        // changed member.
        if (TextUtils.isEmpty(groupName)) {
            title = null;
        }
        if (observer != null) {
            observer.onSearchBeanChanged(this);
        }
    }

    /**
     * This prefix is inserted before the highlighted detail, and its measured width shrinks the
     * space left for the detail.
     */
    @Override
    String getPrefix() {
        return "包含：";
    }

    public String getTitle() {
        // title works as a cache: it is set from groupName or composed from the cached group, and
        // stays null while the group is not cached, so later calls try again.
        if (title == null) {
            if (!TextUtils.isEmpty(groupName)) {
                title = groupName;
            } else {
                Group group = UserInfoCacheLogic.getInstance().getGroup(searchedGroupMember.group.getId(), searchedGroupMember.group.getSource());
                if (group != null) {
                    title = TalkStrategy.composeGroupNameWithGroupMember(group, 12);
                }
            }
        }
        return title;
    }

    public SearchedGroupMember getSearchedGroupMember() {
        return searchedGroupMember;
    }

}
