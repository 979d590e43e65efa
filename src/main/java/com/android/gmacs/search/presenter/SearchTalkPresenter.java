/*
 * Searches one chat for a keyword and pages the matching messages into a view, keeping at most 200
 * results in memory. A search runs through the inner cache, which returns every matching local id.
 * Those ids go into messageLocalIds, and getMessage, loadMore and loadPre then fetch them twenty
 * at a time through the message manager. Each batch becomes SearchedMessage entries with sender
 * titles and avatars filled in. All shared state changes on one worker thread, and view callbacks
 * are posted to the UI thread. The presenter watches the owner's lifecycle and the login user, and
 * releases its group-member subscriptions when results are dropped or the owner is destroyed.
 */
package com.android.gmacs.search.presenter;

import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.gmacs.search.model.SearchBean;
import com.android.gmacs.search.model.SearchedMessage;
import com.android.gmacs.search.model.SearchedSession;
import com.android.gmacs.utils.ExecutorUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.logic.user.GroupMemberBatchRequest;
import com.dortefen.wchat.logic.user.GroupMemberRequestBean;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Observes the owner's lifecycle so it can tear down on destroy, observes search beans so it can
 * refresh the view when group members load, and tracks login-user changes so messages sent by self
 * can show the current name and avatar.
 */
