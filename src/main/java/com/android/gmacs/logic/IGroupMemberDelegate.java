package com.android.gmacs.logic;

import com.common.gmacs.parse.contact.GroupMember;

/**
 * Looks up a member of the group a text belongs to, to show its name (for @ mentions and group
 * notices); null when not known.
 */
public interface IGroupMemberDelegate {
    GroupMember getGroupMember(String userId, int userSource);
}
