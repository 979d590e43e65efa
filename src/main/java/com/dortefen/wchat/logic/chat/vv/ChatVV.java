/*
 * Keeps a chat message list view in step with a ChatVM. bind creates the VM for one conversation
 * and registers an inner callback that the VM uses to push new message lists, focus changes, send
 * results and user info updates. Each list replacement goes through RefreshQueue, which runs one
 * refresh on the main thread, waits for the next layout change of the bound view, then runs an
 * optional follow-up step and starts the next queued refresh, so the follow-up sees the laid-out
 * rows. The layoutCallback field is the shared link between the view's layout listener and that
 * queue. Scroll handling starts backwards or forwards history loads, guarded by loading flags that
 * the VM callbacks clear, and the owner's lifecycle switches the VM's talking state and tears the
 * binding down on destroy.
 */
package com.dortefen.wchat.logic.chat.vv;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.logic.IView;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.chat.vm.ChatVM;
import com.dortefen.wchat.logic.chat.vm.IChatVMCallBack;
import com.dortefen.wchat.logic.chat.vm.MessageWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Getters fall back to chatParam values or fixed defaults while no VM exists, so callers may query
 * it before bind or after a bind that was ignored.
 */
public class ChatVV implements IChatVV {

    private static final String TAG = ChatVV.class.getSimpleName();

    /**
     * Message list the view renders; it is only replaced wholesale through replaceMessages or
     * emptied by reset, while getItem and getCount read it.
     */
    private final List<MessageWrapper> messages = new ArrayList<>();
    private final IChatVMCallBackImpl callBackImpl = new IChatVMCallBackImpl();
    /**
     * Serializes list refreshes so each one waits for the layout produced by the previous one.
     */
    private final RefreshQueue refreshQueue = new RefreshQueue();
    public ChatVM chatVM;
    private ChatParam chatParam;
    private IView view;
    /**
     * Non-null while a queued refresh has run its first step and waits for the next layout change;
     * the layout listener forwards to it, and notifySendResult and refreshView skip their own
     * redraw while it is set.
     */
    private ILayoutCallback layoutCallback;

    /**
     * Set when a reminder check found the VM had no reminder messages yet; handleReminderFetched
     * then shows the reminder once the VM delivers them.
     */
    private boolean reminderPending;
    /**
     * Locks that keep a second history load from starting in the same direction;
     * finishForwardsLoad and finishBackwardsLoad clear them after a list change or a reported load
     * failure, and reset clears them on rebinding.
     */
    private boolean loadingForwards;
    private boolean loadingBackwards;
    private IChatVVCallBack callBack;
    private Lifecycle lifecycle;

    /**
     * Fires on every layout change of the bound real view; while a refresh is waiting, this is
     * what lets RefreshQueue run its follow-up step.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (layoutCallback != null) {
                layoutCallback.onLayout();
            }
        }
    };

    /**
     * Binds to the client returned by WChatClient.at(0); a call with any null argument or an
     * already destroyed owner is ignored.
     */
    protected void open(LifecycleOwner lifecycleOwner, IView view, ChatParam chatParam, IChatVVCallBack callBack) {
        bind(WChatClient.at(0), lifecycleOwner, view, chatParam, callBack);
    }

    protected void open(WChatClient client, LifecycleOwner lifecycleOwner, IView view, ChatParam chatParam, IChatVVCallBack callBack) {
        bind(client, lifecycleOwner, view, chatParam, callBack);
    }

