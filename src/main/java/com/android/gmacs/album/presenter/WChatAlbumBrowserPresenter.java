/*
 * Drives the album browser for one conversation. The constructor validates the lifecycle owner and
 * the peer, builds a single talk pair and registers a lifecycle observer. The first
 * fetchImageMessages call loads beans through fetchWChatAlbum with no page limit. Later calls load
 * messages after the last loaded local id and extend the existing bean list in place. Bean-list
 * updates run on the UI thread through ExecutorUtil.runOnUiThread. The observer adds a global
 * delete listener on create, and clears the callback and closes the presenter on destroy. After
 * any successful delete it reloads from the first page.
 */
package com.android.gmacs.album.presenter;

import androidx.annotation.MainThread;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.gmacs.album.model.SplitMessage;
import com.android.gmacs.album.model.WChatAlbumBean;
import com.android.gmacs.utils.ExecutorUtil;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.utils.GLog;

import java.util.Collections;
import java.util.List;

public class WChatAlbumBrowserPresenter extends AlbumPresenter {

    private int clientId;
    private List<TalkOtherPair> talkPairs;
    /**
     * Null until the first load completes, and null again after a delete; the beans in it share
     * message lists that later fetches append to.
     */
    List<WChatAlbumBean> beans;
    AlbumBrowserParam params;
    private volatile Lifecycle lifecycle;
    /**
     * Set when construction rejects its input, or on destroy; fetchImageMessages returns at once
     * while it is true.
     */
    private boolean closed;
    private FetchWChatAlbumCallback callback;

    @MainThread
    public WChatAlbumBrowserPresenter(int clientId, LifecycleOwner lifecycleOwner, AlbumBrowserParam params, FetchWChatAlbumCallback callback) {
        this.clientId = clientId;
        // A null owner, an already destroyed owner, or null params closes the presenter before any
        // other field is set.
        closed = lifecycleOwner == null || lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || params == null;
        if (closed) {
            return;
        }
        this.params = params;
        // The peer id and source are checked before any request; an invalid pair closes the
        // presenter and is logged.
        if (!WChatClient.checkUserValidate(params.otherId, params.otherSource)) {
            closed = true;
            GLog.e("WChatAlbumBrowserPresenter", "非法用户：id= " + params.otherId + "，source=" + params.otherSource);
            return;
        }
        this.callback = callback;
        talkPairs = Collections.singletonList(new TalkOtherPair(params.otherId, params.otherSource, new ShopParams(params.shopId, params.shopSource)));
        lifecycle = lifecycleOwner.getLifecycle();
        // Adding the observer replays events up to the owner's current state, so ON_CREATE, and
        // with it the delete listener registration, arrives even when the owner is already
        // started.
        lifecycle.addObserver(new InternalImpl());
    }

    @MainThread
    public void fetchImageMessages() {
        if (closed) {
            return;
        }
        // First load: the page size and fetch count come from params, and the page limit is
        // Integer.MAX_VALUE.
        if (beans == null) {
            fetchWChatAlbum(clientId, talkPairs, params.showTypes, params.fetchCount, params.pageSize, Integer.MAX_VALUE, new FetchWChatAlbumCallback() {
                @Override
                public void onFetchWChatAlbumBean(List<WChatAlbumBean> beans) {
                    publishBeans(beans);
                }
            });
        } else if (!beans.isEmpty()) {
            // A later load continues after the last message's local id; an empty bean list fetches
            // nothing.
            WChatAlbumBean lastBean = beans.get(beans.size() - 1);
            // -1 is passed when the last bean has no messages.
            long afterLocalId = -1;
            if (lastBean.messages != null && !lastBean.messages.isEmpty()) {
                afterLocalId = lastBean.messages.get(lastBean.messages.size() - 1).mLocalId;
            }
            fetchSingleTalkMessages(afterLocalId, new FetchWChatAlbumCallback() {
                @Override
                public void onFetchWChatAlbumBean(List<WChatAlbumBean> beans) {
                    publishBeans(beans);
                }
            });
        }
    }

