/*
 * Holds shared constants and static helpers for conversation rows: the avatar and name limits, two
 * arrays of talk type values, the factory that wraps each talk in a TalkExtend, and builders that
 * derive a group's fallback name and avatar list from its members. TalkExtend calls the name
 * builder when a group's own name is empty and the avatar builder for every group talk.
 */
package com.android.gmacs.conversation.business;

import android.text.TextUtils;

import com.android.gmacs.utils.ImageUtil;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.logic.talk.vm.ITalkExtendStrategy;

import java.util.ArrayList;
import java.util.List;

public class TalkStrategy {

    public final static int AVATAR_LIMIT = 4;
    public final static int NAME_LIMIT = 12;
    public static int[] systemTalkTypes = new int[]{
            Gmacs.TalkType.TALKTYPE_SYSTEM.getValue(),
            Gmacs.TalkType.TALKTYPE_NORMAL.getValue(),
            Gmacs.TalkType.TALKTYPE_OFFICIAL.getValue(),
            Gmacs.TalkType.TALKTYPE_POSTINGS.getValue(),
            Gmacs.TalkType.TALKTYPE_GROUP.getValue(),
    };

    public static int[] userRequestTalkTypes = new int[]{
            Gmacs.TalkType.TALKTYPE_USER_REQUEST.getValue()
    };

    /**
     * Each talk gets a fresh TalkExtend bound to the client id; the talk itself is not read here.
     */
    public static ITalkExtendStrategy talkExtendStrategy = new ITalkExtendStrategy() {
        @Override
        public TalkExtend extendTalkModel(int clientId, Talk talk) {
            return new TalkExtend(clientId);
        }
    };

    /**
     * The first member is always taken, even if invited or nameless. After that, invited members
     * are skipped, and each other member counts toward the limit even when its name is empty and
     * nothing is appended. Example: members A, B (invited) and C with a limit of 12 give "A、C". A
     * null group or an empty member list gives an empty string.
     */
    public static String composeGroupNameWithGroupMember(Group group, int limit) {
        String combineName = "";
        if (group != null) {
            List<GroupMember> groupMembers = group.getMembers();
            if (groupMembers != null && !groupMembers.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append(group.getMembers().get(0).getNameToShow());
                int nameCount = 1;
                for (int i = 1; i < group.getMembers().size() && nameCount < limit; ++i) {
                    if (group.getMembers().get(i).getAuthority() != GroupMember.AUTHORITY_INVITED) {
                        String memberName = group.getMembers().get(i).getNameToShow();
                        if (!TextUtils.isEmpty(memberName)) {
                            builder.append("、");
                            builder.append(memberName);
                        }
                        ++nameCount;
                    }
                }
                combineName = builder.toString();
            }

        }
        return combineName;
    }

    //获取前limit个成员的头像信息
    public static String[] composeGroupAvatarWithGroupMember(Group group, int limit, int avatarSize) {
        // Unlike the name builder, invited members are skipped starting from index 0, and each
        // kept avatar is resized to avatarSize in both dimensions. Returns null when no member
        // qualifies.
        String[] userAvatar = null;
        if (group != null) {
            ArrayList<GroupMember> groupMembers = group.getMembers();
            if (groupMembers != null && !groupMembers.isEmpty()) {
                ArrayList<String> avatarList = new ArrayList<>(limit);
                int avatarCount = 0;
                for (int i = 0; i < groupMembers.size() && avatarCount < limit; ++i) {
                    if (group.getMembers().get(i).getAuthority() != GroupMember.AUTHORITY_INVITED) {
                        String memberAvatar = groupMembers.get(i).getAvatar();
                        memberAvatar = ImageUtil.makeUpUrl(memberAvatar, avatarSize, avatarSize);
                        avatarList.add(memberAvatar);
                        ++avatarCount;
                    }
                }
                if (!avatarList.isEmpty()) {   //转化数组
                    int size = avatarList.size();
                    userAvatar = new String[size];
                    for (int i = 0; i < size; ++i) {
                        userAvatar[i] = avatarList.get(i);
                    }
                }
            }
        }
        return userAvatar;
    }

}