    /**
     * Rebinding reuses this object: reset destroys the old VM and drops queued refreshes and shown
     * messages before a new ChatVM is created and initialised for the new chatParam. The callback,
     * layout listener and lifecycle observer are moved to the new arguments so none stays
     * registered twice.
     */
    private void bind(WChatClient client, LifecycleOwner lifecycleOwner, IView view, ChatParam chatParam, IChatVVCallBack callBack) {
        // Cancel binding if args invalid or lifecycle destroyed
        if (client == null || lifecycleOwner == null || view == null || chatParam == null || callBack == null || lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        if (this.callBack != callBack) {
            this.callBack = callBack;
        }
        // Move the layout listener to the new view if necessary
        if (this.view == null || this.view.getRealView() != view.getRealView()) {
            if (this.view != null) {
                this.view.getRealView().removeOnLayoutChangeListener(layoutChangeListener);
            }
            // The comparison is on the real view, so rebinding with a different IView wrapping the
            // same ViewGroup keeps the one listener already added.
            view.getRealView().addOnLayoutChangeListener(layoutChangeListener);
        }
        this.view = view;
        // Detached from the old lifecycle before the new VM exists, so a later event from the old
        // owner cannot change talking state on or destroy the new VM.
        if (this.lifecycle != null) {
            this.lifecycle.removeObserver(callBackImpl);
        }
        // Must run before chatVM is replaced, since reset destroys the VM still held in the field.
        reset();
        this.chatParam = chatParam;
        // callBackImpl is shared across bindings, so every VM reports back into this instance's
        // current state.
        this.chatVM = new ChatVM(client, chatParam, callBackImpl);
        this.chatVM.init();

        // Observe the given owner's lifecycle
        this.lifecycle = lifecycleOwner.getLifecycle();
        // addObserver replays the owner's current state, so an already started owner delivers
        // ON_START at once and marks the new VM as talking.
        this.lifecycle.addObserver(callBackImpl);
    }

    /**
     * Before binding, the talk type requested in chatParam is reported; with neither VM nor param
     * it is 0.
     */
    @Override
    public int getTalkType() {
        if (chatVM == null) {
            if (chatParam != null) {
                return chatParam.talkType;
            }
            return 0;
        }
        return chatVM.getTalkType();
    }

    @Override
    public UserInfo getOtherUserInfo() {
        if (chatVM == null) {
            return null;
        }
        return chatVM.getOtherUserInfo();
    }

    /**
     * An empty string and -1 are the not-bound values for the self id and source.
     */
    @Override
    public String getSelfId() {
        if (chatVM == null || chatVM.getWChatClient() == null) {
            return "";
        }
        return chatVM.getWChatClient().getUserId();
    }

    @Override
    public int getSelfSource() {
        if (chatVM == null || chatVM.getWChatClient() == null) {
            return -1;
        }
        return chatVM.getWChatClient().getSource();
    }

    @Override
    public Contact getSelfUserInfo() {
        if (chatVM == null) {
            return null;
        }
        return chatVM.getSelfUserInfo();
    }

    @Override
    public long getOtherShowedLastMsgId() {
        if (chatVM == null) {
            return -1;
        }
        return chatVM.getOtherShowedLastMsgId();
    }

    @Override
    public String getDraftBoxMsg() {
        if (chatVM == null) {
            return "";
        }
        return chatVM.getDraftBoxMsg();
    }

    /**
     * Without a VM the other party comes from chatParam.otherPair, with an empty string here and
     * -1 in getOtherSource as fallbacks.
     */
    @Override
    public String getOtherId() {
        if (chatVM == null) {
            if (chatParam != null) {
                if (chatParam.otherPair == null) {
                    return "";
                }
                return chatParam.otherPair.getOtherId();
            }
            return "";
        }
        return chatVM.getOtherId();
    }

    @Override
    public int getOtherSource() {
        if (chatVM == null) {
            if (chatParam != null) {
                if (chatParam.otherPair == null) {
                    return -1;
                }
                return chatParam.otherPair.getOtherSource();
            }
            return -1;
        }
        return chatVM.getOtherSource();
    }

    /**
     * Looks up the talk for chatParam.otherPair in chatParam.talkCache, using the talk id the
     * bound client derives from that pair, and asks TalkType whether it is anonymous.
     */
    @Override
    public boolean isAnonymousTalk() {
        return TalkType.isAnonymousTalk(chatParam.talkCache.getTalk(getWChatClient().getTalkIdByOtherShop(chatParam.otherPair)));
    }

    @Override
    public GroupMember getGroupMember(String uid, int source) {
        if (chatVM == null) {
            return null;
        }
        return chatVM.getGroupMember(uid, source);
    }

    /**
     * Unchecked cast to whatever subtype the caller expects; the position is a message index
     * without header views, and anything outside 0..count-1 gives null instead of throwing.
     */
    @Override
    public <T extends MessageWrapper> T getItem(int position) {
        if (position >= 0 && position < messages.size()) {
            return (T) messages.get(position);
        }
        return null;
    }

    @Override
    public void scrollToLastShowedMessage() {
        if (chatVM == null) {
            return;
        }
        chatVM.scrollToLastShowedMessage();
    }

    @Override
    public void focusToLatestMessage() {
        if (chatVM != null) {
            chatVM.focusToLatestMessage();
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public void insertTempMessage(Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String direct, IMMessage content) {
        if (chatVM != null) {
            chatVM.insertTempMessage(sender, receiver, direct, content);
        }
    }

    @Override
    public ChatVM getChatVM() {
        return chatVM;
    }

    @Override
    public WChatClient getWChatClient() {
        if (chatVM == null) {
            return null;
        }
        return chatVM.getWChatClient();
    }

    @Override
    public ShopParams getShopParams() {
        if (chatVM == null) {
            return null;
        }
        return chatVM.getShopParams();
    }

    @Override
    public int getRole() {
        if (chatVM == null) {
            return Gmacs.RoleType.OTHER_ROLE.getRoleType();
        }
        return chatVM.getRole();
    }

    /**
     * Jumps the list so the given position sits y pixels below the top edge.
     */
    @Override
    public void itemExpandShowFull(int position, int y) {
        view.setSelectionFromTop(position, y);
    }

    /**
     * Copies the entries into the field list instead of holding the VM's list, then redraws;
     * queued callers adjust the selection against the new content afterwards.
     */
    private void replaceMessages(List<MessageWrapper> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        if (view != null) {
            view.refresh();
        }
    }


    /**
     * Handle scroll state
     *
     * @param scrollState see {@link android.widget.AbsListView.OnScrollListener}
     */
    protected void handleScrollState(int scrollState) {
        if (chatVM == null || view == null) {
            return;
        }
        // Start loading more backwards animation if necessary
        if (!loadingBackwards && chatVM.moreBackwards() && scrollState == 0 && view.getFirstVisiblePosition() <= view.getHeaderViewsCount()) {
            if (callBack != null) {
                GLog.d(TAG, "startLoadBackwardsAnimation");
                // Anyway lock loading
                loadingBackwards = true;
                // The flag is set before the animation so repeated idle events cannot start it
                // again; finishBackwardsLoad releases it from the resulting list change or from
                // onLoadBackwardsFailed.
                callBack.startLoadBackwardsAnimation(new ILoadAnimation() {
                    @Override
                    public void onLoadMore() {
                        if (chatVM == null) {
                            return;
                        }
                        GLog.d(TAG, "onLoadMore");
                        chatVM.loadHistoryBackwards();
                    }
                });
            }
        }
    }

    /**
     * Load more forwards messages if necessary
     */
    protected void loadMoreForwardsIfNeeded() {
        if (view == null || loadingForwards || !chatVM.moreForwards() || messages.size() <= 0) {
            return;
        }
        if (messages.size() - view.getLastVisiblePosition() + view.getHeaderViewsCount() > chatParam.msgCountPerRequest) {
            return;
        }
        // Loading is tied to a bound callBack, which finishForwardsLoad later reports to.
        if (callBack != null) {
            loadingForwards = true;
            chatVM.loadHistoryForwards();
        }
    }

    /**
     * Applies a message list change from the vm through the refresh queue.
     *
     * @param newMessages message list from vm
     * @param changeType  type of the change
     */
    private void applyMessageListChange(final List<MessageWrapper> newMessages, final int changeType) {
        if (view == null) {
            return;
        }
        GLog.d(TAG, "onMessageListChanged changeType: " + changeType);
        switch (changeType) {
            // Keeps the message at the top of the screen at the same height while the list changes
            // around it, then ends the backwards load.
            case 1:
                refreshQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) {
                            return;
                        }
                        int offset;
                        int persistedMessageIndex = -1;
                        int persistedMessageTop = Integer.MIN_VALUE;
                        // Current first visible message index on UI
                        int firstVisibleMessageIndex = view.getFirstVisiblePosition() - view.getHeaderViewsCount();
                        // Recording the current showing content，maybe null
                        Message firstShowingMessage = null;
                        // While header views are visible the first index of message is less than 0
                        if (firstVisibleMessageIndex < 0) {
                            // Example with two header views and first visible position 0: the
                            // index is -2, so offset becomes -2 and the index 0; the top message
                            // row is then visible child 2, which getChildAt(-offset) reads below.
                            offset = firstVisibleMessageIndex;
                            firstVisibleMessageIndex = 0;
                        } else {
                            offset = 0;
                        }
                        if (firstVisibleMessageIndex < messages.size()) {
                            firstShowingMessage = messages.get(firstVisibleMessageIndex).getMessage();
                        }
                        // If current showing message is not null
                        if (firstShowingMessage != null) {
                            // Then looking for the top message in the most recently data
                            // To providing position persistence
                            for (int i = 0; i < newMessages.size(); i++) {
                                // Matching is by local id, because the new list holds different
                                // wrapper objects; the forward scan stops at the first match.
                                if (firstShowingMessage.mLocalId == newMessages.get(i).getMessage().mLocalId) {
                                    persistedMessageIndex = i;
                                    break;
                                }
                            }
                            // If found, then get its top offset
                            if (persistedMessageIndex >= 0) {
                                ViewGroup viewGroup = view.getRealView();
                                if (viewGroup != null) {
                                    View child = viewGroup.getChildAt(offset < 0 ? -offset : 0);
                                    if (child != null) {
                                        // The pixel top is read before replaceMessages, while the
                                        // old rows are still laid out.
                                        persistedMessageTop = child.getTop();
                                    }
                                }
                            }
                        }
                        // Replace all in the end
                        replaceMessages(newMessages);
                        if (persistedMessageIndex >= 0 && persistedMessageTop != Integer.MIN_VALUE) {
                            // Example: the top message was at index 4 and twenty older messages
                            // were inserted, so it is now at 24; with one header the list selects
                            // position 25 at the recorded pixel top, keeping that message where it
                            // was.
                            view.setSelectionFromTop(view.getHeaderViewsCount() + persistedMessageIndex, persistedMessageTop);
                        }
                        // Ends the backwards load even when the top message was not found in the
                        // new list.
                        finishBackwardsLoad(0, "");
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // After layout, and only when scrolled past the first message row, the
                        // reminder is shown now or, if the VM has no reminder messages yet,
                        // deferred through reminderPending.
                        if (!reminderPending && view != null && chatVM != null && view.getFirstVisiblePosition() > view.getHeaderViewsCount()) {
                            if (chatVM.getReminderNearByMessages() == null) {
                                reminderPending = true;
                            } else {
                                showReminderIfNeeded(chatVM.getReminderNearByMessages(), chatVM.getUnReadMsgCount());
                            }
                        }
                    }
                });
                break;
            case 3:
                refreshQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) {
                            return;
                        }
                        // If offset show is reach bottom, we do not need keeping refresh position, but instead
                        // Scrolling to new bottom
                        if (view.getLastVisiblePosition() >= view.getHeaderViewsCount() + messages.size() - 1) {
                            replaceMessages(newMessages);
                            // messages.size() plus the header count targets the position just past
                            // the last message row of the new list.
                            view.setSelectionFromTop(messages.size() + view.getHeaderViewsCount(), 0);
                        } else {
                            // Just replace all
                            replaceMessages(newMessages);
                        }
                    }
                }, null);
                break;
            // The position is restored only when the new list size equals
            // chatParam.maxMsgCountOnUI; otherwise the list is replaced without restoring. Either
            // way the forwards load ends afterwards.
            case 2:
                refreshQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) {
                            return;
                        }
                        // We should record current showing top message, for position persistent
                        if (newMessages.size() == chatParam.maxMsgCountOnUI) {
                            int offset;
                            int persistedMessageIndex = -1;
                            int persistedMessageTop = Integer.MIN_VALUE;
                            // Current first visible message index on UI
                            int firstVisibleMessageIndex = view.getFirstVisiblePosition() - view.getHeaderViewsCount();
                            // Recording the current showing content，maybe null
                            Message firstShowingMessage = null;
                            // While header views are visible the first index of message is less than 0
                            if (firstVisibleMessageIndex < 0) {
                                offset = firstVisibleMessageIndex;
                                firstVisibleMessageIndex = 0;
                            } else {
                                offset = 0;
                            }
                            if (firstVisibleMessageIndex < messages.size()) {
                                firstShowingMessage = messages.get(firstVisibleMessageIndex).getMessage();
                            }
                            // If current showing message is not null
                            if (firstShowingMessage != null) {
                                // Then looking for the top message in the most recently data
                                // To providing position persistence
                                for (int i = newMessages.size() - 1; i >= 0; i--) {
                                    if (firstShowingMessage.mLocalId == newMessages.get(i).getMessage().mLocalId) {
                                        persistedMessageIndex = i;
                                        break;
                                    }
                                }
                                // If found, then get its top offset
                                if (persistedMessageIndex >= 0) {
                                    ViewGroup viewGroup = view.getRealView();
                                    if (viewGroup != null) {
                                        View child = viewGroup.getChildAt(offset < 0 ? -offset : 0);
                                        if (child != null) {
                                            persistedMessageTop = child.getTop();
                                        }
                                    }
                                }
                            }
                            // replace messages anyway
                            replaceMessages(newMessages);
                            if (persistedMessageIndex >= 0 && persistedMessageTop != Integer.MIN_VALUE) {
                                view.setSelectionFromTop(view.getHeaderViewsCount() + persistedMessageIndex, persistedMessageTop);
                            }
                        } else {
                            // Simple replace
                            replaceMessages(newMessages);
                        }
                        finishForwardsLoad(0, "");
                    }
                }, null);
                break;
            // Shows the newest messages at the bottom and ends any backwards load; after layout, a
            // list whose top is visible starts the next backwards load at once, otherwise the
            // reminder check runs as in type 1.
            case 0:
                refreshQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) {
                            return;
                        }
                        // Scrolling to new bottom
                        replaceMessages(newMessages);
                        view.setSelectionFromTop(messages.size() + view.getHeaderViewsCount(), 0);
                        finishBackwardsLoad(0, "");
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && chatVM != null) {
                            if (view.getFirstVisiblePosition() <= view.getHeaderViewsCount()) {
                                // Same lock as in handleScrollState, so this cannot overlap a load
                                // started by scrolling.
                                if (callBack != null && !loadingBackwards && chatVM.moreBackwards()) {
                                    // Anyway lock loading
                                    loadingBackwards = true;
                                    callBack.startLoadBackwardsAnimation(new ILoadAnimation() {
                                        @Override
                                        public void onLoadMore() {
                                            chatVM.loadHistoryBackwards();
                                        }
                                    });
                                }
                            } else {
                                if (!reminderPending) {
                                    if (chatVM.getReminderNearByMessages() == null) {
                                        reminderPending = true;
                                    } else {
                                        showReminderIfNeeded(chatVM.getReminderNearByMessages(), chatVM.getUnReadMsgCount());
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            // Jumps to the bottom without touching either loading lock.
            case 4:
                refreshQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (view == null) {
                            return;
                        }
                        // Scrolling to new bottom
                        replaceMessages(newMessages);
                        view.setSelectionFromTop(messages.size() + view.getHeaderViewsCount(), 0);
                    }
                }, null);
                break;
            default:
                // Unknown types only replace the list; replaceMessages itself skips the redraw
                // when no view is bound.
                refreshQueue.enqueue(new Runnable() {
                    @Override
                    public void run() {
                        replaceMessages(newMessages);
                    }
                }, null);
                break;
        }
    }

    /**
     * Queues a list replacement that brings the message at globalPosition into view, animated or
     * as an immediate jump with that row at the top. The parameter list shadows the field, so the
     * size check compares with the newly delivered list; when globalPosition equals that size, one
     * past the last message, a running scroll is stopped before the jump.
     */
    private void applyMessageFocus(final List<MessageWrapper> messages, final int globalPosition, final boolean smoothly) {
        if (view == null) {
            return;
        }
        GLog.d(TAG, "onMessageFocusChanged focusIndex: " + globalPosition);
        refreshQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                replaceMessages(messages);
                int offsetPosition = globalPosition + view.getHeaderViewsCount();
                if (smoothly) {
                    view.smoothScrollToPosition(offsetPosition);
                } else {
                    if (globalPosition == messages.size()) {
                        view.stopScroll();
                    }
                    view.setSelectionFromTop(offsetPosition, 0);
                }
            }
        }, null);
    }

    /**
     * Acts only when an earlier check deferred the reminder; otherwise the prefetched data is not
     * used here.
     */
    private void handleReminderFetched(final List<MessageWrapper> preFetchMessages, final int countOnUnReadMessage) {
        if (reminderPending) {
            showReminderIfNeeded(preFetchMessages, countOnUnReadMessage);
        }
    }

    /**
     * Shows the reminder once the message at the top of the screen has a message id at or above
     * that of the third-last prefetched message. Example: five prefetched messages give index 2;
     * with fewer than three, or with a header at the top, the method returns without showing.
     */
    private void showReminderIfNeeded(List<MessageWrapper> preFetchMessages, int countOnUnReadMessage) {
        if (view == null || callBack == null) {
            return;
        }
        if (preFetchMessages != null && !preFetchMessages.isEmpty()) {
            int effectivePosition = view.getFirstVisiblePosition() - view.getHeaderViewsCount();
            if (effectivePosition < 0 || effectivePosition >= messages.size()) {
                return;
            }
            Message firstShowingMessage = messages.get(effectivePosition).getMessage();
            int predictPosition = preFetchMessages.size() - 3;
            if (predictPosition < 0 || predictPosition >= preFetchMessages.size()) {
                return;
            }
            Message thirdLastMessage = preFetchMessages.get(predictPosition).getMessage();
            // Show the reminder once the top visible message is not older than the third-last prefetched one
            if (thirdLastMessage != null && firstShowingMessage != null && firstShowingMessage.mMsgId >= thirdLastMessage.mMsgId) {
                callBack.showReminder(countOnUnReadMessage);
            }
        }
    }

    /**
     * Releases the backwards lock before reporting, so the callback can start another load right
     * away; the list-change path passes 0 and an empty message.
     */
    private void finishBackwardsLoad(int errorCode, String errorMsg) {
        loadingBackwards = false;
        if (callBack != null) {
            callBack.onLoadBackwardsFinished(errorCode, errorMsg);
        }
    }

    /**
     * Same pattern for the forwards lock.
     */
    private void finishForwardsLoad(int errorCode, String errorMsg) {
        loadingForwards = false;
        if (callBack != null) {
            callBack.onLoadForwardsFinished(errorCode, errorMsg);
        }
    }

    private void notifyBoundaryChanged(boolean existBackwards, boolean existForwards) {
        if (callBack != null) {
            callBack.onBoundaryOfMessageChanged(existBackwards, existForwards);
        }
    }

    private void notifyOtherUserInfoChanged(UserInfo otherUserInfo) {
        if (callBack != null) {
            callBack.onTalkOtherUserInfoChanged(otherUserInfo);
        }
    }

    private void notifySelfUserInfoChanged(UserInfo selfUserInfo) {
        if (callBack != null) {
            callBack.onSelfUserInfoChanged(selfUserInfo);
        }
    }

    private void notifySendResult(final Message sentMessage, final int errorCode, final String errorMsg) {
        // Refresh only when no queued refresh is waiting for layout
        if (view != null && layoutCallback == null) {
            view.refresh();
        }
        // The send result is passed on even when the redraw above was skipped.
        if (callBack != null) {
            callBack.onSendMessageResult(sentMessage, errorCode, errorMsg);
        }
    }

    private void refreshView() {
        // refresh list and notify view
        if (view != null && layoutCallback == null) {
            view.refresh();
        }
    }

    private void notifyDraftBoxMsg(String draft) {
        if (callBack != null) {
            callBack.onGetDraftBoxMsg(draft);
        }
    }

    /**
     * Drops queued refreshes that have not started; a refresh already waiting for layout still
     * finishes its follow-up and then finds the queue empty. Only a non-empty list triggers a
     * redraw.
     */
    private void reset() {
        reminderPending = false;
        loadingForwards = false;
        loadingBackwards = false;
        if (chatVM != null) {
            chatVM.destroy();
        }
        refreshQueue.clear();
        if (!messages.isEmpty()) {
            messages.clear();
            if (view != null) {
                view.refresh();
            }
        }
    }

    /**
     * Entries run one at a time on the main thread. busy is true from the moment an entry is
     * posted until a follow-up step finds the pending list empty, and layoutCallback is set
     * between an entry's first step and the next layout change; new entries wait in pending while
     * either holds.
     */
    private class RefreshQueue {
        final Handler handler = new Handler(Looper.getMainLooper());
        private LinkedList<Runnable> pending = new LinkedList<>();
        private boolean busy;

        private void enqueue(@NonNull final Runnable beforeLayout, @Nullable final Runnable afterLayout) {
            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    beforeLayout.run();
                    // Installed after the first step so the layout caused by its redraw or scroll
                    // change advances the queue; without a later layout change, pending entries
                    // stay queued.
                    layoutCallback = new ILayoutCallback() {
                        private boolean posted;

                        @Override
                        public void onLayout() {
                            // A layout change can fire several times; posted makes the follow-up
                            // and dequeue happen once per entry.
                            if (posted) {
                                return;
                            }
                            posted = true;
                            // Post so that it runs after the current layout pass
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (afterLayout != null) {
                                        afterLayout.run();
                                    }
                                    // Cleared before the next entry runs, because that entry
                                    // installs its own callback.
                                    layoutCallback = null;
                                    Runnable refresh = pending.pollFirst();
                                    if (refresh != null) {
                                        // The next entry runs directly inside this posted task
                                        // instead of being posted again, so busy stays true.
                                        refresh.run();
                                        GLog.d(TAG, "RefreshQueue dequeue, current size:" + pending.size());
                                    } else {
                                        busy = false;
                                    }
                                }
                            });
                        }
                    };
                }
            };
            if (layoutCallback == null && !busy) {
                busy = true;
                handler.post(refresh);
            } else {
                pending.addLast(refresh);
                GLog.d(TAG, "RefreshQueue enqueue, current size:" + pending.size());
            }
        }

        /**
         * Only unstarted entries are dropped; busy and layoutCallback keep their values.
         */
        void clear() {
            pending.clear();
        }
    }

    /**
     * Routes each VM callback into the matching ChatVV method and, as a lifecycle observer,
     * follows the bound owner.
     */
    private class IChatVMCallBackImpl implements IChatVMCallBack, LifecycleObserver {

        @Override
        public void onMessageListChanged(List<MessageWrapper> messages, int changeType) {
            ChatVV.this.applyMessageListChange(messages, changeType);
        }

        @Override
        public void onMessageListFocusChanged(final List<MessageWrapper> messages, int globalPosition, boolean smoothly) {
            ChatVV.this.applyMessageFocus(messages, globalPosition, smoothly);
        }

        @Override
        public void onSendMessageResult(Message message, int errorCode, String errorMsg) {
            ChatVV.this.notifySendResult(message, errorCode, errorMsg);
        }

        @Override
        public void onOtherShowedStatusChanged() {
            ChatVV.this.refreshView();
        }

        @Override
        public void onMessageReminderFetched(List<MessageWrapper> preFetchMessages, int unReadMsgCount) {
            ChatVV.this.handleReminderFetched(preFetchMessages, unReadMsgCount);
        }

        @Override
        public void onLoadBackwardsFailed(int errorCode, String errorMsg) {
            ChatVV.this.finishBackwardsLoad(errorCode, errorMsg);
        }

        @Override
        public void onLoadForwardsFailed(int errorCode, String errorMsg) {
            ChatVV.this.finishForwardsLoad(errorCode, errorMsg);
        }

        @Override
        public void onBoundaryOfMessageChanged(boolean existBackwards, boolean existForwards) {
            ChatVV.this.notifyBoundaryChanged(existBackwards, existForwards);
        }

        @Override
        public void onTalkOtherUserInfoChanged(UserInfo otherUserInfo) {
            ChatVV.this.notifyOtherUserInfoChanged(otherUserInfo);
        }

        @Override
        public void onSelfUserInfoChanged(UserInfo selfUserInfo) {
            ChatVV.this.notifySelfUserInfoChanged(selfUserInfo);
        }

        @Override
        public void onDraftBoxMsgChanged(String msg) {
            ChatVV.this.notifyDraftBoxMsg(msg);
        }

        /**
         * Converts visible list positions to message indices and reports whether the range lies
         * wholly outside them. Example: one header and visible positions 3 to 10 give messages 2
         * to 9; range 10..12 is not showing, range 8..12 is. Without a view everything counts as
         * not showing.
         */
        @Override
        public boolean areTheseMessageNotShowing(int startIndex, int endIndex) {
            if (view == null) {
                return true;
            }
            int start = view.getFirstVisiblePosition() - view.getHeaderViewsCount();
            int end = view.getLastVisiblePosition() - view.getHeaderViewsCount();
            return startIndex > end || endIndex < start;
        }

        /**
         * Without a callback the VM gets null for the reminder message and for the extended model
         * below.
         */
        @Override
        public IMMessage generateReminderMessage() {
            return callBack != null ? callBack.generateReminderMessage() : null;
        }

        @Override
        public MessageWrapper extendMessageModel(Message message) {
            return callBack != null ? callBack.extendMessageModel(message) : null;
        }

        /**
         * ON_ANY with owner and event parameters receives every event; only start, stop and
         * destroy are acted on.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                if (chatVM != null) {
                    chatVM.setTalking(true);
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                if (chatVM != null) {
                    chatVM.setTalking(false);
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Teardown unregisters from the lifecycle and the real view and drops view and
                // callBack, so queued refresh steps find no view and return; chatParam and chatVM
                // keep their references.
                if (chatVM != null) {
                    chatVM.destroy();
                }
                if (lifecycle != null) {
                    lifecycle.removeObserver(this);
                }
                if (view != null) {
                    view.getRealView().removeOnLayoutChangeListener(layoutChangeListener);
                    view = null;
                }
                callBack = null;
                lifecycle = null;
            }
        }
    }
}
