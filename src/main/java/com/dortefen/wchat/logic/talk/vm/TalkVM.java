package com.dortefen.wchat.logic.talk.vm;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.logic.BaseVM;
import com.dortefen.wchat.logic.VMProvider;
import com.dortefen.wchat.logic.user.GroupMemberBatchRequest;
import com.dortefen.wchat.logic.user.GroupMemberRequestBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 最近会话列表的数据：按会话类型过滤、排序（置顶在前，其次时间新的在前），
 * 随 RecentTalkManager 的变化更新，变化与未读总数在主线程通知绑定的回调。
 * 每个客户端与会话类型组合一个实例，保存在 VMProvider 中。
 */
public class TalkVM extends BaseVM {

    private static final String TAG = "TalkVM";
    private static final String KEY_SUFFIX = "TalkVM";

    private final int[] talkTypes;
    private volatile ITalkExtendStrategy talkExtendStrategy;
    private final Map<String, TalkWrapper> wrappers = new ConcurrentHashMap<>();
    private final List<ITalk> otherTalks = new CopyOnWriteArrayList<>();
    private volatile List<ITalk> sortedTalks = Collections.emptyList();
    private final List<TalkInterface> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;

    private final RecentTalkManager.TalkChangeListener talkChangeListener = new RecentTalkManager.TalkChangeListener() {
        @Override
        public void onTalkListChanged(List<Talk> talks) {
            applyChanges(talks);
        }
    };

    private TalkVM(WChatClient client, int[] talkTypes, String key) {
        super(client, key);
        this.talkTypes = talkTypes == null ? null : talkTypes.clone();
    }

    /**
     * 取（没有时创建并初始化）该客户端、该组会话类型的 TalkVM；client 为 null 时返回 null。
     */
    public static TalkVM getTalkVM(WChatClient client, int[] talkTypes) {
        if (client == null) {
            return null;
        }
        String key = client.hashCode() + KEY_SUFFIX + Arrays.toString(talkTypes);
        synchronized (TalkVM.class) {
            TalkVM talkVM = VMProvider.get(key);
            if (talkVM == null) {
                talkVM = new TalkVM(client, talkTypes, key);
                VMProvider.put(key, talkVM);
                talkVM.init();
            }
            return talkVM;
        }
    }

    public void setTalkExtendStrategy(ITalkExtendStrategy strategy) {
        this.talkExtendStrategy = strategy;
        // Wrappers made by the previous strategy are rebuilt from their talks.
        List<Talk> talks = new ArrayList<>();
        for (TalkWrapper wrapper : wrappers.values()) {
            talks.add(wrapper.getTalk());
        }
        wrappers.clear();
        applyChanges(talks);
    }

    @Override
    protected void init() {
        if (chatClient != null) {
            chatClient.getRecentTalkManager().registerTalkListChangeListener(talkChangeListener);
        }
        super.init();
    }

    @Override
    protected void destroy() {
        super.destroy();
        if (chatClient != null) {
            chatClient.getRecentTalkManager().unRegisterTalkListChangeListener(talkChangeListener);
        }
        VMProvider.remove(getKey());
    }

    @Override
    protected void onLoggedIn() {
        reload();
    }

    @Override
    protected void onLoggedOut() {
        wrappers.clear();
        loaded = false;
        rebuild();
    }

    @Override
    protected void onUserChanged() {
        wrappers.clear();
        loaded = false;
        rebuild();
        reload();
    }