    private void fetchSingleTalkMessages(long afterLocalId, final FetchWChatAlbumCallback callback) {
        // Requests up to fetchCount messages of the show types after afterLocalId for this peer
        // and shop. The result is merged on the UI thread, so it runs on the same thread as
        // publishBeans and the delete handler.
        WChatClient.at(clientId).getMessageManager(new ShopParams(params.shopId, params.shopSource)).getMessagesByShowTypeForSingleTalk(
                params.otherId, params.otherSource, params.showTypes, afterLocalId, params.fetchCount, new MessageManager.GetMsgsWithTypeCb() {
                    @Override
                    public void done(int status, String errMsg, final List<Message> messages) {
                        if (status != 0 || messages == null || messages.isEmpty()) {
                            return;
                        }

                        ExecutorUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list may have been cleared by a delete since the request was
                                // sent.
                                if (beans == null || beans.isEmpty()) {
                                    return;
                                }
                                WChatAlbumBean albumBean = beans.get(beans.size() - 1);
                                int start = 0;
                                // Append messages that still belong to the last bean's period
                                while (true) {
                                    if (start < messages.size()) {
                                        Message message = messages.get(start);
                                        // Filling continues only while messages are not older than
                                        // the last bean's period start.
                                        if (message.mMsgUpdateTime < albumBean.time) {
                                            break;
                                        }
                                        // Within the period, the last bean grows until it holds
                                        // pageSize messages. For example, with pageSize 3, a
                                        // window 6..7 grows to 6..8, and the next message opens a
                                        // new unlabelled bean at 9..9.
                                        if (albumBean.endIndex - albumBean.startIndex < params.pageSize - 1) {
                                            albumBean.endIndex += 1;
                                        } else {
                                            albumBean = new WChatAlbumBean(albumBean.userInfo, albumBean.messages, albumBean.endIndex + 1, albumBean.endIndex + 1, albumBean.time, "");
                                            beans.add(albumBean);
                                        }
                                        // Each message is appended to the shared list that every
                                        // bean of this talk indexes into.
                                        albumBean.messages.add(message);
                                    } else {
                                        break;
                                    }
                                    start++;
                                }
                                // The remaining messages belong to earlier periods. They are
                                // appended all at once, split with indices relative to
                                // subMessages, and then shifted by albumBean.endIndex + 1 into the
                                // shared list.
                                if (start < messages.size()) {
                                    List<Message> subMessages = messages.subList(start, messages.size());
                                    albumBean.messages.addAll(subMessages);

                                    List<SplitMessage> splitMessages = SplitMessage.split(subMessages);
                                    for (int i = 0; i < splitMessages.size(); i++) {
                                        SplitMessage sm = splitMessages.get(i);
                                        // No page limit applies here; every page of every new
                                        // segment becomes a bean.
                                        for (int k = sm.startIndex; k <= sm.endIndex; k += params.pageSize) {
                                            String label = "";
                                            if (k == sm.startIndex) {
                                                label = sm.label;
                                            }
                                            int endIndex = k + params.pageSize - 1;
                                            if (endIndex > sm.endIndex) {
                                                endIndex = sm.endIndex;
                                            }
                                            // Example: the last bean ends at 8, and a sub-segment
                                            // 0..4 with pageSize 3 gives windows 9..11 and 12..13.
                                            WChatAlbumBean bean = new WChatAlbumBean(albumBean.userInfo, albumBean.messages, k + albumBean.endIndex + 1, endIndex + albumBean.endIndex + 1, sm.startTime, label);
                                            beans.add(bean);
                                        }
                                    }
                                }
                                if (callback != null) {
                                    // The callback receives the same list object that is stored in
                                    // beans.
                                    callback.onFetchWChatAlbumBean(beans);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Stores the new list and hands it on, both on the UI thread. After destroy the callback is
     * null, so results that arrive late are not passed to the caller.
     */
    private void publishBeans(final List<WChatAlbumBean> beans) {
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WChatAlbumBrowserPresenter.this.beans = beans;
                if (callback != null) {
                    callback.onFetchWChatAlbumBean(WChatAlbumBrowserPresenter.this.beans);
                }
            }
        });
    }

    /**
     * Lifecycle observer for the owner that also listens for message deletions across the whole
     * client.
     */
    private class InternalImpl implements LifecycleObserver, MessageManager.DeleteMsgListener {

        /**
         * ON_ANY delivers every event; only create and destroy act.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
            switch (event) {
                case ON_CREATE:
                    WChatClient.at(clientId).getMessageManager().addGlobalDeleteMsgListener(this);
                    break;
                case ON_DESTROY:
                    // On destroy, the observer removes itself, the callback is dropped and closed
                    // is set, so later fetches do nothing and pending results are not delivered.
                    lifecycle.removeObserver(this);
                    lifecycle = null;
                    callback = null;
                    closed = true;
                    WChatClient.at(clientId).getMessageManager().removeGlobalDeleteMsgListener(this);
                    break;

            }
        }

        @Override
        public void onAfterDeleteMessage(int errorCode, String errorMessage, String otherId, int otherSource, final long localId) {
            // Any successful delete, in whichever talk, triggers a full reload on the UI thread.
            if (errorCode == 0) {
                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing beans makes fetchImageMessages take the first-load path.
                        WChatAlbumBrowserPresenter.this.beans = null;
                        fetchImageMessages();
                    }
                });
            }
        }
    }

}