public class SearchTalkPresenter implements LifecycleObserver, SearchBean.DataChangedObserver, ClientManager.LoginUserInfoListener {
    private static final String logTag = SearchTalkPresenter.class.getSimpleName();//日志TAG
    /**
     * With core size 0, a maximum of 1 and an unbounded queue, this pool runs at most one thread.
     * Tasks therefore run one after another in the order they were submitted. That ordering is
     * what lets reset, clear and fetch tasks touch the result list and indices without locks, and
     * the idle thread exits after 10 seconds.
     */
    private static final ExecutorService workerExecutor
            = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());//数据处理线程池
    /**
     * Holds the loaded window of results in the same order as messageLocalIds. It is only read or
     * changed inside tasks on the worker thread.
     */
    private RemoveRangeArrayList<SearchedMessage> searchedMessages = new RemoveRangeArrayList<>();//结果集数据
    /**
     * These two indices mark the window of messageLocalIds that is currently loaded. The values 0
     * and -1 mean nothing is loaded, so the next forward fetch starts at index 0.
     */
    private int firstLoadedIndex = 0;//第一条在加载结果集的索引
    private int lastLoadedIndex = -1;//最后一条在加载结果的索引
    private Lifecycle lifecycle;//对应的life
    private String searchKey;//当前查询条件
    private Talk talk;//当前会话信息
    /**
     * Holds every matching id from the last search, not just the loaded ones. It is replaced under
     * the object lock and set to null when results are cleared.
     */
    private long[] messageLocalIds;//查询到的id列表
    private ISearchTalkView view;//view层
    private WChatClient client;//WChatClient
    private Contact loginUser;//当前登录用户
    /**
     * Runs the keyword query and keeps only the result of the newest key.
     */
    private SearTalkMessageCache messageCache = new SearTalkMessageCache();//缓存数据

    /**
     * Implemented by the screen. showSearchedMessage gets null for an empty result, and isNew
     * tells whether the list replaces the old one (initial or forward load) or is a page added
     * above it.
     */
    public interface ISearchTalkView {
        //展示数据
        void showSearchedMessage(List<SearchedMessage> result, boolean isNew);

        //数据更新
        void updateSearchedMessage();
    }

    /**
     * Receives the full id list of a search, or null if the query returned none.
     */
    private interface SearchTalkMessageListener {
        //查询消息结果回调
        void onTalkSearchResult(long[] msgLocalIds);
    }

    /**
     * Uses the client at index 0 of WChatClient.
     */
    public SearchTalkPresenter(LifecycleOwner owner, SearchedSession currentSearchedSession, String searchKey, ISearchTalkView view) {
        this(WChatClient.at(0), owner, currentSearchedSession, searchKey, view);
    }

    /**
     * If the client or owner is missing, or the owner is already destroyed, nothing is bound.
     * Later calls then stop at their null checks.
     */
    public SearchTalkPresenter(WChatClient client, LifecycleOwner owner, SearchedSession currentSearchedSession, String searchKey, ISearchTalkView view) {
        this.bindSession(client, owner, currentSearchedSession, searchKey, view);
    }

    /**
     * 初始化一些内容
     */
    private void bindSession(WChatClient client, LifecycleOwner owner, SearchedSession currentSearchedSession, String searchKey, ISearchTalkView view) {
        // A destroyed owner would never send ON_DESTROY again, so registering with it would leave
        // the login listener attached forever.
        if (null == client || null == owner || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        } else {
            // The session's precomputed ids seed the first page, so getMessage can show results
            // before any new search is run.
            long[] localIds = currentSearchedSession.getMessageLocalIds();
            this.talk = currentSearchedSession.getSearchedTalk().getTalk();
            this.view = view;
            this.client = client;
            setMessageLocalIds(localIds);
            setSearchKey(searchKey);
            this.lifecycle = owner.getLifecycle();
            this.lifecycle.addObserver(this);
            this.client.getClientManager().addLoginUserInfoListener(this);
        }
    }

    /**
     * 刷新数据使用，默认加载20条对应的数据，往后
     */
    public void getMessage() {
        // Without a valid talk target or any ids there is nothing to fetch, so the view is told at
        // once that the result is empty.
        if (null == talk || TextUtils.isEmpty(talk.mTalkOtherUserId) || talk.mTalkOtherUserSource < 0 || null == messageLocalIds || messageLocalIds.length == 0) {
            if (null != view) {
                view.showSearchedMessage(null, true);
            }
        } else {
            // The reset is queued on the single worker before fetchMessages queues its own task.
            // Because of that, the fetch always sees the index -1 and an empty list. Subscriptions
            // of the old entries are removed before they are discarded.
            workerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    firstLoadedIndex = 0;
                    lastLoadedIndex = -1;
                    for (SearchedMessage searchedMessage : searchedMessages) {
                        unsubscribeGroupMembers(searchedMessage);
                    }
                    searchedMessages.clear();
                }
            });
            fetchMessages(true);
        }
    }

    /**
     * 判断是否存在更多数据
     */
    public boolean hasBottomMessage() {
        // Requires more than 20 ids in total, so a result that fits in one first page never offers
        // a bottom load. For example, with 45 ids and lastLoadedIndex 39, the index 39 is below
        // 44, so the result is true.
        return null != messageLocalIds && messageLocalIds.length > 0
                && lastLoadedIndex < messageLocalIds.length - 1
                && messageLocalIds.length > 20;
    }

    /**
     * 判断是否存在前一批数据
     */
    public boolean hasTopMessage() {
        // True once the forward window has slid past the start, because the 200 cap raised
        // firstLoadedIndex above 0.
        return null != messageLocalIds && messageLocalIds.length > 0 && firstLoadedIndex > 0;
    }


    /**
     * 加载更多数据
     */
    public void loadMore() {
        if (hasBottomMessage()) {
            fetchMessages(false);
        } else {
            GLog.e(logTag, "没有更多more数据");
        }
    }

    /**
     * 加载前一批数据
     */
    public void loadPre() {
        if (hasTopMessage()) {
            loadPreviousPage();
        } else {
            GLog.e(logTag, "没有更多pre数据");
        }
    }

    /**
     * 关闭整个流程
     */
    public void onDestroy() {
        // The clear is queued on the worker, so it runs after any task already waiting there.
        clearSearchResults();
        if (null != client) {
            client.getClientManager().removeLoginUserInfoListener(this);
        }
    }

    /**
     * 登录用户数据变化
     */
    @Override
    public void onLoginUserInfoChanged(Contact contact) {
        this.loginUser = contact;
    }

    /**
     * view 内容刷新
     */
    @Override
    public <T extends SearchBean> void onSearchBeanChanged(final T searchBean) {
        // Fired when a SearchedMessage whose group members were requested gets its data. The view
        // only needs to redraw the rows, so no list is passed.
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.updateSearchedMessage();
                }
            }
        });
    }

    /**
     * 会话关闭
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        // ON_ANY delivers every event here, and only destroy triggers teardown. The observer is
        // removed and lifecycle is nulled so that search and late fetch callbacks stop at their
        // lifecycle checks.
        if (event == Lifecycle.Event.ON_DESTROY) {
            onDestroy();
            if (null != lifecycle) {
                lifecycle.removeObserver(this);
            }
            lifecycle = null;
        }
    }

    public void search(String key) {
        // After destroy, lifecycle is null, so searches are ignored.
        if (lifecycle == null || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        GLog.e(logTag, "search start key = " + key);
        // A null or blank key counts as empty. It clears the key, cancels pending search results,
        // drops the loaded list and shows an empty view.
        String trim = key == null ? "" : key.trim();
        if (trim.isEmpty()) {
            setSearchKey(null);
            messageCache.cancel();
            clearSearchResults();
            if (view != null) {
                view.showSearchedMessage(null, true);
            }
        } else if (!isCurrentSearchKey(trim)) {
            // A key whose trimmed form equals the stored key skips the search. Otherwise the key
            // is stored and the old results are cleared before the query is queued, so the clear
            // runs first on the worker.
            setSearchKey(key);
            clearSearchResults();
            // The listener runs on the worker thread, and only for the key that is still active.
            messageCache.searchMessages(key, new SearchTalkMessageListener() {
                @Override
                public void onTalkSearchResult(long[] msgLocalIds) {
                    // A null id list goes to the view as empty. Otherwise the ids replace the old
                    // ones and getMessage starts from the first page.
                    if (msgLocalIds == null && view != null) {
                        view.showSearchedMessage(null, true);
                    } else {
                        setMessageLocalIds(msgLocalIds);
                        getMessage();
                    }
                }
            });
        }
    }

    /**
     * 清空集合
     */
    private void clearSearchResults() {
        // A presenter that never bound a client has no subscriptions or results to clear.
        if (null == client) {
            return;
        }
        workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only group talks register member subscribers, so only they need removal before
                // the list is emptied.
                if (null != talk) {
                    if (talk.mTalkOtherUserInfo instanceof Group) {
                        for (SearchedMessage searchedMessage : searchedMessages) {
                            UserInfoCacheLogic.getUserInfoCacheLogic(client)
                                    .removeGroupMemberSubscriber(talk.mTalkOtherUserId, talk.mTalkOtherUserSource
                                            , searchedMessage.collectGroupMemberToFetch(), searchedMessage);
                        }
                    }
                }
                searchedMessages.clear();
                // Nulling the ids makes hasTopMessage and hasBottomMessage false until a new
                // search sets them.
                setMessageLocalIds(null);
            }
        });
    }

    /**
     * 获取前一批数据
     */
    private void loadPreviousPage() {
        if (null == client) {
            return;
        }
        workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The ids may have been cleared by a search queued after loadPre checked
                // hasTopMessage. In that case the view gets an empty, non-new result.
                if (null == messageLocalIds || messageLocalIds.length == 0) {
                    if (view != null) {
                        view.showSearchedMessage(null, false);
                    }
                } else {
                    // Loads up to 20 ids just before the window and moves firstLoadedIndex back
                    // first. For example, firstLoadedIndex 30 gives fetchSize 20 and start 10,
                    // loads ids 10 to 29, and sets firstLoadedIndex to 10.
                    int fetchSize = firstLoadedIndex > 20 ? 20 : firstLoadedIndex;
                    int start = firstLoadedIndex - fetchSize;
                    int untilIndex = firstLoadedIndex;
                    firstLoadedIndex = start;
                    long[] localIds = new long[fetchSize];
                    for (int i = 0; i < localIds.length; i++) {
                        int p = start + i;
                        // Slots outside the id list stay 0 in the request array.
                        if (p < untilIndex && p < messageLocalIds.length) {
                            localIds[i] = messageLocalIds[p];
                        }
                    }
                    client.getMessageManager(talk.mShopParams).getMessagesAsync(talk.mTalkOtherUserId
                            , talk.mTalkOtherUserSource, localIds, new MessageManager.GetHistoryMsgCb() {
                                @Override
                                public void done(int code, String msg, final List<Message> messages) {
                                    workerExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reply can arrive after the owner is destroyed.
                                            // Results are then dropped instead of being written
                                            // into a torn-down presenter.
                                            if (lifecycle == null || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                                                return;
                                            }
                                            // Trims from the tail to stay at 200 entries, since
                                            // new entries go to the front. For example, 200 loaded
                                            // plus 20 new removes the last 20 and lowers
                                            // lastLoadedIndex by 20, so a later loadMore fetches
                                            // them again.
                                            int removeCount = Math.max(0, searchedMessages.size() + messages.size() - 200);
                                            if (removeCount > 0) {
                                                int to = searchedMessages.size();
                                                int from = to - removeCount;
                                                for (int i = from; i < to; i++) {
                                                    SearchedMessage searchedMessage = searchedMessages.get(i);
                                                    unsubscribeGroupMembers(searchedMessage);
                                                }
                                                searchedMessages.removeRange(from, to);
                                            }
                                            lastLoadedIndex -= removeCount;
                                            // Walks the batch backwards while inserting at index
                                            // 0, so the batch keeps its order above the existing
                                            // entries.
                                            for (int i = messages.size() - 1; i >= 0; i--) {
                                                Message message = messages.get(i);
                                                SearchedMessage searchedMessage = new SearchedMessage(message);
                                                searchedMessages.add(0, searchedMessage);
                                                fillSenderInfo(talk, searchedMessage);
                                            }
                                            if (view != null) {
                                                // The view gets a copy because the worker keeps
                                                // changing searchedMessages after the post.
                                                final List<SearchedMessage> result = new ArrayList<SearchedMessage>(searchedMessages);
                                                ExecutorUtil.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (view != null) {
                                                            view.showSearchedMessage(result, false);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                }
            }
        });
    }

    /**
     * 设置key
     */
    private void setSearchKey(String key) {
        // The key and ids are set from both the UI thread and the worker. The lock makes each
        // write visible to the thread that reads it next.
        synchronized (this) {
            this.searchKey = key;
        }
    }

    /**
     * 设置id
     */
    private void setMessageLocalIds(long[] localIds) {
        synchronized (this) {
            messageLocalIds = localIds;
        }
    }

    /**
     * 是否为当前key
     */
    private boolean isCurrentSearchKey(String key) {
        synchronized (this) {
            // Returns false while no key is stored, so the first non-blank search always runs.
            return key.equals(this.searchKey);
        }
    }


    /**
     * 请求数据
     */
    private void fetchMessages(final boolean init) {
        if (null == client) {
            return;
        }
        workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Ids can be nulled between the caller's check and this task. The view then gets
                // an empty result, flagged new or not as the caller asked.
                if (null == messageLocalIds || messageLocalIds.length == 0) {
                    if (view != null) {
                        view.showSearchedMessage(null, init);
                    }
                } else {
                    // Fetches up to 20 ids after the window and advances lastLoadedIndex before
                    // the reply arrives. For example, with 45 ids, successive calls load 0 to 19,
                    // 20 to 39 and 40 to 44, leaving lastLoadedIndex at 44.
                    int start = lastLoadedIndex + 1;
                    int fetchSize = messageLocalIds.length - start;
                    fetchSize = fetchSize > 20 ? 20 : fetchSize;
                    lastLoadedIndex = start + fetchSize - 1;
                    long[] localIds = new long[fetchSize];
                    for (int i = 0; i < localIds.length; i++) {
                        int p = start + i;
                        // This bound check never fails here, because fetchSize was capped at the
                        // remaining length.
                        if (p < messageLocalIds.length) {
                            localIds[i] = messageLocalIds[p];
                        }
                    }
                    client.getMessageManager(talk.mShopParams).getMessagesAsync(talk.mTalkOtherUserId
                            , talk.mTalkOtherUserSource, localIds, new MessageManager.GetHistoryMsgCb() {
                                @Override
                                public void done(int code, String msg, final List<Message> messages) {
                                    workerExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Replies for a destroyed owner are discarded, as in
                                            // the backward path.
                                            if (lifecycle == null || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                                                return;
                                            }
                                            // Drops the oldest entries from the front so at most
                                            // 200 stay loaded. The window start becomes
                                            // lastLoadedIndex minus 199. For example, 190 loaded
                                            // plus 20 new removes 10, and with lastLoadedIndex
                                            // 209, firstLoadedIndex becomes 10.
                                            int i = Math.max(0, searchedMessages.size() + messages.size() - 200);
                                            if (i > 0) {
                                                firstLoadedIndex = lastLoadedIndex - 200 + 1;
                                                for (int p = 0; p < i; p++) {
                                                    SearchedMessage searchedMessage = searchedMessages.get(p);
                                                    unsubscribeGroupMembers(searchedMessage);
                                                }
                                                searchedMessages.removeRange(0, i);
                                            }
                                            // New entries are appended in reply order, and sender
                                            // info is filled in for each one.
                                            for (Message message : messages) {
                                                SearchedMessage searchedMessage = new SearchedMessage(message);
                                                searchedMessages.add(searchedMessage);
                                                fillSenderInfo(talk, searchedMessage);
                                            }
                                            if (view != null) {
                                                final List<SearchedMessage> result = new ArrayList<SearchedMessage>(searchedMessages);
                                                ExecutorUtil.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (view != null) {
                                                            view.showSearchedMessage(result, init);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });

                }
            }
        });
    }

    /**
     * 关闭群成员监听
     */
    private void unsubscribeGroupMembers(SearchedMessage searchedMessage) {
        // Uses the same member set and subscriber that addGroupMemberRequest registered, so the
        // cache stops notifying a message that is no longer shown.
        if (null != client && talk.mTalkOtherUserInfo != null && talk.mTalkOtherUserInfo instanceof Group) {
            UserInfoCacheLogic.getUserInfoCacheLogic(client).removeGroupMemberSubscriber(talk.mTalkOtherUserId
                    , talk.mTalkOtherUserSource, searchedMessage.collectGroupMemberToFetch(), searchedMessage);
        }
    }

    /**
     * 填充发送用户数据
     */
    private void fillSenderInfo(Talk talk, SearchedMessage searchedMessage) {
        if (null != client && null != talk && null != searchedMessage && null != searchedMessage.getMessage()) {
            // One-to-one messages take their title and avatar from the login user when sent by
            // self, and from the other party otherwise. No request is needed for them.
            if (!searchedMessage.isGroup()) {
                if (searchedMessage.getMessage().isSentBySelf) {
                    searchedMessage.setTitle(loginUser.getName());
                    searchedMessage.setAvatarUrl(loginUser.getAvatar());
                } else {
                    searchedMessage.setTitle(talk.mTalkOtherUserInfo.name);
                    searchedMessage.setAvatarUrl(talk.mTalkOtherUserInfo.avatar);
                }
            } else {
                if (talk.mTalkOtherUserInfo instanceof Group) {
                    Group talkOtherGroup = (Group) talk.mTalkOtherUserInfo;
                    // Group messages with no sender info have nothing to resolve and keep their
                    // defaults.
                    if (searchedMessage.getMessage().mSenderInfo == null) {
                        return;
                    }
                    // The message is marked so group member details are filled even when partly
                    // present, and the batch request then resolves them.
                    searchedMessage.setForceFillGroupMember(true);
                    // When members are found locally, only a redraw is needed. Members fetched
                    // later reach the view through onSearchBeanChanged.
                    GroupMemberBatchRequest request = new GroupMemberBatchRequest() {
                        @Override
                        public void onFillUpGroupMemberFromLocal() {
                            ExecutorUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null) {
                                        view.updateSearchedMessage();
                                    }
                                }
                            });
                        }
                    };
                    // The request is started even if no bean was added to it.
                    addGroupMemberRequest(request, talkOtherGroup, searchedMessage);
                    request.start();
                }
            }
        }
    }

    /**
     * 添加请求，允许批处理
     */
    private void addGroupMemberRequest(GroupMemberBatchRequest request, Group groupInfo, SearchedMessage searchedMessage) {
        HashSet<Pair> collectedGroupMember = searchedMessage.collectGroupMemberToFetch();
        // A message with no member to fetch adds nothing to the request and is not observed.
        if (collectedGroupMember != null && !collectedGroupMember.isEmpty()) {
            request.add(new GroupMemberRequestBean(groupInfo, collectedGroupMember, searchedMessage));
            // Registering the presenter as observer routes this message's later data changes to
            // onSearchBeanChanged.
            searchedMessage.setObserver(this);
        }
    }


    /**
     * 缓存数据
     */
    private class SearTalkMessageCache {
        /**
         * Written and read only on the worker thread. A reply counts only while its key equals
         * this value.
         */
        private String activeSearchKey;

        public void cancel() {
            // Clearing the key on the worker means any search reply processed after this task is
            // ignored.
            workerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    activeSearchKey = null;
                }
            });
        }

        void searchMessages(final String key, final SearchTalkMessageListener listener) {
            if (null == client) {
                return;
            }
            workerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Setting the active key before the query makes replies of earlier keys stale.
                    // Integer.MAX_VALUE asks for all matches, not just one page.
                    activeSearchKey = key;
                    client.getMessageManager(talk.mShopParams)
                            .searchForMessage(talk.mTalkOtherUserId, talk.mTalkOtherUserSource
                                    , key, Integer.MAX_VALUE, new ClientManager.SearchForMessageCb() {
                                        @Override
                                        public void done(int code, String msg, final long[] localIds) {
                                            // The reply goes back onto the worker so that it
                                            // checks activeSearchKey and updates shared state in
                                            // order with the other tasks.
                                            workerExecutor.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GLog.e(logTag, "search start internalSearchedKey = " + key
                                                            + "  result length" + (localIds == null ? 0 : localIds.length));
                                                    // An empty or cancelled key, or a different newer
                                                    // key, drops this result.
                                                    if (!TextUtils.isEmpty(activeSearchKey) && activeSearchKey.equals(key)) {
                                                        listener.onTalkSearchResult(localIds);
                                                    }
                                                }
                                            });
                                        }
                                    });
                }
            });
        }
    }

    /**
     * 移除元素
     *
     * @param <T>
     */
    private class RemoveRangeArrayList<T> extends ArrayList<T> {
        /**
         * ArrayList.removeRange is protected. Overriding it as public lets the presenter drop a
         * block of entries in one call when trimming to 200.
         */
        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }
}
