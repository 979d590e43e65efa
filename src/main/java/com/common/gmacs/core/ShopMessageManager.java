/*
 * Builds a MessageManager bound to one ShopParams value by taking over the shared state of the
 * client's main manager and overriding shopParams() to report that value.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.contact.ShopParams;

/**
 * 店铺会话的消息管理：每次 getMessageManager(shopParams) 新建，与客户端的 MessageManager
 * 共用缓存、发送中消息与监听者，只是请求与新消息都带上店铺参数。
 */
class ShopMessageManager extends MessageManager {

    private final ShopParams shopParams;

    ShopMessageManager(WChatClient client, ShopParams shopParams) {
        this.shopParams = shopParams;
        // Each field gets the very object held by client.messageManager, so store, in-flight
        // sends, executor and listener collections are shared, not copied; that manager must
        // already exist when this runs.
        MessageManager base = client.messageManager;
        this.client = client;
        this.store = base.store;
        this.sendingMessageMap = base.sendingMessageMap;
        this.stoppedUuids = base.stoppedUuids;
        this.compressedUuids = base.compressedUuids;
        this.sendExecutor = base.sendExecutor;
        this.receiveListeners = base.receiveListeners;
        this.sendListeners = base.sendListeners;
        this.insertListeners = base.insertListeners;
        this.deleteListeners = base.deleteListeners;
    }

    @Override
    ShopParams shopParams() {
        return shopParams;
    }
}
