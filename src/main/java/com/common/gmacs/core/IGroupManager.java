/*
 * Declares the group operations that GroupManager implements. All of them are asynchronous and
 * report through ClientManager.CallBack, except the group list, which returns UserInfo entries
 * through UserInfoBatchCb.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.pair.Pair;

import java.util.List;

/**
 * 群：创建、群列表、邀请（需群主确认时群主确认）、接受邀请、退群与转让群主。
 * 成员变化由服务端在群里发群通知消息。
 */
public interface IGroupManager {

    /**
     * 创建群，回调的 message 为新群的 id（来源为 10001）。
     */
    void createGroupAsync(String name, List<Pair> members, ClientManager.CallBack callBack);

    /**
     * 自己所在的群。
     */
    void getGroupsAsync(ContactsManager.UserInfoBatchCb callback);

    /**
     * 邀请成员：群主邀请直接入群；其他成员邀请时群主会收到待确认的邀请通知。
     */
    void inviteMembersAsync(String groupId, int groupSource, List<Pair> members, String reason, ClientManager.CallBack callBack);

    /**
     * 群主确认邀请（inviteId、msgId 来自邀请通知消息）。
     */
    void masterConfirm(String groupId, int groupSource, String inviteId, long msgId, ClientManager.CallBack callBack);

    /**
     * 被邀请人接受邀请卡片上的邀请。
     */
    void acceptInviteAsync(String groupId, int groupSource, String inviteId, ClientManager.CallBack callBack);

    /**
     * Identifies the group only by its id and source.
     */
    void quitGroupAsync(String groupId, int groupSource, ClientManager.CallBack callBack);

    /**
     * The new owner is given as an id and source pair, which GroupManager sends as a Pair.
     */
    void transferGroupAuthority(String groupId, int groupSource, String newOwnerId, int newOwnerSource, ClientManager.CallBack callBack);

    /**
     * 扫群二维码入群。
     */
    void joinGroupByQrCodeAsync(String groupId, int groupSource, String qrCodeId, ClientManager.CallBack callBack);
}
