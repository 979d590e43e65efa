/*
 * GroupCacheBean calls this with the cached GroupMember whenever that member or its contact is
 * updated.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.parse.contact.GroupMember;

/**
 * 订阅群成员资料的变化。
 */
public interface IGroupMemberSubscriber {

    void onGroupMemberInfoChanged(GroupMember groupMember);
}
