/*
 * Keeps, for each chat client, a map of user and group info beans keyed by the client hash plus
 * the id and source pair, and attaches subscribers to those beans. One instance per client is
 * stored in VMProvider. getInstance and getUserInfoCacheLogic look it up by the same name, so they
 * share one instance for the same client. Single-user subscriptions create or reuse a bean and
 * drop it when its last subscriber leaves. Group member requests subscribe each member on a
 * GroupCacheBean, then fill missing members from the local store and then from the network, while
 * pendingFetches stops overlapping network fetches. Logout, user change and destroy empty the
 * caches.
 */
package com.dortefen.wchat.logic.user;

import android.text.TextUtils;

import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.logic.BaseVM;
import com.dortefen.wchat.logic.VMProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserInfoCacheLogic extends BaseVM {
    private static volatile UserInfoCacheLogic instance;
    /**
     * Group keys hold GroupCacheBean instances, which the group paths check with instanceof before
     * use.
     */
    private final Map<String, UserInfoCacheBean> cacheBeans = new ConcurrentHashMap<>();
    //  正在网络拉取的member，多个请求的member有可能重合，拉取前先去除正在拉取成员
    private final HashSet<Pair> pendingFetches = new HashSet<>();
    private static final String CACHE_KEY_SUFFIX = "UserInfoCacheLogic";
    /**
     * Null until initWChatClient runs. The subscribe and fill methods check it, and buildCacheKey
     * falls back to WChatClient.at(0).
     */
    private WChatClient client;

    protected UserInfoCacheLogic(String vmName) {
        super(vmName);
    }

    protected UserInfoCacheLogic(WChatClient client, String vmName) {
        super(client, vmName);
    }

    public void initWChatClient(WChatClient client) {
        this.client = client;
    }

    /**
     * Returns null when WChatClient.at(0) is null. Otherwise lookup and creation run under the
     * class lock, so two callers cannot register two instances under one name.
     */
    public static UserInfoCacheLogic getInstance() {
        WChatClient wChatClient = WChatClient.at(0);
        if (wChatClient == null) {
            return null;
        }
        // Example: a client whose hashCode is 42 gives the name "42UserInfoCacheLogic".
        final String vmName = wChatClient.hashCode() + CACHE_KEY_SUFFIX;
        synchronized (UserInfoCacheLogic.class) {
            instance = (UserInfoCacheLogic) VMProvider.get(vmName);
            if (instance == null) {
                instance = new UserInfoCacheLogic(vmName);
                VMProvider.put(vmName, instance);
                instance.initWChatClient(wChatClient);
            }
            return instance;
        }
    }


    /**
     * Same lookup as getInstance but for any client, built with the constructor that also hands
     * the client to BaseVM. A null client yields null.
     */
    public static UserInfoCacheLogic getUserInfoCacheLogic(WChatClient client) {
        if (client == null) {
            return null;
        }
        final String vmName = client.hashCode() + CACHE_KEY_SUFFIX;
        synchronized (UserInfoCacheLogic.class) {
            instance = (UserInfoCacheLogic) VMProvider.get(vmName);
            if (instance == null) {
                instance = new UserInfoCacheLogic(client, vmName);
                VMProvider.put(vmName, instance);
                instance.initWChatClient(client);
            }
            return instance;
        }
    }


    /**
     * Entry point for batched group member requests. Each request's members are subscribed, and
     * those already cached are skipped. The rest are looked up locally and applied to the matching
     * GroupCacheBean members, then leftovers go to the network. A batch that is not cancelled gets
     * onFillUpGroupMemberFromLocal once.
     */
    void fillUpGroupMembers(final GroupMemberBatchRequest batchRequest) {
        if (batchRequest == null || batchRequest.isCancelled()) {
            return;
        }
        // An empty batch still reports local completion, so the caller gets its callback.
        if (batchRequest.size() <= 0) {
            batchRequest.onFillUpGroupMemberFromLocal();
            return;
        }

        //  收集所有请求中需要拉取的member
        HashSet<Pair> memberToFetch = new HashSet<>();
        for (int i = 0; i < batchRequest.size(); i++) {
            collectMembersToFetch(memberToFetch, batchRequest.getRequest(i));
        }

        // Also reached when every requested member was already cached in its group bean.
        if (memberToFetch.isEmpty() || client == null) {
            batchRequest.onFillUpGroupMemberFromLocal();
            return;
        }

        //  先批量查询本地，再查询网络
        client.getContactsManager().getLocalUserInfoBatchAsync(memberToFetch, new ContactsManager.UserInfoBatchCb() {
            @Override
            public void onGetUserInfoBatch(int code, String desc, List<UserInfo> cacheUserInfos) {
                // Cancellation can happen while the local query runs. A cancelled batch then gets
                // no callback and no network fetch.
                if (batchRequest.isCancelled()) {
                    return;
                }

                if (code == 0 && cacheUserInfos != null && !cacheUserInfos.isEmpty()) {
                    //  本地找到更新到group member上
                    for (int i = 0; i < batchRequest.size(); i++) {
                        GroupMemberRequestBean request = batchRequest.getRequest(i);
                        if (request == null) {
                            continue;
                        }

                        // Results are applied to every request's group bean, so a user shared by
                        // two groups is filled in both. A user missing from a group gets null from
                        // getMember and is skipped.
                        final String groupCacheKey = buildCacheKey(request.groupSource, request.groupId);
                        final UserInfoCacheBean cacheBean = cacheBeans.get(groupCacheKey);
                        if (cacheBean instanceof GroupCacheBean) {
                            GroupCacheBean groupCacheBean = (GroupCacheBean) cacheBean;
                            for (UserInfo userInfo : cacheUserInfos) {
                                GroupMember groupMember = groupCacheBean.getMember(userInfo.getId(), userInfo.getSource());
                                if (groupMember == null || !(userInfo instanceof Contact)) {
                                    continue;
                                }
                                groupMember.setContact((Contact) userInfo);
                            }
                        }
                    }

                    //  从待拉取列表中删除本地已找到的用户
                    for (UserInfo userInfo : cacheUserInfos) {
                        memberToFetch.remove(new Pair(userInfo.getId(), userInfo.getSource()));
                    }
                }
                // Local completion fires here whether or not the local query succeeded, and before
                // any network work starts.
                batchRequest.onFillUpGroupMemberFromLocal();
                if (memberToFetch.isEmpty() || batchRequest.isCancelled()) {
                    return;
                }

                //  更新待拉取成员
                synchronized (pendingFetches) {
                    // Example: request A is fetching {u1, u2} when request B needs {u2, u3}.
                    // removeAll leaves {u3}, pendingFetches becomes {u1, u2, u3}, and B fetches
                    // only u3. The removal and the claim happen under one lock, so two batches
                    // cannot both claim a pair.
                    memberToFetch.removeAll(pendingFetches);
                    pendingFetches.addAll(memberToFetch);
                }
                // Every remaining member is already being fetched by another batch.
                if (memberToFetch.isEmpty()) {
                    return;
                }
                client.getContactsManager().getLatestUserInfoBatchAsync(memberToFetch, new ContactsManager.UserInfoBatchCb() {
                    @Override
                    public void onGetUserInfoBatch(int code, String desc, List<UserInfo> networkUserInfos) {
                        // Runs on success and on failure, releasing the claimed pairs so later
                        // requests can fetch them again.
                        synchronized (pendingFetches) {
                            pendingFetches.removeAll(memberToFetch);
                        }
                    }
                });
            }
        });
    }


    private void collectMembersToFetch(HashSet<Pair> memberToFetch, GroupMemberRequestBean request) {
        if (request == null) {
            return;
        }
        if (request.subscriber == null) {  // 没有subscriber可以忽略
            return;
        }
        if (request.membersToFetch == null || request.membersToFetch.isEmpty()) {
            return;
        }

        IGroupMemberSubscriber subscriber = request.subscriber;
        // Copied so that removing cached pairs leaves the request's own set untouched.
        final HashSet<Pair> members = new HashSet<Pair>(request.membersToFetch);

        final String groupCacheKey = buildCacheKey(request.groupSource, request.groupId);
        GroupCacheBean groupCacheBean;
        HashSet<Pair> cached = null;

        //  检查存不存在这个Group缓存，没有就创建，并将Group缓存到内存
        synchronized (this) {
            final UserInfoCacheBean cacheBean = cacheBeans.get(groupCacheKey);
            groupCacheBean = cacheBean instanceof GroupCacheBean ? (GroupCacheBean) cacheBean : null;
            if (groupCacheBean == null) {
                groupCacheBean = new GroupCacheBean(client, request.groupId, request.groupSource);
                // A new bean is seeded with the group object carried by the request.
                groupCacheBean.updateUserInfo(request.group);
                cacheBeans.put(groupCacheKey, groupCacheBean);
            }

            //  为member添加订阅
            for (Pair pair : members) {
                boolean existInCache = groupCacheBean.addSubscriber(pair.userId, pair.userSource, subscriber);
                if (existInCache) {  //  已缓存直接订阅即可，无需查询
                    if (cached == null) {
                        cached = new HashSet<>();
                    }
                    cached.add(pair);
                }
            }
        }

        if (cached != null) {
            members.removeAll(cached);
        }
        // Only members with no cached entry reach the shared fetch set. A member asked for by
        // several requests appears there once because it is a set.
        memberToFetch.addAll(members);
    }

    public void addUserInfoSubscriber(String targetId, int source, IUserInfoSubscriber subscriber) {
        // Delegates with null shopParams.
        addShopUserInfoSubscriber(targetId, source, null, subscriber);

    }

    public void addShopUserInfoSubscriber(String targetId, int source, ShopParams shopParams, IUserInfoSubscriber subscriber) {
        if (client == null || subscriber == null) {
            return;
        }
        synchronized (this) {
            String cacheKey = buildCacheKey(source, targetId);
            UserInfoCacheBean cacheBean = cacheBeans.get(cacheKey);
            if (cacheBean == null) {
                // Example: source 10001 creates a GroupCacheBean, and source 2 creates a plain
                // UserInfoCacheBean carrying shopParams. shopParams only count when the bean is
                // created; later subscribers to the same key reuse the existing bean and its
                // params.
                if (source >= 10000) {  // 群组
                    cacheBean = new GroupCacheBean(client, targetId, source);
                } else {
                    cacheBean = new UserInfoCacheBean(client, targetId, source, shopParams);
                }
                cacheBeans.put(cacheKey, cacheBean);
            }
            // Runs under the lock, so removeUserInfoSubscriber cannot drop the bean between the
            // lookup and the subscribe.
            cacheBean.addSubscriber(subscriber);
        }
    }


    public void removeUserInfoSubscriber(String targetId, int source, IUserInfoSubscriber subscriber) {
        if (client == null || subscriber == null) {
            return;
        }
        String cacheKey = buildCacheKey(source, targetId);
        synchronized (this) {
            final UserInfoCacheBean cacheBean = cacheBeans.get(cacheKey);
            if (cacheBean != null) {
                cacheBean.removeSubscriber(subscriber);
                // Dropping the empty bean means the next subscriber creates a fresh one, which
                // registers for changes again and reloads its info.
                if (cacheBean.hasNoSubscribers()) {
                    cacheBeans.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Fills contacts directly on the given members, without the bean cache or pendingFetches.
     * onFillUpGroupMemberFromLocal runs once on every path. onFillUpGroupMemberFromNetwork runs
     * only after a network query that succeeds with results.
     */
    public void fillUpGroupMember(final List<GroupMember> memberList, final FillUpGroupMemberCallback callback) {
        if (memberList == null || memberList.isEmpty()) {
            if (callback != null) {
                callback.onFillUpGroupMemberFromLocal();
            }
            return;
        }
        //  收集所有缺少联系人信息的群成员
        final HashSet<Pair> members = new HashSet<>();

        for (GroupMember member : memberList) {
            // Members that already have a contact are left alone. Each missing one is matched
            // later by both id and source.
            if (member.getContact() == null) {
                members.add(new Pair(member.getId(), member.getSource()));
            }
        }

        if (members.isEmpty()) {
            if (callback != null) {
                callback.onFillUpGroupMemberFromLocal();
            }
            return;
        }

        if (client == null) {
            if (callback != null) {
                callback.onFillUpGroupMemberFromLocal();
            }
            return;
        }

        client.getContactsManager().getLocalUserInfoBatchAsync(members, new ContactsManager.UserInfoBatchCb() {
            @Override
            public void onGetUserInfoBatch(int code, String desc, List<UserInfo> cacheUserInfos) {
                HashSet<Pair> networkFetchUsers = null;
                // A failed or empty local answer sends every missing member to the network.
                if (code != 0 || cacheUserInfos == null || cacheUserInfos.isEmpty()) {
                    networkFetchUsers = members;
                } else {
                    for (GroupMember groupMember : memberList) {
                        if (groupMember.getContact() != null) {
                            continue;
                        }
                        for (UserInfo userInfo : cacheUserInfos) {
                            // Each contactless member is checked against every result. A member
                            // found locally gets its contact here and stays out of the network
                            // set.
                            if (TextUtils.equals(groupMember.getId(), userInfo.getId())
                                    && groupMember.getSource() == userInfo.getSource()) {
                                groupMember.setContact((Contact) userInfo);
                                break;
                            }
                        }
                        if (groupMember.getContact() == null) {
                            if (networkFetchUsers == null) {
                                networkFetchUsers = new HashSet<>();
                            }
                            networkFetchUsers.add(new Pair(groupMember.getId(), groupMember.getSource()));
                        }
                    }
                }
                if (callback != null) {
                    callback.onFillUpGroupMemberFromLocal();
                }
                // Null here means every missing member was found locally.
                if (networkFetchUsers == null) {
                    return;
                }
                client.getContactsManager().getLatestUserInfoBatchAsync(networkFetchUsers, new ContactsManager.UserInfoBatchCb() {
                    @Override
                    public void onGetUserInfoBatch(int code, String desc, List<UserInfo> networkUserInfos) {
                        // A failed or empty network answer ends here without the network callback,
                        // and unmatched members keep no contact.
                        if (code != 0 || networkUserInfos == null || networkUserInfos.size() <= 0) {
                            return;
                        }
                        for (GroupMember groupMember : memberList) {
                            if (groupMember.getContact() != null) {
                                continue;
                            }
                            for (UserInfo userInfo : networkUserInfos) {
                                if (TextUtils.equals(groupMember.getId(), userInfo.getId())
                                        && groupMember.getSource() == userInfo.getSource()) {
                                    groupMember.setContact((Contact) userInfo);
                                    break;
                                }
                            }
                        }
                        // Fires once after all matches are applied, even if some members stayed
                        // unmatched.
                        if (callback != null) {
                            callback.onFillUpGroupMemberFromNetwork();
                        }
                    }
                });
            }
        });
    }


    @Override
    protected void onLoggedIn() {
    }

    /**
     * Logout, user change and destroy all clear the caches, so cached info does not outlive the
     * session that loaded it.
     */
    @Override
    protected void onLoggedOut() {
        clearCaches();
    }

    @Override
    protected void onUserChanged() {
        clearCaches();
    }

    @Override
    protected void destroy() {
        super.destroy();
        clearCaches();
    }

    /**
     * The bean map is concurrent and is cleared directly; the pending set needs its own lock.
     */
    private void clearCaches() {
        cacheBeans.clear();
        synchronized (pendingFetches) {
            pendingFetches.clear();
        }
    }

    /**
     * Reads the cache only and never triggers a fetch. Returns null when there is no bean for the
     * group or the bean is not a GroupCacheBean.
     */
    public GroupMember getGroupMember(String groupId, int groupSource, String memberId, int memberSource) {
        final String groupCacheKey = buildCacheKey(groupSource, groupId);
        final UserInfoCacheBean cacheBean = cacheBeans.get(groupCacheKey);
        if (cacheBean instanceof GroupCacheBean) {
            GroupCacheBean groupCacheBean = (GroupCacheBean) cacheBean;
            return groupCacheBean.getMember(memberId, memberSource);
        }
        return null;
    }

    public Group getGroup(String groupId, int groupSource) {
        final String groupCacheKey = buildCacheKey(groupSource, groupId);
        final UserInfoCacheBean cacheBean = cacheBeans.get(groupCacheKey);
        if (cacheBean instanceof GroupCacheBean) {
            GroupCacheBean groupCacheBean = (GroupCacheBean) cacheBean;
            return groupCacheBean.getGroup();
        }
        return null;
    }

    public Contact getContact(String contactId, int contactSource) {
        final String cacheBeanKey = buildCacheKey(contactSource, contactId);
        final UserInfoCacheBean userInfoCacheBean = cacheBeans.get(cacheBeanKey);
        if (userInfoCacheBean != null) {
            UserInfo userInfo = userInfoCacheBean.userInfo;
            // A bean whose info has not loaded yet, or whose info is not a Contact, yields null.
            if (userInfo instanceof Contact) {
                return (Contact) userInfo;
            }
        }
        return null;
    }

    public void removeGroupMemberSubscriber(String groupId, int groupSource, HashSet<Pair> members, IGroupMemberSubscriber subscriber) {
        if (subscriber == null || members == null || members.isEmpty()) {
            return;
        }
        final String cacheKey = buildCacheKey(groupSource, groupId);
        GroupCacheBean groupBean;
        synchronized (this) {
            UserInfoCacheBean cacheBean = cacheBeans.get(cacheKey);
            groupBean = cacheBean instanceof GroupCacheBean ? (GroupCacheBean) cacheBean : null;
            if (groupBean != null) {
                // The whole group bean is dropped once hasNoSubscribers reports it empty, so the
                // next member request rebuilds it.
                groupBean.removeSubscribers(members, subscriber);
                if (groupBean.hasNoSubscribers()) {
                    cacheBeans.remove(cacheKey);
                }
            }
        }
    }

    /**
     * Prefixing the client hash keeps keys from different clients apart. Example: client hash 123
     * and unique key K give "123-K". With no client set, the hash of WChatClient.at(0) is used
     * instead.
     */
    private String buildCacheKey(int source, String id) {
        if (client == null) {
            return WChatClient.at(0).hashCode() + "-" + Gmacs.getUniqueKey(id, source);
        }
        return client.hashCode() + "-" + Gmacs.getUniqueKey(id, source);
    }

    /**
     * fillUpGroupMember calls onFillUpGroupMemberFromLocal first, then
     * onFillUpGroupMemberFromNetwork only after a network fill that succeeds.
     */
    public interface FillUpGroupMemberCallback {
        void onFillUpGroupMemberFromLocal();

        void onFillUpGroupMemberFromNetwork();
    }
}
