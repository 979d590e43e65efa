/*
 * Search result for a group. Its single avatar comes from the group, while the composed avatar
 * array is built lazily from the cached group and dropped whenever a member changes, after which
 * the observer is notified.
 */
package com.android.gmacs.search.model;

import android.text.TextUtils;

import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.HashSet;
import java.util.List;

public class SearchedGroup extends SearchBean{
    private Group group;

    public SearchedGroup(Group group, String title, String detail) {
        this.group = group;
        avatarUrl = group.avatar;
        this.title = title;
        this.detail = detail;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String[] getAvatarUrls() {
        // Stays null until the group is in the cache, so each call repeats the lookup until it
        // succeeds.
        if (avatarUrls == null) {
            Group cachedGroup = UserInfoCacheLogic.getInstance().getGroup(group.getId(), group.getSource());
            if (cachedGroup != null) {
                avatarUrls = TalkStrategy.composeGroupAvatarWithGroupMember(cachedGroup, 4, NetworkImageView.IMG_RESIZE);
            }
        }
        return avatarUrls;
    }

    @Override
    public void onGroupMemberInfoChanged(GroupMember input) {
        // Clearing forces getAvatarUrls to rebuild from the updated cache on its next call.
        avatarUrls = null;
        if (observer != null) {
            observer.onSearchBeanChanged(this);
        }
    }


    @Override
    public HashSet<Pair> collectGroupMemberToFetch() {
        // Members are fetched only when the group has no avatar of its own; at most the first four
        // are requested, matching the four passed to the avatar composer, and null means nothing
        // to fetch.
        if (TextUtils.isEmpty(group.avatar)) {
            List<GroupMember> members = group.getMembers();
            if (members != null) {
                HashSet<Pair> ids = new HashSet<>(4);
                final int limit = 4;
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

    public Group getGroup() {
        return group;
    }

}
