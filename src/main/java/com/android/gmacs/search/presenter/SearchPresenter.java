/*
 * Runs a global contact, group, member and message search for a lifecycle-bound screen and turns
 * the raw result into display beans for a listener. search() trims and dedupes the query on the
 * main thread. SearchCache hands it to the client's globalSearch on a static one-worker executor,
 * and the answer comes back through searchResultCb into handleSearchResult on that same worker.
 * There the hits are filtered case-insensitively and labelled, contacts are sorted, and group
 * members still missing are fetched in a batch before the wrapper is posted to the listener. The
 * query field is shared between threads under the presenter's lock, while SearchCache and
 * batchRequest are touched only from executor tasks; destroying the owner detaches the listener
 * and cancels the pending batch.
 */
package com.android.gmacs.search.presenter;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.search.model.SearchBean;
import com.android.gmacs.search.model.SearchResultWrapper;
import com.android.gmacs.search.model.SearchedContact;
import com.android.gmacs.search.model.SearchedGroup;
import com.android.gmacs.search.model.SearchedMember;
import com.android.gmacs.search.model.SearchedSession;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.search.SearchResult;
import com.common.gmacs.parse.search.SearchedGroupMember;
import com.common.gmacs.parse.search.SearchedMessageList;
import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.user.GroupMemberBatchRequest;
import com.dortefen.wchat.logic.user.GroupMemberRequestBean;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SearchPresenter implements SearchBean.DataChangedObserver{
    //用单线程的线程池 控制并发
    static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Null after the owner is destroyed, or when construction got no live owner; search, the cache
     * tasks and onSearchBeanChanged check it before doing work.
     */
    Lifecycle lifecycle;
    private SearchResultListener listener;
    private String query;

    /**
     * Replaced and cancelled only on the executor thread; each new result cancels the previous
     * batch before replacing it.
     */
    private GroupMemberBatchRequest batchRequest;
    /**
     * Passed unchanged to globalSearch as the result limit.
     */
    int searchLimit = Integer.MAX_VALUE;

    /**
     * Selects the WChatClient for globalSearch and SearchedSession; stays 0 with the first
     * constructor.
     */
    int clientId = 0;

    @MainThread
    public SearchPresenter(LifecycleOwner owner, SearchResultListener listener){
        if (owner != null && owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            this.listener = listener;
            this.lifecycle = owner.getLifecycle();
            lifecycle.addObserver(new LifecycleObserver());
        }
    }

    @Override
    public <T extends SearchBean> void onSearchBeanChanged(final T bean) {
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lifecycle != null && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED) && listener != null) {
                    listener.onSearchBeanChanged(bean);
                }
            }
        });
    }

    private class LifecycleObserver implements androidx.lifecycle.LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {

            boolean destroy = event == Lifecycle.Event.ON_DESTROY;
            if (destroy){
                if (lifecycle != null){
                    lifecycle.removeObserver(this);
                }
                // Clearing these makes pending UI posts and executor tasks return early, and
                // releases the listener.
                lifecycle = null;
                listener = null;
                // The cancel is queued on the executor because batchRequest is otherwise only
                // touched there, so it runs after any handleSearchResult already waiting.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (batchRequest != null){
                            batchRequest.cancel();
                            batchRequest = null;
                        }
                    }
                });
            }
        }
    }

    @MainThread
    public void search(int requestId, final String inputQuery) {
        if(lifecycle == null || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED)
            return;

        String query = inputQuery != null ? inputQuery.trim() : "";
        if (query.isEmpty()) {
            setQuery(null);
            searchCache.cancel();
            return;
        }

        if(isCurrentQuery(query))
            return;
        setQuery(query);
        searchCache.search2(requestId, query, searchResultCb);
    }

    /**
     * Guarded because handleSearchResult reads query on the executor thread.
     */
    private void setQuery(String query) {
        synchronized (this) {
            this.query = query;
        }
    }

    private boolean isCurrentQuery(String query) {
        synchronized (this) {
            return query.equals(this.query);
        }
    }

    @MainThread
    public SearchPresenter(int clientId, LifecycleOwner owner, SearchResultListener listener){
        if (owner != null && owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            this.clientId = clientId;
            this.client = WChatClient.at(clientId);
            this.listener = listener;
            this.lifecycle = owner.getLifecycle();
            lifecycle.addObserver(new LifecycleObserver());
        }
    }

    /**
     * Remembers the last request id, query and result; these fields are read and written only
     * inside executor tasks, which keeps them consistent without locks.
     */
    class SearchCache{
        int requestId;
        String lastQuery;
        SearchResult result;

        private SearchCache() {}

        /**
         * Queued rather than applied directly so it takes effect in order with search2 tasks
         * already waiting.
         */
        public void cancel(){
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    requestId = 0;
                    lastQuery = null;
                    result = null;
                }
            });
        }
        void search2(final int requestId, final String query, final ClientManager.SearchResultCb cb){
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (lifecycle == null || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED)
                        return;

                    // A repeat of the same id and query replays the cached result with error code
                    // 0 and an empty message. If the first call is still in flight, nothing is
                    // done and that call will deliver.
                    if (requestId == SearchCache.this.requestId && TextUtils.equals(query, lastQuery)){
                        if (result != null && cb != null){
                            cb.done(0, "", result);
                        }
                        return;
                    }
                    // Recording the new id and query before the call is what lets an older
                    // response be recognised and dropped.
                    SearchCache.this.requestId = requestId;
                    SearchCache.this.lastQuery = query;
                    SearchCache.this.result = null;
                    if(TextUtils.isEmpty(query))
                        return;

                    WChatClient.at(clientId).getClientManager().globalSearch(query, requestId, searchLimit, new ClientManager.SearchResultCb() {
                        @Override
                        public void done(final int errorCode, final String errorMessage, final SearchResult result) {
                            // The response is moved back onto the executor so the checks below
                            // read the cache fields on the same thread that writes them.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (lifecycle == null || lifecycle.getCurrentState() == Lifecycle.State.DESTROYED)
                                        return;

                                    // Example: search2(5, "ab") then search2(6, "ab"). When the
                                    // first answer arrives the query still matches, but its id 5
                                    // differs from the stored 6, so it is dropped and only the
                                    // answer for 6 reaches cb. Error responses pass the same
                                    // checks and are stored and delivered too.
                                    if (!TextUtils.equals(lastQuery, query))
                                        return;

                                    if (requestId == SearchCache.this.requestId){
                                        SearchCache.this.result = result;

                                        if (cb != null){
                                            cb.done(errorCode, errorMessage, SearchCache.this.result);
                                        }
                                    }
                                }
                            });
                        }
                    });

                }
            });
        }
    }
    private SearchCache searchCache = new SearchCache();

    /**
     * Runs on the executor thread via searchResultCb and builds a SearchResultWrapper from the raw
     * hits.
     */
    private void handleSearchResult(final SearchResult searchResult) {
        // query is written on the main thread, so read it once here.
        final String query;
        synchronized (this) {
            query = this.query;
        }
        // If the query was cleared or replaced after this search began, the result is dropped.
        if (query == null || query.isEmpty() || !query.equals(searchCache.lastQuery)){
            return;
        }

        final SearchResultWrapper wrapper = new SearchResultWrapper(query);
        if (batchRequest != null){
            batchRequest.cancel();
        }
        // When the batch holds any requests, the wrapper is shown only after the batch has filled
        // missing members from local data.
        batchRequest = new GroupMemberBatchRequest(){

            @Override
            public void onFillUpGroupMemberFromLocal() {
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null){
                            listener.onSearchResult(wrapper);
                        }
                    }
                });
            }
        };
        // Each group member is matched on remark name first, then group nickname, then user name,
        // and the first hit decides the label; these go into contactResults. Example: remark
        // "Bob", nickname "Bobby", query "bobby" misses the remark, hits the nickname and is
        // labelled "Bob（Bobby）".
        for (SearchedGroupMember member : searchResult.searchedGroupMembers) {
            SearchedMember m = null;
            if (containsIgnoreCase(member.remark.remark_name, query)){
                m = new SearchedMember(member, member.remark.remark_name);
            }else if (containsIgnoreCase(member.groupNickName, query)) {
                String remark = TextUtils.isEmpty(member.remark.remark_name) ? member.groupNickName :
                        member.remark.remark_name + "（" + member.groupNickName + "）";
                m = new SearchedMember(member, remark);
            }else if (containsIgnoreCase(member.userName, query)) {
                String remark = !TextUtils.isEmpty(member.remark.remark_name) ? member.remark.remark_name + "（" + member.userName + "）" :
                        (!TextUtils.isEmpty(member.groupNickName) ? member.groupNickName + "（" + member.userName + "）" : member.userName);
                m = new SearchedMember(member, remark);
            }
            if(m != null){
                wrapper.contactResults.add(m);
                addMemberRequest(batchRequest, member.group, m);
            }
        }
        // A group with a remark is shown by its remark, with its name as second text only when the
        // name matched instead; a group without a remark needs a name match.
        for (Group group : searchResult.groups) {
            SearchedGroup g = null;
            if (!TextUtils.isEmpty(group.remark.remark_name)) {
                if (containsIgnoreCase(group.remark.remark_name, query)) {
                    g = new SearchedGroup(group, group.remark.remark_name, null);
                } else if (containsIgnoreCase(group.name, query)) {
                    g = new SearchedGroup(group, group.remark.remark_name, group.name);
                }
            } else {
                if (containsIgnoreCase(group.name, query)) {
                    g = new SearchedGroup(group, group.name, null);
                }
            }
            if(g != null){
                wrapper.groupResults.add(g);
                addMemberRequest(batchRequest, group, g);
            }
        }
        // Contacts follow the same remark-then-name rule as groups and go into memberResults,
        // which are then sorted.
        for (Contact contact: searchResult.contacts) {
            SearchedContact c = null;
            if (!TextUtils.isEmpty(contact.remark.remark_name)){
                if (containsIgnoreCase(contact.remark.remark_name, query)){
                    c = new SearchedContact(contact, contact.remark.remark_name, null);
                } else if (containsIgnoreCase(contact.name, query)){
                    c = new SearchedContact(contact, contact.remark.remark_name, contact.name);
                }

            }else{
                if (containsIgnoreCase(contact.name, query)){
                    c = new SearchedContact(contact, contact.name, null);
                }
            }
            if(c != null){
                wrapper.memberResults.add(c);
            }
        }
        sortBeans(wrapper.memberResults);
        for (SearchedMessageList talk : searchResult.searchedTalks) {
            SearchedSession s = null;
            // A session is kept only if it carries a message or at least one local message id;
            // members are fetched only when the talk's other side is a group.
            if(talk.getMessage()!= null || (talk.getMessageLocalIds() != null && talk.getMessageLocalIds().length>0)){
                s = new SearchedSession(clientId, talk);
            }

            if(s != null){
                wrapper.messageResults.add(s);
                Talk t = talk.getTalk();
                if (t != null) {
                    UserInfo talkOtherUserInfo = t.mTalkOtherUserInfo;
                    if (talkOtherUserInfo instanceof Group) {
                        addMemberRequest(batchRequest, (Group) talkOtherUserInfo, s);
                    }
                }
            }
        }
        // With nothing to fetch, the wrapper is posted straight away.
        if(batchRequest.size()>0)
            batchRequest.start();
        else{
            ExecutorUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSearchResult(wrapper);
                }
            });
        }


    }

    // 置顶会话优先，其次按会话时间倒序，无会话的按拼音排序
    private void sortBeans(final List<SearchBean> beans){
        if(beans == null || beans.size() == 0) {
            return;
        }
        final TalkVM talkVM = TalkVM.getTalkVM(client, TalkStrategy.systemTalkTypes);
        SearchedContact[] contacts = null;
        try{
            // Copying into a SearchedContact array throws if any bean is of another type; the
            // exception is caught, contacts stays null and the list keeps its original order.
            contacts = beans.toArray(new SearchedContact[0]);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if(contacts != null && client != null){
            // Arrays.sort on objects is stable, so entries the comparator calls equal keep their
            // previous relative order. Each comparison looks up the talk for the contact's id and
            // source.
            Arrays.sort(contacts, new Comparator<SearchedContact>() {
                @Override
                public int compare(SearchedContact con1, SearchedContact con2) {
                    UserInfo u1 = con1.getContact();
                    UserInfo u2 = con2.getContact();
                    Talk t1 = talkVM != null ? talkVM.getTalk(client.getTalkIdByOtherShop(new TalkOtherPair(u1.getId(), u1.getSource(), null))) : null;
                    Talk t2 = talkVM != null ? talkVM.getTalk(client.getTalkIdByOtherShop(new TalkOtherPair(u2.getId(), u2.getSource(), null))) : null;
                    if(t1 != null && t2 != null){
                        if(t1.isStickPost() && !t2.isStickPost()){
                            return -1;
                        }else if(!t1.isStickPost() && t2.isStickPost()){
                            return 1;
                        }else{
                            if(t1.mTalkSortTime > t2.mTalkSortTime){
                                return -1;
                            }else if(t1.mTalkSortTime == t2.mTalkSortTime){
                                return 0;
                            }else{
                                return 1;
                            }
                        }
                    }else if(t1 != null){
                        return -1;
                    }else if(t2 != null){
                        return 1;
                    }else{
                        String s1 = u1.getSpellToCompare();
                        String s2 = u2.getSpellToCompare();
                        // Spellings starting with "#" sort after all others, e.g. "zhang" comes
                        // before "#1abc"; two such spellings compare case-insensitively.
                        if(s1.startsWith("#") && s2.startsWith("#")){
                            return s1.compareToIgnoreCase(s2);
                        }
                        if(s1.startsWith("#")){
                            return 1;
                        }
                        if(s2.startsWith("#")){
                            return -1;
                        }
                        return s1.compareToIgnoreCase(s2);
                    }
                }
            });
            // Writes the sorted order back into the caller's list in place, so the list must
            // support set.
            ListIterator<SearchBean> iterator = beans.listIterator();
            for (SearchedContact sc : contacts) {
                iterator.next();
                iterator.set(sc);
            }
        }
    }

    /**
     * Adds a request only when the bean reports members to fetch. It then registers this presenter
     * as the bean's observer so onSearchBeanChanged fires when they arrive.
     */
    private void addMemberRequest(GroupMemberBatchRequest batchRequest, Group g, SearchBean bean) {
        HashSet<Pair> users = bean.collectGroupMemberToFetch();
        if (users != null && !users.isEmpty()){
            batchRequest.add(new GroupMemberRequestBean(g, users, bean));
            bean.setObserver(this);
        }
    }

    /**
     * Null when built with the first constructor.
     */
    private WChatClient client;

    /**
     * Invoked on the executor thread by SearchCache; a non-zero code shows the error message as a
     * toast instead of results.
     */
    private final ClientManager.SearchResultCb searchResultCb = new ClientManager.SearchResultCb() {
        @Override
        public void done(int errorCode, String errorMessage, SearchResult searchResult) {
            if (errorCode == 0) {
                SearchPresenter.this.handleSearchResult(searchResult);
            } else {
                ToastUtil.showToast(errorMessage);
            }
        }
    };

    /**
     * False for a null or empty haystack; the needle must be non-null. Both sides are lower-cased
     * with the default locale.
     */
    private boolean containsIgnoreCase(String a, String b) {
        return !TextUtils.isEmpty(a) && a.toLowerCase().contains(b.toLowerCase());
    }

    /**
     * onSearchResult is posted through ExecutorUtil.runOnUiThread; onSearchBeanChanged can follow
     * later when a bean's members are filled.
     */
    public interface SearchResultListener {
        void onSearchResult(SearchResultWrapper searchResult);

        void onSearchBeanChanged(SearchBean bean);
    }
}
