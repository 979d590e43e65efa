package com.dortefen.android.wrtckit.api;

/**
 * WRTC 用户信息请求
 */

public interface UserInfoRequestProvider {

    /**
     * 请求用户信息
     * @param senderId 发送者 id
     * @param senderSource 发送者来源
     * @param shopId 门店 id
     * @param shopSource 门店来源
     * @param kfId 客服 id
     * @param kfSource 客服来源
     * @param getUserInfoCb 用户信息请求完成回调
     */
    void requestUserInfoAsync(String senderId, int senderSource, String shopId, int shopSource,
                              String kfId, int kfSource, GetUserInfoCb getUserInfoCb);

    /**
     * 用户信息请求完成回调
     */
    interface GetUserInfoCb {

        /**
         * 请求完成的回调
         * @param userInfo 用户信息
         */
        void onGetUserInfo(String userInfo);
    }

}
