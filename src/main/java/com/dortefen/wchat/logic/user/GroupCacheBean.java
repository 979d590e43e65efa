/*
 * Extends the per-user cache to one group. Group profile updates go through onUserInfoChanged,
 * which refreshes the members map and notifies each member's subscribers before passing the
 * profile to the base class. Member subscriptions are counted by a subscriber set per key: the
 * first subscriber registers memberChangeCb with the contacts manager, and removing the last one
 * unregisters it. Both maps use Gmacs.getUniqueKey(id, source) as the key.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个群的缓存：群资料（订阅者同 UserInfoCacheBean）加上被订阅的成员。
 * 有订阅者的成员会订阅其用户资料的变化，变化时更新成员并通知该成员的订阅者。
 */
class GroupCacheBean extends UserInfoCacheBean {

    /**
     * Members known so far, keyed like memberSubscribers. Entries come from group updates or are
     * placeholders made on subscription, and nothing here removes them.
     */
    private final Map<String, GroupMember> members = new ConcurrentHashMap<>();
    /**
     * Concurrent sets, so subscribers can be added or removed while notifyMember iterates.
     */
    private final Map<String, Set<IGroupMemberSubscriber>> memberSubscribers = new ConcurrentHashMap<>();

    /**
     * One shared callback, registered for each subscribed member key. It ignores profiles that are
     * not a Contact and members that are not in the map.
     */
    private final ContactsManager.UserInfoChangeCb memberChangeCb = new ContactsManager.UserInfoChangeCb() {
        @Override
        public void onUserInfoChanged(UserInfo userInfo) {
            if (!(userInfo instanceof Contact)) {
                return;
            }
            String key = Gmacs.getUniqueKey(userInfo.getId(), userInfo.getSource());
            GroupMember member = members.get(key);
            if (member == null) {
                return;
            }
            // Updates the cached member object in place, so anyone holding that object sees the
            // new contact.
            member.setContact((Contact) userInfo);
            notifyMember(key, member);
        }
    };

    GroupCacheBean(WChatClient client, String groupId, int groupSource) {
        super(client, groupId, groupSource);
    }

    Group getGroup() {
        // Returns null when userInfo is null or not a Group.
        return userInfo instanceof Group ? (Group) userInfo : null;
    }

    /**
     * 新的群资料到来时，成员换成新资料里的成员（已有的联系人资料保留），并通知这些成员的订阅者。
     */
    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        if (userInfo instanceof Group) {
            // Each member from the new group replaces the cached one. If the new member has no
            // contact but the old one had, the old contact is copied over so an already fetched
            // profile is not lost. Members missing from the new group stay in the map.
            for (GroupMember member : ((Group) userInfo).getMembers()) {
                String key = Gmacs.getUniqueKey(member.getId(), member.getSource());
                GroupMember old = members.get(key);
                if (member.getContact() == null && old != null && old.getContact() != null) {
                    member.setContact(old.getContact());
                }
                members.put(key, member);
                // Every member in the new group is announced to its subscribers, whether or not
                // that member changed.
                notifyMember(key, member);
            }
        }
        // Profiles that are not a Group skip the member handling and reach the base class
        // unchanged.
        super.onUserInfoChanged(userInfo);
    }

    GroupMember getMember(String memberId, int memberSource) {
        // Looks in the cache first, then in the cached Group's member list; either lookup may give
        // null.
        GroupMember member = members.get(Gmacs.getUniqueKey(memberId, memberSource));
        if (member == null) {
            Group group = getGroup();
            if (group != null) {
                member = group.getMember(memberId, memberSource);
            }
        }
        return member;
    }

    /**
     * 订阅一个成员；返回该成员的资料是否已在缓存中。
     */
    boolean addSubscriber(String memberId, int memberSource, IGroupMemberSubscriber subscriber) {
        String key = Gmacs.getUniqueKey(memberId, memberSource);
        // A missing member gets a placeholder with no contact. It is stored so that the contact
        // callback has an entry to update later.
        GroupMember member = getMember(memberId, memberSource);
        if (member == null) {
            member = new GroupMember(memberId, memberSource);
        }
        members.put(key, member);
        Set<IGroupMemberSubscriber> set = memberSubscribers.get(key);
        // Only the first subscriber for a key creates the set and registers the callback; later
        // subscribers just join the set.
        if (set == null) {
            set = ConcurrentHashMap.newKeySet();
            memberSubscribers.put(key, set);
            if (client != null) {
                client.getContactsManager().registerUserInfoChange(memberId, memberSource, memberChangeCb);
            }
        }
        set.add(subscriber);
        // False when the member is only a placeholder or has no contact yet.
        return member.getContact() != null;
    }

    void removeSubscribers(HashSet<Pair> pairs, IGroupMemberSubscriber subscriber) {
        for (Pair pair : pairs) {
            // Pairs with no subscriber set are skipped.
            String key = Gmacs.getUniqueKey(pair.userId, pair.userSource);
            Set<IGroupMemberSubscriber> set = memberSubscribers.get(key);
            if (set == null) {
                continue;
            }
            set.remove(subscriber);
            // Removing the last subscriber drops the key and unregisters the callback, matching
            // the registration in addSubscriber; the member entry stays in members.
            if (set.isEmpty()) {
                memberSubscribers.remove(key);
                if (client != null) {
                    client.getContactsManager().unRegisterUserInfoChange(pair.userId, pair.userSource, memberChangeCb);
                }
            }
        }
    }

    @Override
    boolean hasNoSubscribers() {
        // Counts as unused only when neither group subscribers nor member subscribers remain.
        return super.hasNoSubscribers() && memberSubscribers.isEmpty();
    }

    private void notifyMember(String key, GroupMember member) {
        Set<IGroupMemberSubscriber> set = memberSubscribers.get(key);
        if (set != null) {
            for (IGroupMemberSubscriber subscriber : set) {
                subscriber.onGroupMemberInfoChanged(member);
            }
        }
    }
}
