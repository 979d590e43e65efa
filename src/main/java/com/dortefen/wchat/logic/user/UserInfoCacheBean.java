/*
 * Caches one user's info for a set of subscribers and passes contact-change events on to them. The
 * first addSubscriber registers this object with the client's ContactsManager as a change
 * callback, and the last removeSubscriber unregisters it, so callbacks arrive only while someone
 * is listening. A new subscriber gets the cached value at once. When nothing is cached, a local
 * lookup and then a shop network lookup fill the cache through updateUserInfo, which pushes the
 * result to every subscriber.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class UserInfoCacheBean implements ContactsManager.UserInfoChangeCb {
    /**
     * Guarded by its own monitor in add, remove and dispatch.
     */
    private final Set<IUserInfoSubscriber> subscribers = new HashSet<>();
    // 缓存的用户信息
    UserInfo userInfo;
    // 唯一标识
    String targetId;
    // 来源
    int source;
    // 店铺参数
    ShopParams shopParams;
    WChatClient client;

    UserInfoCacheBean(WChatClient client, String targetId, int source) {
        this.targetId = targetId;
        this.source = source;
        this.client = client;
    }

    UserInfoCacheBean(String targetId, int source, ShopParams shopParams) {
        this(targetId, source);
        this.shopParams = shopParams;
    }


    UserInfoCacheBean(String targetId, int source) {
        this.targetId = targetId;
        this.source = source;
        // Falls back to WChatClient.at(0) when no client is passed in.
        this.client = WChatClient.at(0);
    }

    UserInfoCacheBean(WChatClient client, String targetId, int source, ShopParams shopParams) {
        this(client, targetId, source);
        this.shopParams = shopParams;
    }

    boolean hasNoSubscribers() {
        return subscribers.isEmpty();
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        this.userInfo = userInfo;
        // 分发事件
        synchronized (subscribers) {
            // Iterates over a copy so that a subscriber which adds or removes itself from inside
            // the callback cannot change the set mid-loop and throw
            // ConcurrentModificationException. The monitor is reentrant, so such a call on this
            // thread is allowed in.
            for (IUserInfoSubscriber subscriber : new ArrayList<>(subscribers)) {
                subscriber.onUserInfoChanged(this.userInfo);
            }
        }
    }

    public void updateUserInfo(UserInfo userInfo) {
        onUserInfoChanged(userInfo);
    }

    void addSubscriber(IUserInfoSubscriber subscriber) {
        if (subscriber == null || client == null) {
            return;
        }

        synchronized (subscribers) {
            // 第一个订阅者加入时注册变更监听
            if (hasNoSubscribers()) {
                client.getContactsManager().registerUserInfoChange(targetId, source, this);
            }
            subscribers.add(subscriber);
        }
        // Reads the field once so the null check and the delivery see the same value, even if a
        // change event replaces it in the meantime.
        UserInfo cachedUserInfo = userInfo;
        if (cachedUserInfo != null) {
            subscriber.onUserInfoChanged(cachedUserInfo);
        } else {
            HashSet<Pair> pairs = new HashSet<>(1);
            pairs.add(new Pair(targetId, source));
            client.getContactsManager().getLocalUserInfoBatchAsync(pairs, new ContactsManager.UserInfoBatchCb() {
                @Override
                public void onGetUserInfoBatch(int code, String desc, List<UserInfo> cacheUserInfos) {
                    // Only the first entry is used because the query holds this single pair. A
                    // failed or empty local result falls through to the shop lookup, which also
                    // carries shopParams.
                    if (code == 0 && cacheUserInfos != null && !cacheUserInfos.isEmpty()) {
                        updateUserInfo(cacheUserInfos.get(0));
                    } else {
                        TalkOtherPair usParams = new TalkOtherPair(targetId, source, shopParams);
                        client.getContactsManager().getShopUserInfoAsync(usParams, new ContactsManager.GetUserInfoCb() {

                            @Override
                            public void done(int code, String desc, UserInfo userInfo) {
                                // A failed network lookup leaves the cache empty, and subscribers
                                // are not notified.
                                if (code == 0) {
                                    updateUserInfo(userInfo);
                                }
                            }
                        });
                    }
                }
            });

        }
    }


    void removeSubscriber(IUserInfoSubscriber subscriber) {
        if (subscriber == null || client == null) {
            return;
        }
        synchronized (subscribers) {
            subscribers.remove(subscriber);
            // 最后一个订阅者移除后取消变更监听
            if (hasNoSubscribers()) {
                client.getContactsManager().unRegisterUserInfoChange(targetId, source, this);
            }
        }
    }

}
