/*
 * Request for some members of one group: the id and source pairs to fetch and the subscriber to
 * notify. One constructor takes only the group's id and source and leaves group null. The other
 * takes a Group, copies its id and source and keeps the group; it needs a non-null group because
 * it calls group.getId.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.pair.Pair;

import java.util.HashSet;

/**
 * 一个订阅者要的某个群里若干成员的资料。
 */
public class GroupMemberRequestBean {

    public final String groupId;
    public final int groupSource;
    /**
     * 已知的群资料，可能为 null。
     */
    public final Group group;
    /**
     * The same set object the caller passed in; it is not copied.
     */
    public final HashSet<Pair> membersToFetch;
    public final IGroupMemberSubscriber subscriber;

    public GroupMemberRequestBean(String groupId, int groupSource, HashSet<Pair> membersToFetch, IGroupMemberSubscriber subscriber) {
        this.groupId = groupId;
        this.groupSource = groupSource;
        this.group = null;
        this.membersToFetch = membersToFetch;
        this.subscriber = subscriber;
    }

    public GroupMemberRequestBean(Group group, HashSet<Pair> membersToFetch, IGroupMemberSubscriber subscriber) {
        this.groupId = group.getId();
        this.groupSource = group.getSource();
        this.group = group;
        this.membersToFetch = membersToFetch;
        this.subscriber = subscriber;
    }
}
