/*
 * Declares the recent-talk operations: listing, lookup, read acknowledgement, tracking which talk
 * is open, deletion, silence, pinning and drafts. Each talk is addressed by the other party's id
 * and source. Results arrive through callbacks or, for the active check, as a direct boolean.
 */
package com.common.gmacs.core;

/**
 * 最近会话：列表、未读、已读回执、删除、免打扰、置顶与草稿。回调在后台线程。
 */
public interface IRecentTalkManager {

    void registerTalkListChangeListener(RecentTalkManager.TalkChangeListener listener);

    void unRegisterTalkListChangeListener(RecentTalkManager.TalkChangeListener listener);

    /**
     * 取会话列表（按置顶、时间排序）；talkTypes 为 null 时取全部类型。
     */
    void getTalksAsync(int[] talkTypes, RecentTalkManager.GetTalksCb callback);

    void getTalkByIdAsync(String otherId, int otherSource, RecentTalkManager.GetTalkByIdCb callback);

    /**
     * 标记会话已读：未读清零，单聊对方会收到已读回执。
     */
    void ackTalkShow(String otherId, int otherSource);

    /**
     * 进入/离开聊天界面。
     */
    void activeTalk(String otherId, int otherSource);

    /**
     * Counterpart of activeTalk for when the chat screen closes; isTalkActive reports the state
     * these two calls set.
     */
    void deactiveTalk(String otherId, int otherSource);

    boolean isTalkActive(String otherId, int otherSource);

    void deleteTalkByIdAsync(String otherId, int otherSource, ClientManager.CallBack callBack);

    void setSilenceAsync(String otherId, int otherSource, boolean silent, ClientManager.CallBack callBack);

    void setTopAsync(String otherId, int otherSource, boolean top, ClientManager.CallBack callBack);

    void setDraftAsync(String otherId, int otherSource, int talkType, String draft, String extraData, ClientManager.CallBack callBack);
}
