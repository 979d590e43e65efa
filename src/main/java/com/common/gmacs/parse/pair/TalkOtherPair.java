/*
 * Immutable description of a conversation partner: id, source and optional shop parameters, which
 * may be null when the conversation is not with a shop.
 */
package com.common.gmacs.parse.pair;

import com.common.gmacs.parse.contact.ShopParams;

/**
 * 会话对方（可带店铺参数）。
 */
public class TalkOtherPair {

    private final String otherId;
    private final int otherSource;
    private final ShopParams shopParams;

    public TalkOtherPair(String otherId, int otherSource, ShopParams shopParams) {
        this.otherId = otherId;
        this.otherSource = otherSource;
        this.shopParams = shopParams;
    }

    public String getOtherId() {
        return otherId;
    }

    public int getOtherSource() {
        return otherSource;
    }

    public ShopParams getShopParams() {
        return shopParams;
    }
}
