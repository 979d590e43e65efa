/*
 * Loads image-message album entries for a preview screen and keeps them in step with message
 * deletions, with its lifetime tied to an Android Lifecycle. fetchImageMessages snapshots the talk
 * list and turns each wrapped Talk into a TalkOtherPair. It passes these, with the paging values
 * in param, to fetchWChatAlbum, fills in any missing group members, then stores the result in
 * albumBeans on the UI thread and hands it to the observer. An inner lifecycle observer registers
 * a global delete listener on create; on destroy it unregisters that listener and clears lifecycle
 * and observer. A successful deletion refetches just that conversation and splices its fresh
 * entries over the old ones in albumBeans.
 */
package com.android.gmacs.album.presenter;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.gmacs.album.model.WChatAlbumBean;
import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.utils.ExecutorUtil;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.talk.Talk;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.talk.vm.TalkWrapper;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WChatAlbumPreviewPresenter extends AlbumPresenter {
    /**
     * Callbacks to the view: onFetchWChatAlbumBean always gets the whole current list, not a
     * delta, and onRefresh means member info arrived from the network and each bean's cache was
     * cleared, so visible items should be redrawn.
     */
    public interface IAlbumPreviewPresenterObserver {
        void onFetchWChatAlbumBean(List<WChatAlbumBean> wChatAlbumBeans);

        void onRefresh();
    }

    /**
     * Receives lifecycle events and message deletions; it keeps its own clientId from the
     * constructor argument, so with the three-argument presenter constructor both it and the
     * presenter use client 0.
     */
    private class InternalImpl implements LifecycleObserver, MessageManager.DeleteMsgListener {
        int clientId = 0;

        InternalImpl(int clientId) {
            this.clientId = clientId;
        }

        /**
         * ON_ANY delivers every event, but only ON_CREATE and ON_DESTROY act; an observer added
         * after the owner is already created is still brought up through ON_CREATE by the
         * Lifecycle, so the delete listener is registered either way.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
            switch (event) {
                case ON_CREATE:
                    WChatClient.at(clientId).getMessageManager().addGlobalDeleteMsgListener(this);
                    break;
                case ON_DESTROY:
                    // Clearing lifecycle and observer makes the fetch callback and the UI
                    // runnables drop their results, and destroyed makes later fetchImageMessages
                    // calls return at once.
                    lifecycle.removeObserver(this);
                    WChatAlbumPreviewPresenter.this.lifecycle = null;
                    WChatAlbumPreviewPresenter.this.observer = null;
                    WChatAlbumPreviewPresenter.this.destroyed = true;
                    WChatClient.at(clientId).getMessageManager().removeGlobalDeleteMsgListener(this);
                    break;
            }
        }

        @Override
        public void onAfterDeleteMessage(int gmError, String errorInfo, final String userId, final int source, long seq) {
            if (gmError != 0) {
                return;
            }
            fetchWChatAlbum(clientId, Collections.singletonList(new TalkOtherPair(userId, source, null)), param.imageUrls,
                    param.index * param.count, param.count, param.index, new FetchWChatAlbumCallback() {
                        @Override
                        public void onFetchWChatAlbumBean(final List<WChatAlbumBean> wChatAlbumBeans) {
                            ExecutorUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Null until a full fetch has stored a list through
                                    // updateAlbumBeans; there is then nothing to splice into.
                                    if (albumBeans == null) {
                                        return;
                                    }

                                    int index = 0;
                                    WChatAlbumBean wChatAlbumBean;
                                    UserInfo userInfo;
                                    // Finds the first entry for this user and source; if none
                                    // matches, index ends at size and the fresh entries are
                                    // appended at the end.
                                    for (index = 0; index < albumBeans.size(); index++) {
                                        wChatAlbumBean = albumBeans.get(index);
                                        userInfo = wChatAlbumBean.userInfo;
                                        if (userInfo != null && TextUtils.equals(userId, userInfo.getId()) && source == wChatAlbumBean.userInfo.getSource()) {
                                            break;
                                        }
                                    }

                                    // Removes the contiguous run of this conversation's entries
                                    // that starts at index, stopping at the first entry from
                                    // someone else.
                                    while (index < albumBeans.size()) {
                                        wChatAlbumBean = albumBeans.get(index);
                                        userInfo = wChatAlbumBean.userInfo;
                                        if (userInfo != null && TextUtils.equals(userId, userInfo.getId()) && source == wChatAlbumBean.userInfo.getSource()) {
                                            albumBeans.remove(index);
                                        } else {
                                            break;
                                        }
                                    }

                                    // Inserts the fresh entries where the old run began, e.g. [A,
                                    // B1, B2, C] with B refetched as [B1'] becomes [A, B1', C].
                                    albumBeans.addAll(index, wChatAlbumBeans);

                                    if (observer != null) {
                                        observer.onFetchWChatAlbumBean(albumBeans);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Stays 0 when the three-argument constructor is used.
     */
    private int clientId = 0;
    private IAlbumPreviewPresenterObserver observer;
    private AlbumPreviewParam param;
    private List<WChatAlbumBean> albumBeans;
    /**
     * Volatile so that the null written on destroy is seen by the fetch callback, which checks it
     * before doing any work.
     */
    private volatile Lifecycle lifecycle;
    /**
     * Set when construction is refused or the lifecycle is destroyed; fetchImageMessages does
     * nothing while it is true.
     */
    private boolean destroyed;

    @MainThread
    public WChatAlbumPreviewPresenter(LifecycleOwner lifecycleOwner, AlbumPreviewParam albumPreviewParam, IAlbumPreviewPresenterObserver observer) {
        // A null owner, an owner already DESTROYED or a null param leaves the presenter inert: no
        // observer is added and no fields but destroyed are set.
        if (lifecycleOwner == null || lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || albumPreviewParam == null) {
            destroyed = true;
            return;
        }
        this.observer = observer;
        this.param = albumPreviewParam;
        this.lifecycle = lifecycleOwner.getLifecycle();
        lifecycle.addObserver(new InternalImpl(clientId));
    }

    @MainThread
    public void fetchImageMessages() {
        if (destroyed) {
            return;
        }
        // Takes a snapshot of the talk list limited to the system talk types.
        TalkVM talkVM = TalkVM.getTalkVM(WChatClient.at(clientId), TalkStrategy.systemTalkTypes);
        talkVM.getTalkListSnapshot(new TalkVM.GetTalkListSnapshotCallback() {
            @Override
            public void onGetTalkListSnapshot(List<ITalk> iTalkList) {
                List<TalkOtherPair> talkOtherPairs = new ArrayList<>();
                // Only TalkWrapper items with a non-null Talk contribute a pair; any other ITalk
                // is skipped.
                for (ITalk iTalk : iTalkList) {
                    if (iTalk instanceof TalkWrapper) {
                        Talk talk = ((TalkWrapper)iTalk).getTalk();
                        if (talk != null) {
                            talkOtherPairs.add(new TalkOtherPair(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, talk.mShopParams));
                        }
                    }
                }
                fetchWChatAlbum(clientId, talkOtherPairs, param.imageUrls, param.index * param.count, param.count, param.index,
                    new FetchWChatAlbumCallback() {
                        @Override
                        public void onFetchWChatAlbumBean(final List<WChatAlbumBean> wChatAlbumBeans) {
                            // Null once ON_DESTROY has run, so a fetch that finishes after the
                            // screen is gone is dropped.
                            if (lifecycle == null) {
                                return;
                            }
                            // Gathers the group members whose info each bean still needs, so they
                            // can be fetched in one request.
                            List<GroupMember> toFetchUserList = new ArrayList<>();
                            for (WChatAlbumBean albumBean : wChatAlbumBeans) {
                                List<GroupMember> theList = albumBean.collectGroupMemberToFetch();
                                if (theList != null) {
                                    toFetchUserList.addAll(theList);
                                }
                            }
                            // With members to fill, the list is published once local data is
                            // filled in, and a later network fill only triggers a refresh of the
                            // beans already stored; with none, it is published at once.
                            if (!toFetchUserList.isEmpty()) {
                                UserInfoCacheLogic.getUserInfoCacheLogic(WChatClient.at(clientId)).fillUpGroupMember(toFetchUserList,
                                        new UserInfoCacheLogic.FillUpGroupMemberCallback() {
                                            @Override
                                            public void onFillUpGroupMemberFromLocal() {
                                                updateAlbumBeans(wChatAlbumBeans);
                                            }

                                            @Override
                                            public void onFillUpGroupMemberFromNetwork() {
                                                notifyRefresh();
                                            }
                                        });
                            } else {
                                updateAlbumBeans(wChatAlbumBeans);
                            }
                        }
                    });
            }
        });
    }

    /**
     * Clears every stored bean's cache on the UI thread so member names from the network fill are
     * read again, then tells the observer to redraw.
     */
    private void notifyRefresh() {
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WChatAlbumBean albumBean : albumBeans) {
                    albumBean.clearCache();
                }
                if (observer != null) {
                    observer.onRefresh();
                }
            }
        });
    }

    /**
     * Replaces the stored list on the UI thread; the delete handler later edits this same list in
     * place.
     */
    private void updateAlbumBeans(final List<WChatAlbumBean> wChatAlbumBeans) {
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                albumBeans = wChatAlbumBeans;
                if (observer != null) {
                    observer.onFetchWChatAlbumBean(albumBeans);
                }
            }
        });
    }

    /**
     * Same checks as the other constructor, but it also records which client to use for talk,
     * message and user-info lookups.
     */
    @MainThread
    public WChatAlbumPreviewPresenter(int clientId, LifecycleOwner lifecycleOwner, AlbumPreviewParam albumPreviewParam, IAlbumPreviewPresenterObserver observer) {
        if (lifecycleOwner == null || lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || albumPreviewParam == null) {
            destroyed = true;
            return;
        }
        this.clientId = clientId;
        this.observer = observer;
        this.param = albumPreviewParam;
        this.lifecycle = lifecycleOwner.getLifecycle();
        lifecycle.addObserver(new InternalImpl(clientId));
    }
}
