/*
 * Declares the shop customer-service operations. All four report through BangBangCallback, whose
 * data argument carries the server's reply text.
 */
package com.common.gmacs.core;

import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.ShopParams;

/**
 * 店铺客服（帮帮）业务。回调的 data 是服务端返回的 JSON 文本（含 code、msg、data）。
 */
public interface IBangBangManager {

    /**
     * 根据上一条消息取智能推荐话术。
     */
    void getAIWords(ShopParams shopParams, IMMessage preMessage, BangBangCallback callback);

    /**
     * 取店铺列表：type 为店铺类型（1 企业，3 个人），page 与 pageSize 分页。
     */
    void getShops(int type, int page, int pageSize, BangBangCallback callback);

    void smartCardRequestSession(ShopParams shopParams, String url, String postData, BangBangCallback callback);

    /**
     * 把会话转给人工客服。
     */
    void transferToKf(ShopParams shopParams, String userId, BangBangCallback callback);

    /**
     * This one-method callback is shared by all four operations, so a lambda can implement it.
     */
    interface BangBangCallback {
        void done(int code, String message, String data);
    }
}
