/*
 * Declares profile lookups for single users and batches in three freshness modes: cache first,
 * cache only and server only. It also covers change subscriptions, friend and public-account
 * lists, and exchanging contact details on cards. Batch methods take a HashSet of Pair, so pairs
 * that Pair's equality treats as the same are collapsed before lookup. In the card flow, one side
 * provides or requests details in a conversation, and a checkCode from the card later lets the
 * other side view them.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;

import java.util.HashSet;

/**
 * 用户与群的资料、通讯录、资料变化订阅与名片联系方式。回调在后台线程。
 */
public interface IContactsManager {

    /**
     * 取资料：本地缓存有则直接返回，否则从服务端取。
     */
    void getUserInfoAsync(String userId, int userSource, ContactsManager.GetUserInfoCb callback);

    /**
     * 总是从服务端取最新资料。
     */
    void getLatestUserInfoAsync(String userId, int userSource, ContactsManager.GetUserInfoCb callback);

    /**
     * 店铺会话中对方的资料（带店铺参数）。
     */
    void getShopUserInfoAsync(TalkOtherPair talkOtherPair, ContactsManager.GetUserInfoCb callback);

    /**
     * 批量取资料：缓存里有的直接用，其余从服务端取。
     */
    void getUserInfoBatchAsync(HashSet<Pair> pairs, ContactsManager.UserInfoBatchCb callback);

    /**
     * 只查本地缓存，返回找到的那些。
     */
    void getLocalUserInfoBatchAsync(HashSet<Pair> pairs, ContactsManager.UserInfoBatchCb callback);

    /**
     * 从服务端批量取最新资料，变化会通知订阅者。
     */
    void getLatestUserInfoBatchAsync(HashSet<Pair> pairs, ContactsManager.UserInfoBatchCb callback);

    /**
     * Subscribes to changes in one user's profile. Undo it with unRegisterUserInfoChange, passing
     * the same user, source and callback.
     */
    void registerUserInfoChange(String userId, int userSource, ContactsManager.UserInfoChangeCb callback);

    /**
     * Needs the same three arguments that were used when registering.
     */
    void unRegisterUserInfoChange(String userId, int userSource, ContactsManager.UserInfoChangeCb callback);

    /**
     * 通讯录（好友）列表。
     */
    void getContactsAsync(ContactsManager.UserInfoBatchCb callback);

    /**
     * Reads the user's own card contact details through the same CardContactInfoCb that
     * glanceCardContactInfo uses.
     */
    void getSelfCardContactInfo(String userId, int userSource, ContactsManager.CardContactInfoCb callback);

    /**
     * 保存自己的联系方式并发给会话对方一张名片。
     */
    void provideCardContactInfo(String tel, String weChat, boolean saveTel, boolean saveWeChat, TalkOtherPair talkOtherPair,
                                ClientManager.CallBack callBack);

    /**
     * 向会话对方索要联系方式。
     */
    void requestContactCardInfo(TalkOtherPair talkOtherPair, ClientManager.CallBack callBack);

    /**
     * 凭名片上的 checkCode 查看对方的联系方式。
     */
    void glanceCardContactInfo(String checkCode, TalkOtherPair talkOtherPair, ContactsManager.CardContactInfoCb callback);

    /**
     * 该来源下的公众号（品牌服务）列表。
     */
    void getPublicAccountsAsync(int source, ContactsManager.PublicAccountsCb callback);

    /**
     * 公众号的底部菜单配置。
     */
    void getPAFunctionConfigAsync(String userId, int userSource, ContactsManager.PAFunctionConfigCb callback);

    /**
     * 同意好友请求（请求方与请求消息）。
     */
    void acceptFriendRequestAsync(String reqId, int reqSource, String msgId, ClientManager.CallBack callBack);
}