    /**
     * 重新从 RecentTalkManager 取整个列表。
     */
    public void reload() {
        if (chatClient == null) {
            return;
        }
        chatClient.getRecentTalkManager().getTalksAsync(talkTypes, new RecentTalkManager.GetTalksCb() {
            @Override
            public void done(int errorCode, String errorMessage, List<Talk> talks) {
                if (errorCode != 0) {
                    GLog.e(TAG, "load talks failed: " + errorCode + " " + errorMessage);
                    return;
                }
                wrappers.clear();
                loaded = true;
                applyChanges(talks);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    private boolean matches(Talk talk) {
        if (talkTypes == null) {
            return true;
        }
        for (int type : talkTypes) {
            if (talk.mTalkType == type) {
                return true;
            }
        }
        return false;
    }

    private String talkId(Talk talk) {
        return chatClient.getTalkIdByOtherShop(new TalkOtherPair(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, talk.mShopParams));
    }

    private void applyChanges(Collection<Talk> talks) {
        if (chatClient == null || talks == null) {
            return;
        }
        List<TalkWrapper> groupTalks = new ArrayList<>();
        for (Talk talk : talks) {
            if (talk == null || !matches(talk)) {
                continue;
            }
            String id = talkId(talk);
            if (talk.isDeleted) {
                wrappers.remove(id);
                continue;
            }
            TalkWrapper wrapper = wrappers.get(id);
            if (wrapper == null) {
                wrapper = createWrapper(talk);
                wrappers.put(id, wrapper);
            }
            wrapper.setTalk(talk);
            if (talk.mTalkOtherUserInfo instanceof Group) {
                groupTalks.add(wrapper);
            }
        }
        rebuild();
        fillGroupMembers(groupTalks);
    }

    private TalkWrapper createWrapper(Talk talk) {
        ITalkExtendStrategy strategy = talkExtendStrategy;
        TalkWrapper wrapper = strategy == null ? null : strategy.extendTalkModel(WChatClient.indexOf(chatClient), talk);
        if (wrapper == null) {
            wrapper = new PlainTalk();
        }
        return wrapper;
    }

    /**
     * 群会话显示需要的成员资料（头像、名字）交给群成员缓存去取，取到后会话对象自己刷新。
     */
    private void fillGroupMembers(List<TalkWrapper> groupTalks) {
        GroupMemberBatchRequest request = null;
        for (TalkWrapper wrapper : groupTalks) {
            HashSet<Pair> pairs = wrapper.collectGroupMemberToFetch();
            if (pairs == null || pairs.isEmpty()) {
                continue;
            }
            if (request == null) {
                request = new GroupMemberBatchRequest() {
                    @Override
                    public void onFillUpGroupMemberFromLocal() {
                        notifyCallbacks();
                    }
                };
            }
            request.add(new GroupMemberRequestBean((Group) wrapper.getTalk().mTalkOtherUserInfo, pairs, wrapper));
        }
        if (request != null) {
            request.start(chatClient);
        }
    }

    private void rebuild() {
        List<ITalk> list = new ArrayList<>(wrappers.size() + otherTalks.size());
        list.addAll(wrappers.values());
        list.addAll(otherTalks);
        Collections.sort(list, new Comparator<ITalk>() {
            @Override
            public int compare(ITalk o1, ITalk o2) {
                if (o1.isStickPost() != o2.isStickPost()) {
                    return o1.isStickPost() ? -1 : 1;
                }
                return Long.compare(o2.getSortableTimeStamp(), o1.getSortableTimeStamp());
            }
        });
        sortedTalks = Collections.unmodifiableList(list);
        notifyCallbacks();
    }

    private void notifyCallbacks() {
        final List<ITalk> snapshot = sortedTalks;
        final int unread = getUnReadTotal();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TalkInterface callback : callbacks) {
                    deliver(callback, snapshot, unread);
                }
            }
        });
    }

    private static void deliver(TalkInterface callback, List<ITalk> snapshot, int unread) {
        if (callback instanceof TalkInterface.ITalkStatusCallBack) {
            ((TalkInterface.ITalkStatusCallBack) callback).onTalkListChanged(snapshot);
        }
        if (callback instanceof TalkInterface.ITalkUnReadCallBack) {
            ((TalkInterface.ITalkUnReadCallBack) callback).onUnReadTotal(unread);
        }
    }

