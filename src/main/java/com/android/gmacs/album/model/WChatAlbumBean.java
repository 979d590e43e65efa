/*
 * Holds one album row: an inclusive window [startIndex, endIndex] into a talk's message list,
 * which is shared with other beans, together with the period start time, a label and the talk's
 * UserInfo. The display name and avatars are computed on first use and kept in public cache
 * fields. clearCache drops the name and group-avatar caches so that the next get recomputes them,
 * but it keeps the single avatar. collectGroupMemberToFetch returns the group members needed to
 * build a name or avatars, and only for a bean that starts at index 0.
 */
package com.android.gmacs.album.model;

import android.text.TextUtils;

import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;

import java.util.List;

public class WChatAlbumBean {

    public UserInfo userInfo;
    public List<Message> messages;
    public long time;
    public int startIndex;
    public int endIndex;
    /**
     * Messages of the talk after this bean's endIndex; the presenter sets it only on the bean that
     * reaches its page limit.
     */
    public int restCount;
    public String label;
    public String cachedName;
    public String cachedAvatar;
    public String[] cachedAvatars;

    public WChatAlbumBean(UserInfo userInfo, List<Message> messages, int startIndex, int endIndex, long time, String label) {
        this.userInfo = userInfo;
        this.label = label;
        this.messages = messages;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.time = time;
    }

    public String getName() {
        if (cachedName == null) {
            // A group with no display name gets one composed from its members, passing 12 to
            // TalkStrategy.composeGroupNameWithGroupMember.
            if (userInfo instanceof Group) {
                String name = userInfo.getNameToShow();
                if (!TextUtils.isEmpty(name)) {
                    cachedName = name;
                } else {
                    cachedName = TalkStrategy.composeGroupNameWithGroupMember((Group) userInfo, 12);
                }
            } else if (userInfo != null) {
                cachedName = userInfo.getNameToShow();
            }
        }
        return cachedName;
    }

    public String getAvatar() {
        // An empty avatar leaves the cache null, so this check runs again on every call.
        if (cachedAvatar == null && userInfo != null && !TextUtils.isEmpty(userInfo.avatar)) {
            cachedAvatar = ImageUtil.makeUpUrl(userInfo.avatar, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE);
        }
        return cachedAvatar;
    }

    public String[] getAvatars() {
        if (cachedAvatars == null && userInfo instanceof Group) {
            cachedAvatars = TalkStrategy.composeGroupAvatarWithGroupMember((Group) userInfo, 4, NetworkImageView.IMG_RESIZE);
        }
        return cachedAvatars;
    }

    public void clearCache() {
        cachedName = null;
        cachedAvatars = null;
    }

    public List<GroupMember> collectGroupMemberToFetch() {
        // Only a bean starting at index 0, normally the first of a talk, asks for members, and
        // only for groups.
        if (startIndex != 0 || !(userInfo instanceof Group)) {
            return null;
        }
        int fetchCount = 0;
        if (TextUtils.isEmpty(userInfo.avatar)) {
            fetchCount = 4;
        }
        // A missing name overrides the avatar count, giving 12 members instead of 4. With both a
        // name and an avatar, fetchCount stays 0 and null is returned.
        if (TextUtils.isEmpty(userInfo.getNameToShow())) {
            fetchCount = 3 * 4;
        }
        List<GroupMember> members = ((Group) userInfo).getMembers();
        if (members != null && !members.isEmpty() && fetchCount > 0) {
            // Returns a subList view of the group's member list; for example, 5 members and
            // fetchCount 12 gives all 5.
            return members.subList(0, fetchCount >= members.size() ? members.size() : fetchCount);
        }
        return null;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
