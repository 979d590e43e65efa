/*
 * Collects member requests for several groups and hands the whole batch to a client's
 * UserInfoCacheLogic. When that client has no cache logic, onFillUpGroupMemberFromLocal is called
 * at once, so the caller still gets its callback. cancel only sets a volatile flag that processing
 * code can read through isCancelled.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.core.WChatClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 一批群成员资料请求：先用本地缓存填充（填完回调 onFillUpGroupMemberFromLocal），
 * 缺的再从服务端取，取到后通过 IGroupMemberSubscriber 通知。可随时取消。
 */
public abstract class GroupMemberBatchRequest {

    private final List<GroupMemberRequestBean> requests = new ArrayList<>();
    private volatile boolean cancelled;

    public void add(GroupMemberRequestBean request) {
        // Null requests are never stored, so getRequest returns null only for an index out of
        // range.
        if (request != null) {
            requests.add(request);
        }
    }

    public int size() {
        return requests.size();
    }

    public GroupMemberRequestBean getRequest(int index) {
        return index >= 0 && index < requests.size() ? requests.get(index) : null;
    }

    /**
     * 用第一个客户端开始请求。
     */
    public void start() {
        // Uses the client at index 0.
        start(WChatClient.at(0));
    }

    public void start(WChatClient client) {
        UserInfoCacheLogic logic = UserInfoCacheLogic.getUserInfoCacheLogic(client);
        if (logic == null) {
            onFillUpGroupMemberFromLocal();
            return;
        }
        logic.fillUpGroupMembers(this);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * 本地缓存已填充完毕（没有要取的也会回调一次）。
     */
    public abstract void onFillUpGroupMemberFromLocal();
}