    /**
     * 绑定回调并立即（主线程）收到一次当前列表与未读总数。
     */
    public void bind(final TalkInterface callback) {
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        final List<ITalk> snapshot = sortedTalks;
        final int unread = getUnReadTotal();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callbacks.contains(callback)) {
                    deliver(callback, snapshot, unread);
                }
            }
        });
    }

    public void unbind(TalkInterface callback) {
        callbacks.remove(callback);
    }

    /**
     * 按会话 id（WChatClient.getTalkIdByOtherShop / getTalkIdBySenderTo）取会话，没有时为 null。
     */
    public Talk getTalk(String talkId) {
        if (talkId == null) {
            return null;
        }
        TalkWrapper wrapper = wrappers.get(talkId);
        return wrapper == null ? null : wrapper.getTalk();
    }

    public List<ITalk> getTalkList() {
        return sortedTalks;
    }

    /**
     * 未读总数（免打扰的会话不计）。
     */
    public int getUnReadTotal() {
        int total = 0;
        for (ITalk talk : sortedTalks) {
            total += talk.getUnreadCount();
        }
        return total;
    }

    public void getTalkListSnapshot(final GetTalkListSnapshotCallback callback) {
        if (callback == null) {
            return;
        }
        final List<ITalk> snapshot = sortedTalks;
        if (loaded || chatClient == null) {
            callback.onGetTalkListSnapshot(snapshot);
            return;
        }
        chatClient.getRecentTalkManager().getTalksAsync(talkTypes, new RecentTalkManager.GetTalksCb() {
            @Override
            public void done(int errorCode, String errorMessage, List<Talk> talks) {
                if (errorCode == 0) {
                    loaded = true;
                    applyChanges(talks);
                }
                callback.onGetTalkListSnapshot(sortedTalks);
            }
        });
    }

    /**
     * 加入业务入口等非会话项。
     */
    public void addTalksToTalkList(Collection<? extends ITalk> talks) {
        if (talks == null) {
            return;
        }
        for (ITalk talk : talks) {
            if (talk != null && !(talk instanceof TalkWrapper) && !otherTalks.contains(talk)) {
                otherTalks.add(talk);
            }
        }
        rebuild();
    }

    /**
     * 从列表移除：会话项在服务端删除（删除后经推送移出列表），其他项直接移除。
     * 回调 done(错误码, 提示)，有多个会话时报告最后一个结果。
     */
    public void removeTalksFromTalkList(Set<ITalk> talks, final RemoteTalksCallBack callBack) {
        if (talks == null || talks.isEmpty()) {
            if (callBack != null) {
                callBack.done(0, "");
            }
            return;
        }
        boolean localOnly = true;
        for (ITalk talk : talks) {
            if (talk instanceof TalkWrapper && chatClient != null) {
                localOnly = false;
                final Talk t = ((TalkWrapper) talk).getTalk();
                chatClient.getRecentTalkManager(t.mShopParams).deleteTalkByIdAsync(t.mTalkOtherUserId, t.mTalkOtherUserSource,
                        new ClientManager.CallBack() {
                            @Override
                            public void done(int errorCode, String errorMessage) {
                                if (callBack != null) {
                                    callBack.done(errorCode, errorCode == 0 ? "已删除" : errorMessage);
                                }
                            }
                        });
            } else {
                otherTalks.remove(talk);
            }
        }
        if (localOnly) {
            rebuild();
            if (callBack != null) {
                callBack.done(0, "已删除");
            }
        }
    }

    public interface GetTalkListSnapshotCallback {
        void onGetTalkListSnapshot(List<ITalk> iTalkList);
    }

    public interface RemoteTalksCallBack {
        void done(int errorCode, String message);
    }

    /**
     * 没有设置扩展策略时使用的包装：不需要群成员资料。
     */
    private static class PlainTalk extends TalkWrapper {
        @Override
        public void onGroupMemberInfoChanged(com.common.gmacs.parse.contact.GroupMember groupMember) {
        }

        @Override
        public HashSet<Pair> collectGroupMemberToFetch() {
            return null;
        }
    }
}
