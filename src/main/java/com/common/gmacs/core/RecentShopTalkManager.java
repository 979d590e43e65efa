/*
 * Shop-scoped view of the client's recent talks that reuses the base manager's map, active set,
 * listeners and loaded flag, and differs only by sending its ShopParams with requests and using
 * them in active-talk keys.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.contact.ShopParams;

/**
 * 店铺会话的最近会话管理：每次 getRecentTalkManager(shopParams) 新建，与客户端的
 * RecentTalkManager 共用会话列表与监听者，请求带上店铺参数。
 */
class RecentShopTalkManager extends RecentTalkManager {

    private final ShopParams shopParams;

    RecentShopTalkManager(WChatClient client, ShopParams shopParams) {
        this.shopParams = shopParams;
        // Superclass field initializers have already run, so these assignments replace their fresh
        // collections with the client's shared ones; sharing the loaded array makes a load by
        // either manager count for both.
        RecentTalkManager base = client.recentTalkManager;
        this.client = client;
        this.talks = base.talks;
        this.activeTalks = base.activeTalks;
        this.listeners = base.listeners;
        this.loaded = base.loaded;
    }

    @Override
    ShopParams shopParams() {
        return shopParams;
    }
}
