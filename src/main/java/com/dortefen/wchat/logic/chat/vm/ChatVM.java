/*
 * Keeps one conversation's scrolling window of messages: a list bounded by maxMessageCount and
 * ordered oldest first, its top and bottom messages, the highest msgId known for the talk, and
 * talk details such as the draft and read positions. init registers one internal listener with the
 * message, talk and user managers, and its message and talk callbacks are re-posted to the shared
 * single-thread EXECUTOR. On that thread the code checks destroyed, changes messageList and the
 * bounds, then reports to IChatVMCallBack through runOnMainThread. The expected order is
 * construction (which registers the instance in VMProvider), then init, then onLoggedIn to load
 * the talk and first page. destroy unregisters everything and queues a reset that also deletes
 * inserted temporary messages.
 */
package com.dortefen.wchat.logic.chat.vm;

import android.text.TextUtils;

import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.RecentTalkManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.ImQuoteContent;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.logic.BaseVM;
import com.dortefen.wchat.logic.VMProvider;
import com.dortefen.wchat.logic.chat.ChatParam;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.user.GroupMemberBatchRequest;
import com.dortefen.wchat.logic.user.GroupMemberRequestBean;
import com.dortefen.wchat.logic.user.IUserInfoSubscriber;
import com.dortefen.wchat.logic.user.UserInfoCacheLogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * IM聊天界面业务逻辑类
 */

public class ChatVM extends BaseVM implements IChatVM {
    protected static final String LOG_TAG = ChatVM.class.getSimpleName();

    /**
     * With zero core threads, a maximum of one thread and an unbounded queue, at most one worker
     * exists, so submitted tasks run one at a time in submission order, and the thread exits after
     * ten idle seconds. Because the field is static, every instance shares this one thread. Work
     * for one conversation can therefore wait behind another's, but reads and writes of
     * messageList and the bounds made from here do not overlap.
     */
    static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * 列表页重新加载全部数据
     */
    public final static int CHANGE_TYPE_RESET = 0;

    /**
     * 加载历史消息
     */
    public final static int CHANGE_TYPE_LOAD_BACKWARDS = 1;

    /**
     * 加载之后的消息
     */
    public final static int CHANGE_TYPE_LOAD_FORWARDS = 2;

    /**
     * 接收新消息
     */
    public final static int CHANGE_TYPE_INSERT = 3;

    /**
     * 发送消息结果
     */
    public final static int CHANGE_TYPE_SEND_RESULT = 4;

    /**
     * 删除消息
     */
    public final static int CHANGE_TYPE_DELETE = 5;

    /**
     * 替换消息
     */
    public final static int CHANGE_TYPE_REPLACE = 6;

    /**
     * Copied from the Talk in applyTalk and kept up to date by onTalkListChanged2; each change is
     * followed by onOtherShowedStatusChanged.
     */
    private long otherShowedLastMsgId;
    private String draftBoxMsg;
    /**
     * Starting msgId for the reminder prefetch in loadMessagesAfterLastShowed. It is also compared
     * with the oldest fetched message to decide where the reminder goes.
     */
    private long lastShowedMsgId;
    private int talkType;
    /**
     * Cast from the Talk's long unread count, so values beyond int range wrap.
     */
    private int unReadMsgCount;

    /**
     * Optional cache that loadTalkState checks before asking the server for the Talk.
     */
    private TalkVM talkVM;

    /**
     * Supplies otherId, otherSource and shopParams. When it is null, init and destroy skip all
     * listener registration.
     */
    private TalkOtherPair otherPair;

    ShopParams shopParams;
    String otherId;
    int otherSource;

    //控制缓存中最多保留的消息的数量
    private int maxMessageCount;
    // 第一条消息
    private volatile Message topMessage;
    // 最后一条消息
    private volatile Message bottomMessage;
    /**
     * Page prefetched by loadMessagesAfterLastShowed, with a synthetic reminder message inserted.
     * scrollToLastShowedMessage consumes it once and sets it back to null.
     */
    private List<MessageWrapper> reminderMessages;
    /**
     * Index of the reminder once the prefetched page has been prepended: 1 when the oldest fetched
     * message is exactly lastShowedMsgId, otherwise 0.
     */
    private int reminderFocusIndex;

    /**
     * Set to null in destroy. Every notify runnable checks it when it runs, not when it is posted,
     * so notifications queued before destroy are dropped.
     */
    private IChatVMCallBack callBack;

    /**
     * A value above zero makes loadTalkAndHistory open the conversation around that message
     * instead of at the newest page. It also stops applyTalk from prefetching the reminder.
     * resetState sets it to zero, so a later login opens at the newest page.
     */
    private long focusLocalId;

    private UserInfo otherUserInfo;
    private Contact selfContact;

    /**
     * When true, arriving messages are acknowledged at once. When false,
     * receivedMessageInBackground is set and the acknowledgement waits for setTalking(true).
     */
    private volatile boolean talking;
    /**
     * Both flags are changed only through updateBoundaryFlags and reset to true by resetState. The
     * load methods return at once while the matching flag is false.
     */
    private volatile boolean moreBackwards = true;
    private volatile boolean moreForwards = true;
    // 不在聊天界面时收到了新消息，进入聊天界面时再回执
    private boolean receivedMessageInBackground;

    /**
     * Number of messages asked for in each history, forward, focus and prefetch request.
     */
    int pageSize;

    /**
     * Set near the end of destroy. Executor tasks test it first because listener callbacks may
     * already be queued when destroy runs.
     */
    volatile boolean destroyed;
    /**
     * Highest msgId known for the talk, or -1 when unknown. updateLatestMsgId only raises it;
     * onMessageRemoved and resetState can lower it. isLatestLoaded compares the bottom message
     * against it.
     */
    private volatile long latestMsgId = -1;

    /**
     * A single instance serves as every listener kind, so destroy can remove exactly the object
     * that init registered.
     */
    private final InternalListenerImpl internalListener = new InternalListenerImpl();
    // 插入的临时消息的本地id，重置时从库中删除
    private final Set<Long> pendingDeleteLocalIds = new HashSet<>();
    /**
     * Index 0 holds the top (oldest) message and the last index the bottom (newest). Only a list
     * of this subclass can be trimmed with one removeRange call.
     */
    RemoveRangeArrayList<MessageWrapper> messageList = new RemoveRangeArrayList<>();

    /**
     * Looks up whatever VMProvider holds under this talk key and casts it. initFromParam stores
     * the instance there and destroy removes it.
     */
    public static ChatVM getChatVM(String talkId) {
        return (ChatVM) VMProvider.get(talkId);
    }

    /**
     * The base key is the talk id derived from the other party and shop. initFromParam registers
     * the instance under that key, so getChatVM can find it before init is called.
     */
    public ChatVM(WChatClient chatClient, ChatParam param, IChatVMCallBack callBack) {
        super(chatClient, chatClient.getTalkIdByOtherShop(param.otherPair));
        initFromParam(chatClient, param, callBack);
    }

    // 公开 removeRange 以便批量删除
    class RemoveRangeArrayList<T> extends ArrayList<T> {

        private RemoveRangeArrayList() {
        }

        /**
         * Raises the protected ArrayList.removeRange to public so prependMessages and
         * appendMessages can trim a block of entries beyond maxMessageCount.
         */
        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    /**
     * The message, send, insert, delete and talk-list callbacks only post work to EXECUTOR, so
     * they never touch messageList on the manager's thread. The two user-info callbacks run on the
     * caller's thread; they only store a field and post a notification.
     */
    private class InternalListenerImpl implements MessageManager.ReceiveMsgListener,
            MessageManager.SendIMMsgListener, MessageManager.DeleteMsgListener, MessageManager.InsertLocalMessageCb,
            RecentTalkManager.TalkChangeListener, ClientManager.LoginUserInfoListener, IUserInfoSubscriber {

        @Override
        public void msgReceived(final List<Message> messageList) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    onMessagesReceived(messageList);
                }
            });
        }

        /**
         * Runs on the calling thread. It replaces otherUserInfo and forwards the new value to the
         * UI.
         */
        @Override
        public void onUserInfoChanged(UserInfo info) {
            if (destroyed) {
                return;
            }

            otherUserInfo = info;
            notifyOtherUserInfoChanged(info);
        }

        @Override
        public void onAfterSaveMessage(final Message message, final int errorCode, final String errorMessage) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    onMessageSaved(message, errorCode, errorMessage);
                }
            });
        }

        @Override
        public void onSendMessageResult(final Message message, final int errorCode, final String errorMessage) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    onSendResult(message, errorCode, errorMessage);
                }
            });
        }

        @Override
        public void onInsertLocalMessage(final int errorCode, final String errorMessage, final Message message) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    onInsertResult(errorCode, errorMessage, message);
                }
            });
        }

        /**
         * The delete listener is registered globally, so the event carries its own otherId and
         * otherSource. onDeleteResult ignores deletions that belong to other talks.
         */
        @Override
        public void onAfterDeleteMessage(final int errorCode, final String errorMessage, final String otherId, final int otherSource, final long localId) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    onDeleteResult(errorCode, errorMessage, otherId, otherSource, localId);
                }
            });
        }


        /**
         * The target has a different name because, inside this inner class, a call to
         * onTalkListChanged would resolve to this method and recurse instead of reaching the outer
         * class.
         */
        @Override
        public void onTalkListChanged(final List<Talk> talks) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    onTalkListChanged2(talks);
                }
            });
        }

        /**
         * The parameter shadows the outer field, so the assignment needs ChatVM.this.
         */
        @Override
        public void onLoginUserInfoChanged(Contact selfContact) {
            if (destroyed) {
                return;
            }

            ChatVM.this.selfContact = selfContact;
            notifySelfUserInfoChanged(selfContact);
        }
    }

    /**
     * Copies the request parameters, clamps the window size and stores shop identity. The instance
     * is registered in VMProvider last, after every field has been set.
     */
    private void initFromParam(WChatClient chatClient, ChatParam param, IChatVMCallBack callBack) {
        this.chatClient = chatClient;
        this.otherPair = param.otherPair;

        this.focusLocalId = param.focusMessageLocalId;
        this.pageSize = param.msgCountPerRequest;
        this.talkType = param.talkType;
        this.maxMessageCount = param.maxMsgCountOnUI;

        // Clamps the window size to between 100 and 200 inclusive: a request for 50 becomes 100,
        // 500 becomes 200, and 150 is kept.
        if (this.maxMessageCount < 100) {
            this.maxMessageCount = 100;
        } else if (this.maxMessageCount > 200) {
            this.maxMessageCount = 200;
        }

        this.talkVM = param.talkCache;

        this.callBack = callBack;

        if (otherPair != null) {
            this.otherId = otherPair.getOtherId();
            this.otherSource = otherPair.getOtherSource();
            this.shopParams = otherPair.getShopParams();
        }

        VMProvider.put(getKey(), this);
    }

    /**
     * Activates the talk, subscribes to the other user's info, and registers the listener for talk
     * lists, received messages, sends, local inserts, deletes and login-user changes. All of this
     * is done before super.init. Nothing is registered when chatClient or otherPair is null.
     */
    @Override
    public void init() {
        if (chatClient != null && otherPair != null) {
            chatClient.getRecentTalkManager(otherPair.getShopParams()).activeTalk(otherId, otherSource);

            UserInfoCacheLogic.getUserInfoCacheLogic(chatClient).addShopUserInfoSubscriber(otherId, otherSource, shopParams, internalListener);

            chatClient.getRecentTalkManager(otherPair.getShopParams()).registerTalkListChangeListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).regReceiveMsgListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).addGlobalSendMsgListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).addGlobalInsertMsgListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).addGlobalDeleteMsgListener(internalListener);

            chatClient.getClientManager().addLoginUserInfoListener(internalListener);
        }

        super.init();
    }

    /**
     * Order matters here. callBack is cleared first so queued UI notifications drop, and the talk
     * is deactivated and unregistered. The talk is acknowledged only if nothing arrived while the
     * user was not talking. destroyed is set before resetAndDeleteTemp is queued, so tasks already
     * waiting on EXECUTOR see it and return before the reset runs.
     */
    @Override
    public void destroy() {
        super.destroy();

        callBack = null;

        VMProvider.remove(getKey());

        if (chatClient != null && otherPair != null) {
            chatClient.getRecentTalkManager(otherPair.getShopParams()).deactiveTalk(otherId, otherSource);

            if (!receivedMessageInBackground) {
                chatClient.getRecentTalkManager(otherPair.getShopParams()).ackTalkShow(otherId, otherSource);
            }

            chatClient.getRecentTalkManager(otherPair.getShopParams()).unRegisterTalkListChangeListener(internalListener);
            UserInfoCacheLogic.getUserInfoCacheLogic(chatClient).removeUserInfoSubscriber(otherId, otherSource, internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).unregReceiveMsgListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).removeGlobalSendMsgListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).removeGlobalDeleteMsgListener(internalListener);
            chatClient.getMessageManager(otherPair.getShopParams()).removeGlobalInsertMsgListener(internalListener);

            chatClient.getClientManager().removeLoginUserInfoListener(internalListener);
        }

        destroyed = true;

        resetAndDeleteTemp();
    }

    /**
     * Returns a member only when otherSource is at least 10000; for lower sources it returns null.
     * A null chatClient is logged but the lookup still proceeds.
     */
    @Override
    public GroupMember getGroupMember(String id, int source) {
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
        }

        if (otherSource >= 10000) {
            return UserInfoCacheLogic.getUserInfoCacheLogic(chatClient).getGroupMember(otherId, otherSource, id, source);
        }

        return null;
    }

    @Override
    public List<MessageWrapper> getReminderNearByMessages() {
        return reminderMessages;
    }

    /**
     * Filters a snapshot of the window on EXECUTOR and delivers the list through runOnMainThread;
     * with a null callback the scan still runs but nothing is delivered. A text message quoting an
     * image is included whatever showType holds. For example, with {"image"}, image messages and
     * image-quoting texts are returned, while plain texts are left out.
     */
    @Override
    public void getSpecificTypeMessagesAsync(final String[] showType, final CallBack callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<Message> messages = new ArrayList<>();
                for (MessageWrapper wrap : messageList) {
                    if (wrap == null) {
                        continue;
                    }
                    Message message = wrap.getMessage();
                    if (message == null) {
                        continue;
                    }
                    if (message.getMsgContent().getShowType().equals("text")) { //引用了图片的文本消息也算在内
                        IMTextMsg textMsg = (IMTextMsg) message.getMsgContent();
                        ImQuoteContent refer = textMsg.imQuoteContent;
                        if (refer != null && refer.quotedShowType.equals("image")) {
                            messages.add(message);
                            continue;
                        }
                    }
                    for (String type : showType) {
                        if (message.getMsgContent().getShowType().equals(type)) {
                            messages.add(message);
                            break;
                        }
                    }
                }
                if (callBack != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onGetMessages(messages);
                        }
                    });
                }
            }
        });
    }

    @Override
    public UserInfo getOtherUserInfo() {
        return otherUserInfo;
    }

    @Override
    public Contact getSelfUserInfo() {
        return selfContact;
    }

    @Override
    public long getOtherShowedLastMsgId() {
        return otherShowedLastMsgId;
    }


    @Override
    public String getDraftBoxMsg() {
        return draftBoxMsg;
    }

    @Override
    public int getTalkType() {
        return talkType;
    }

    @Override
    public String getOtherId() {
        return otherId;
    }

    @Override
    public int getOtherSource() {
        return otherSource;
    }

    @Override
    public boolean isTalking() {
        return talking;
    }

    @Override
    public int getUnReadMsgCount() {
        return unReadMsgCount;
    }


    /**
     * @return 参考 {@link com.common.gmacs.core.Gmacs.RoleType}
     */
    @Override
    public int getRole() {
        // A role is worked out only when the shop source is 9999 and the shop id is non-empty;
        // otherwise OTHER_ROLE is returned. For example, with shop (S1, 9999): other (S1, 9999)
        // gives SHOP_KH_ROLE, and other (U5, 2) gives SHOP_KF_ROLE.
        if (chatClient == null || shopParams == null ||
                TextUtils.isEmpty(shopParams.getShopId()) || (shopParams.getShopSource() != 9999)) {
            return Gmacs.RoleType.OTHER_ROLE.getRoleType();
        }
        if (TextUtils.isEmpty(otherId) || otherSource  <0){
            return Gmacs.RoleType.OTHER_ROLE.getRoleType();
        }
        if (otherId.equals(shopParams.getShopId()) && otherSource == shopParams.getShopSource()) { // 如果对方信息就是自己的店信息，则表示自己是客服
            return Gmacs.RoleType.SHOP_KH_ROLE.getRoleType();
        } else { //否则此时自己是咨询者
            return Gmacs.RoleType.SHOP_KF_ROLE.getRoleType();
        }
    }

    @Override
    public ShopParams getShopParams() {
        return shopParams;
    }

    /**
     * Loads the page older than the current top. A top id of -1 marks the first load into an empty
     * window. The top is read again when the reply arrives: a later load whose top moved during
     * the request is reported as a failure, and the first load has duplicates removed instead. A
     * successful empty reply clears moreBackwards.
     */
    @Override
    public void loadHistoryBackwards() {
        if (!moreBackwards) {
            return;
        }
        // Captured before the async request so the reply can tell whether messages were added to
        // the list in the meantime.
        final long topMsgLocalId = getTopLocalId();
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
            return;
        }
        chatClient.getMessageManager(shopParams).getHistoryAsync(otherId, otherSource, topMsgLocalId, pageSize, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(final int errorCode, final String errorMessage, final List<Message> msgList) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }

                        if (msgList != null && msgList.size() > 0) {
                            long currentTopMessageLocalId = getTopLocalId();
                            if (topMsgLocalId == -1) {
                                updateLatestMsgId(msgList.get(0));
                                // 初始加载的时候，有消息增加时，加载出来的内容会包含已经加载的，这里要去掉
                                if (topMsgLocalId != currentTopMessageLocalId) {
                                    // Removes each fetched message whose localId is already in the
                                    // window, for example messages received while the first page
                                    // was loading. i-- makes up for the shift after removal: with
                                    // [L9, L8] and L9 already present, index 0 is removed and L8
                                    // is checked next at index 0.
                                    for (int i = 0; i < msgList.size(); i++) {
                                        for (MessageWrapper msgWrapper : messageList) {
                                            if (msgWrapper == null) {
                                                continue;
                                            }
                                            Message msg = msgWrapper.getMessage();
                                            if (msg != null && msg.mLocalId == msgList.get(i).mLocalId) {
                                                msgList.remove(i);
                                                i--;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (topMsgLocalId != currentTopMessageLocalId) { //如果在请求历史消息的过程中插入了新消息请求历史无效
                                // If the window was cleared while the request was in flight (top
                                // back to -1), the reply is still applied instead of rejected.
                                if (currentTopMessageLocalId != -1) {
                                    notifyBackwardsFailed(errorCode, errorMessage);
                                    return;
                                }
                            }
                            // The first load is reported as CHANGE_TYPE_RESET and later ones as
                            // CHANGE_TYPE_LOAD_BACKWARDS, once group-member filling calls back.
                            List<MessageWrapper> wrapperList = wrapMessages(msgList);
                            prependMessages(wrapperList, new FillGroupMemberInfoCb() {
                                @Override
                                public void done() {
                                    if (topMsgLocalId == -1) {
                                        notifyMessageListChanged(CHANGE_TYPE_RESET);
                                    } else {
                                        notifyMessageListChanged(CHANGE_TYPE_LOAD_BACKWARDS);
                                    }
                                }
                            });
                        } else {
                            // An empty reply is reported as a failure even with errorCode 0. With
                            // errorCode 0 it also means the oldest message has been reached, so
                            // moreBackwards becomes false.
                            notifyBackwardsFailed(errorCode, errorMessage);
                            if (errorCode == 0) {
                                boolean needToNotifyMessageBoundary = updateBoundaryFlags(false, !isLatestLoaded());
                                if (needToNotifyMessageBoundary) {
                                    notifyBoundaryChanged();
                                }
                            }
                        }
                        // The talk is acknowledged after the first page is handled, whether that
                        // page was empty or not, unless the instance was destroyed.
                        if (topMsgLocalId == -1) {
                            //首次加载后回执会话
                            chatClient.getRecentTalkManager(shopParams).ackTalkShow(otherId, otherSource);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads messages newer than the current bottom. If the bottom moved during the request, the
     * reply is dropped and reported as a failure rather than appended at the wrong place. Unless
     * destroyed, the talk is acknowledged after every reply. Empty replies do not change
     * moreForwards.
     */
    @Override
    public void loadHistoryForwards() {
        if (!moreForwards) {
            return;
        }
        final long bottomMessageLocalId = getBottomLocalId();
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
            return;
        }
        chatClient.getMessageManager(shopParams).getHistoryAfterAsync(otherId, otherSource, bottomMessageLocalId, pageSize, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(final int errorCode, final String errorMessage, final List<Message> msgList) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }

                        if (msgList != null && !msgList.isEmpty()) {
                            long currentBottomMessageLocalId = getBottomLocalId();
                            if (bottomMessageLocalId == currentBottomMessageLocalId) {
                                appendMessages(wrapMessages(msgList), new FillGroupMemberInfoCb() {
                                    @Override
                                    public void done() {
                                        notifyMessageListChanged(CHANGE_TYPE_LOAD_FORWARDS);
                                    }
                                });
                            } else {
                                notifyForwardsFailed(errorCode, errorMessage);
                            }
                        } else {
                            notifyForwardsFailed(errorCode, errorMessage);
                        }
                        chatClient.getRecentTalkManager(shopParams).ackTalkShow(otherId, otherSource);
                    }
                });
            }
        });
    }

    /**
     * If the newest messages are already in the window, only a focus event at messageList.size()
     * is sent. Otherwise the newest page replaces the whole window and focus moves to that page's
     * size. On an error or an empty reply the window is left as it was and no focus event is sent.
     */
    @Override
    public void focusToLatestMessage() {
        if (!isLatestLoaded()) {
            if (chatClient == null) {
                GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
                return;
            }
            chatClient.getMessageManager(shopParams).getHistoryAsync(otherId, otherSource, -1, pageSize, new MessageManager.GetHistoryMsgCb() {
                @Override
                public void done(final int errorCode, final String errorMessage, final List<Message> msgList) {
                    EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }

                            if (errorCode == 0 && msgList != null && !msgList.isEmpty()) {
                                // Clearing first unsubscribes group-member lookups for the old
                                // window, so the new page is not appended to messages far away
                                // from it.
                                clearMessages();
                                updateLatestMsgId(msgList.get(0));

                                appendMessages(wrapMessages(msgList), new FillGroupMemberInfoCb() {
                                    @Override
                                    public void done() {
                                        notifyFocusChanged(msgList.size(), false);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            notifyFocusChanged(messageList.size(), false);
        }
    }

    /**
     * Replaces the window with the prefetched reminder page, focusing the reminder with animation.
     * reminderMessages is set to null before prepending, so a second call does nothing until
     * another prefetch happens.
     */
    @Override
    public void scrollToLastShowedMessage() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }

                if (reminderMessages != null && !reminderMessages.isEmpty()) {
                    syncReminderMessages();

                    clearMessages();

                    final List<MessageWrapper> list = reminderMessages;
                    reminderMessages = null;
                    prependMessages(list, new FillGroupMemberInfoCb() {
                        @Override
                        public void done() {
                            notifyFocusChanged(reminderFocusIndex, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Swaps each prefetched wrapper for the live wrapper with the same localId from the current
     * window, so state already gathered for that message is kept. The reminder is skipped by its
     * send status 6 because it shares the localId of a real message. This must run before
     * clearMessages empties the list it reads.
     */
    private void syncReminderMessages() {
        for (int i = 0; i < reminderMessages.size(); i++) {
            for (MessageWrapper each : messageList) {
                if (reminderMessages.get(i).getMessage().mLocalId == each.getMessage().mLocalId &&
                        reminderMessages.get(i).getMessage().getSendStatus() != 6) {
                    reminderMessages.set(i, each);
                }
            }
        }
    }

    @Override
    public boolean moreBackwards() {
        return moreBackwards;
    }

    @Override
    public boolean moreForwards() {
        return moreForwards;
    }

    /**
     * On a change from not talking to talking, a message received in the background triggers the
     * deferred acknowledgement and the flag is cleared.
     */
    @Override
    public void setTalking(boolean talking) {
        if (!this.talking && talking && receivedMessageInBackground) {
            if (chatClient == null) {
                return;
            }
            chatClient.getRecentTalkManager(shopParams).ackTalkShow(otherId, otherSource);
            receivedMessageInBackground = false;
        }

        this.talking = talking;
    }

    /**
     * Checks that the temporary message's sender and receiver fit the current role or talk type.
     * It then inserts the message locally and records its localId so that a later reset deletes it
     * from the store. If the instance has been destroyed by the time the insert returns, the
     * message is deleted at once.
     */
    @Override
    public void insertTempMessage(Message.MessageUserInfo sender, Message.MessageUserInfo receiver, String strRefer, IMMessage messageContent) {
        if (null == messageContent) {
            GLog.e(LOG_TAG, "临时消息为空");
            return;
        }
        if (sender == null || sender.mUserId == null) {
            GLog.e(LOG_TAG, "临时消息的发送方信息非法");
            return;
        }
        if (receiver == null || receiver.mUserId == null) {
            GLog.e(LOG_TAG, "临时消息的接收方信息非法");
            return;
        }

        //根据身份校验发送方和接收方，临时消息接收人必须为用户自己或者目前聊天对象
        if (getRole() == Gmacs.RoleType.SHOP_KH_ROLE.getRoleType()) { //客服身份，临时消息的接收人必须是用户
            // The caller's sender object is changed in place to carry the shop identity.
            sender.mUserId = shopParams.getShopId();
            sender.mUserSource = shopParams.getShopSource();
            boolean isTemporary = receiver.mUserId.equals(otherId) && receiver.mUserSource == otherSource;
            if (!isTemporary) {
                GLog.e(LOG_TAG, "客服身份，临时消息的接收方必须是用户");
                return;
            }
        } else if (Gmacs.TalkType.TALKTYPE_GROUP.getValue() == talkType) { //群聊
            if (!receiver.mUserId.equals(otherId)) {
                GLog.e(LOG_TAG, "群聊临时消息的接收方必须是群");
                return;
            }
        } else { //非客服，非群聊
            // In one-to-one talks either direction is accepted: from the other party to the
            // logged-in user, or from the logged-in user to the other party.
            boolean receiveByMe = receiver.mUserId.equals(chatClient.getUserId()) && receiver.mUserSource == chatClient.getSource() &&
                    sender.mUserId.equals(otherId) && sender.mUserSource == otherSource;
            boolean receiverByOther = receiver.mUserId.equals(otherId) && receiver.mUserSource == otherSource &&
                    sender.mUserId.equals(chatClient.getUserId()) && sender.mUserSource == chatClient.getSource();
            if (!receiveByMe && !receiverByOther) {
                GLog.e(LOG_TAG, "非群聊，临时消息的接收方和发送方必须是聊天双方");
                return;
            }
        }
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
            return;
        }
        chatClient.getMessageManager(shopParams).insertTempMessage(talkType, sender, receiver, strRefer, messageContent, new MessageManager.InsertLocalMessageCb() {
            @Override
            public void onInsertLocalMessage(final int errorCode, final String errorMessage, final Message message) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A reset queued by destroy may already have run, so an id added to
                        // pendingDeleteLocalIds now would never be deleted. It is removed directly
                        // instead.
                        if (destroyed) {
                            //已销毁时直接删除这条临时消息
                            chatClient.getMessageManager(shopParams).deleteMsgByLocalIdAsync(otherId, otherSource, message.mLocalId, null);
                        } else {
                            pendingDeleteLocalIds.add(message.mLocalId);
                            onInsertResult(errorCode, errorMessage, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Login loads the talk state and the first page.
     */
    @Override
    protected void onLoggedIn() {
        loadTalkAndHistory();
    }

    /**
     * Logout and a user change (next method) both drop the window and delete inserted temporary
     * messages.
     */
    @Override
    protected void onLoggedOut() {
        resetAndDeleteTemp();
    }

    @Override
    protected void onUserChanged() {
        resetAndDeleteTemp();
    }

    /**
     * Order is kept. The UI callback may supply a custom wrapper, and DeflateMessageExtend is used
     * otherwise. callBack is read once into a local so a destroy on another thread cannot null it
     * between the check and the call.
     */
    final List<MessageWrapper> wrapMessages(List<Message> messages) {
        List<MessageWrapper> wrapperList = new ArrayList<>(messages.size());
        for (Message message : messages) {
            MessageWrapper wrapper = null;
            IChatVMCallBack callBack = this.callBack;
            if (callBack != null) {
                wrapper = callBack.extendMessageModel(message);
            }
            if (wrapper == null) {
                wrapper = new DeflateMessageExtend();
            }
            wrapper.setMessage(message);
            wrapperList.add(wrapper);
        }
        return wrapperList;
    }

    /**
     * True for an empty window or when the bottom msgId has reached latestMsgId. For example,
     * latest 120 with bottom 118 gives false, which keeps moreForwards true.
     */
    final boolean isLatestLoaded() {
        return bottomMessage == null || bottomMessage.mMsgId >= latestMsgId;
    }

    /**
     * True for an empty window or when the top message's mLinkMsgId equals -3; prepend and append
     * turn this into moreBackwards = false.
     */
    private boolean isFirstMessageUnlinked() {
        return topMessage == null || topMessage.mLinkMsgId == -3L;
    }

    /**
     * The talk state load is asynchronous, so the history request starts before the Talk has been
     * applied.
     */
    private void loadTalkAndHistory() {
        loadTalkState();
        if (focusLocalId <= 0) {
            loadHistoryBackwards();
        } else {
            loadFocusPosition();
        }
    }

    /**
     * Leaves messageList alone; resetAndDeleteTemp clears it just before calling this.
     */
    private void resetState() {
        topMessage = null;
        bottomMessage = null;
        latestMsgId = -1;
        focusLocalId = 0;

        moreBackwards = true;
        moreForwards = true;
    }

    /**
     * Uses the cached Talk when talkVM has one under this talk id, and falls back to the server
     * otherwise.
     */
    private void loadTalkState() {
        if (chatClient == null) {
            return;
        }

        if (talkVM != null) {
            String key = chatClient.getTalkIdByOtherShop(otherPair);
            Talk result = talkVM.getTalk(key);
            if (result != null) {
                applyTalk(result);
            } else {
                fetchTalkFromServer();
            }
        } else {
            fetchTalkFromServer();
        }
    }

    private void fetchTalkFromServer() {
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
            return;
        }
        // errorCode is ignored here; applyTalk skips a null Talk. This callback runs off EXECUTOR,
        // but applyTalk posts its work there.
        chatClient.getRecentTalkManager(shopParams).getTalkByIdAsync(otherId, otherSource, new RecentTalkManager.GetTalkByIdCb() {
            @Override
            public void done(int errorCode, String errorMessage, Talk talk) {
                if (destroyed) {
                    return;
                }

                applyTalk(talk);
            }
        });
    }


    /**
     * Copies the talk's draft, read positions, type and unread count on EXECUTOR. The UI is told
     * about the other side's read position only when messages are shown. latestMsgId is raised
     * from the talk's last message. The reminder prefetch starts only when no focus message is
     * requested, the unread count is positive and lastShowedMsgId is known.
     */
    private void applyTalk(final Talk result) {
        if (null != result) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    draftBoxMsg = result.mDraftBoxMsg;
                    otherShowedLastMsgId = result.otherShowedLastMsgId;
                    lastShowedMsgId = result.lastShowedMsgId;
                    talkType = result.mTalkType;
                    unReadMsgCount = (int) result.mNoReadMsgCount;

                    if (!messageList.isEmpty()) {
                        notifyOtherShowedChanged();
                    }
                    notifyDraftChanged();

                    updateLatestMsgId(result.getLastMessage());

                    if (focusLocalId <= 0 && result.mNoReadMsgCount > 0 && result.lastShowedMsgId > 0) {
                        loadMessagesAfterLastShowed();
                    }
                }
            });
        }
    }

    /**
     * Fetches messages after lastShowedMsgId and builds a reminder message that copies the
     * identity, parties and time of the last entry in the reply. The reminder is stored with the
     * page for scrollToLastShowedMessage. Nothing happens if the reply fails or is empty, if the
     * UI callback is gone, or if the UI supplies no reminder content.
     */
    private void loadMessagesAfterLastShowed() {
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
            return;
        }
        chatClient.getMessageManager(shopParams).getMessagesAfterMessageIdAsync(otherId, otherSource, lastShowedMsgId, pageSize, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(final int errorCode, String s, final List<Message> msgList) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0 && msgList != null && !msgList.isEmpty() && callBack != null) {
                            final Message lastShowedMessage = msgList.get(msgList.size() - 1);
                            IMMessage reminder = callBack.generateReminderMessage();

                            if (reminder == null) {
                                return;
                            }

                            Message remainderMessage = new Message();
                            remainderMessage.mLocalId = lastShowedMessage.mLocalId;
                            remainderMessage.mMsgId = lastShowedMessage.mMsgId;
                            remainderMessage.mSenderInfo = lastShowedMessage.mSenderInfo;
                            remainderMessage.mReceiverInfo = lastShowedMessage.mReceiverInfo;
                            remainderMessage.mTalkType = lastShowedMessage.mTalkType;
                            remainderMessage.setMsgContent(reminder);
                            remainderMessage.mMsgUpdateTime = lastShowedMessage.mMsgUpdateTime;
                            // Status 6 marks this synthetic message; syncReminderMessages checks
                            // for it to skip the reminder.
                            remainderMessage.setMsgSendStatus(6);

                            // With [M4, M3, M2, M1] where M1 is exactly lastShowedMsgId, the
                            // reminder goes just before M1, giving [M4, M3, M2, R, M1]. Prepending
                            // inserts each entry at index 0 and so reverses the page, which puts R
                            // at index 1. Otherwise R is appended last and ends up at index 0.
                            if (lastShowedMessage.mMsgId == lastShowedMsgId) {
                                msgList.add(msgList.size() - 1, remainderMessage);
                                reminderFocusIndex = 1;
                            } else {
                                msgList.add(remainderMessage);
                                reminderFocusIndex = 0;
                            }

                            reminderMessages = wrapMessages(msgList);
                            notifyReminderFetched(reminderMessages, unReadMsgCount);
                        }
                    }
                });

            }
        });
    }

    /**
     * This and the notify methods below post to runOnMainThread and check callBack inside the
     * runnable, because destroy may clear it after posting.
     */
    private void notifyOtherUserInfoChanged(final UserInfo otherUserInfo) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onTalkOtherUserInfoChanged(otherUserInfo);
                }
            }
        });
    }

    private void notifySelfUserInfoChanged(final UserInfo selfUserInfo) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSelfUserInfoChanged(selfUserInfo);
                }
            }
        });
    }

    /**
     * Passes the live messageList, not a copy, so the UI sees the list as it is when the runnable
     * runs.
     */
    private void notifyMessageListChanged(final int changeType) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onMessageListChanged(messageList, changeType);
                }
            }
        });
    }

    private void notifySendResult(final Message msg, final int errorCode, final String errorMessage) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSendMessageResult(msg, errorCode, errorMessage);
                }
            }
        });
    }

    private void notifyOtherShowedChanged() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onOtherShowedStatusChanged();
                }
            }
        });
    }

    private void notifyFocusChanged(final int focusIndex, final boolean animation) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onMessageListFocusChanged(messageList, focusIndex, animation);
                }
            }
        });
    }

    private void notifyReminderFetched(final List<MessageWrapper> preFetchMessages, final int unReadCount) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onMessageReminderFetched(preFetchMessages, unReadCount);
                }
            }
        });
    }

    private void notifyForwardsFailed(final int errorCode, final String errorMessage) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onLoadForwardsFailed(errorCode, errorMessage);
                }
            }
        });
    }

    private void notifyBackwardsFailed(final int errorCode, final String errorMessage) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onLoadBackwardsFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Reads both flags when the runnable runs, so the values reported may be newer than the change
     * that triggered the post.
     */
    final void notifyBoundaryChanged() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onBoundaryOfMessageChanged(moreBackwards, moreForwards);
                }
            }
        });
    }

    /**
     * The draft is read when the runnable runs, and an empty draft produces no callback.
     */
    private void notifyDraftChanged() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(draftBoxMsg) && callBack != null) {
                    callBack.onDraftBoxMsgChanged(draftBoxMsg);
                }
            }
        });
    }

    /**
     * The merged list is later messages, then the focus message, then earlier ones, and focusIndex
     * is the number of later messages. Prepending reverses it, so the focus ends up at size - 1 -
     * focusIndex. With 3 later, 1 focus and 5 earlier, size 9 gives index 5, right after the five
     * earlier messages.
     */
    private void loadFocusPosition() {
        loadFocusMessages(focusLocalId, new OnGetFocusMessagesCb() {
            @Override
            public void onGetFocusMessages(final int focusIndex, final List<Message> messages) {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }

                        prependMessages(wrapMessages(messages), new FillGroupMemberInfoCb() {
                            @Override
                            public void done() {
                                notifyFocusChanged(messages.size() - 1 - focusIndex, false);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Chains three requests one after another: the focus message itself, the page before it and
     * the page after it. Error codes are ignored and null replies count as empty. The callback
     * runs on the manager's callback thread, which is why loadFocusPosition moves the result to
     * EXECUTOR.
     */
    private void loadFocusMessages(final long focusLocalId, final OnGetFocusMessagesCb callback) {
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
            return;
        }
        chatClient.getMessageManager(shopParams).getMessagesAsync(otherId, otherSource, new long[]{focusLocalId}, new MessageManager.GetHistoryMsgCb() {
            @Override
            public void done(int errorCode, String errorMessage, final List<Message> focusMessages) {
                chatClient.getMessageManager(shopParams).getHistoryAsync(otherId, otherSource, focusLocalId, pageSize, new MessageManager.GetHistoryMsgCb() {
                    @Override
                    public void done(int errorCode, final String errorMessage, final List<Message> earlierMessages) {
                        chatClient.getMessageManager(shopParams).getHistoryAfterAsync(otherId, otherSource, focusLocalId, pageSize, new MessageManager.GetHistoryMsgCb() {
                            @Override
                            public void done(int errorCode, String errorMessage, final List<Message> laterMessages) {
                                List<Message> messages = new ArrayList<>();
                                if (laterMessages != null) {
                                    messages.addAll(laterMessages);
                                }
                                if (focusMessages != null) {
                                    messages.addAll(focusMessages);
                                }
                                if (earlierMessages != null) {
                                    messages.addAll(earlierMessages);
                                }

                                if (callback != null) {
                                    callback.onGetFocusMessages(laterMessages == null ? 0 : laterMessages.size(), messages);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * -1 stands for an empty window. loadHistoryBackwards treats it as the first load, and
     * focusToLatestMessage passes the same -1 to fetch the newest page.
     */
    final long getTopLocalId() {
        return topMessage != null ? topMessage.mLocalId : -1L;
    }

    final long getBottomLocalId() {
        return bottomMessage != null ? bottomMessage.mLocalId : -1L;
    }

    /**
     * Inserts older messages at the front. If the window then exceeds maxMessageCount and the UI
     * reports that the range is not showing (or there is no UI), the newest end is trimmed. For
     * example, max 100 with 40 prepended onto 90 gives 130 entries; the UI is asked about indices
     * 60 to 89, and indices 100 to 129 are removed. Bounds are forced to the list ends when the
     * list was empty or trimmed.
     */
    private void prependMessages(final List<MessageWrapper> messages, final FillGroupMemberInfoCb callback) {
        if (messages != null && messages.size() > 0) {
            boolean refreshMarkedMsgByForce = messageList.isEmpty();

            insertMessages(messages, 0);

            if (messageList.size() > maxMessageCount) {
                if (callBack == null ||
                        callBack.areTheseMessageNotShowing(maxMessageCount - messages.size(), messageList.size() - 1 - messages.size())) {
                    sortMessages(messageList);
                    for (int i = maxMessageCount; i < messageList.size(); i++) {
                        unfillGroupMember(messageList.get(i));
                    }
                    messageList.removeRange(maxMessageCount, messageList.size());
                    refreshMarkedMsgByForce = true;
                }
            }

            resetBounds(refreshMarkedMsgByForce,
                    messageList.get(0).getMessage(),
                    messageList.get(messageList.size() - 1).getMessage());

            final boolean needToNotifyMessageBoundary = updateBoundaryFlags(!isFirstMessageUnlinked(), !isLatestLoaded());
            fillGroupMembers(messages, new FillGroupMemberInfoCb() {
                @Override
                public void done() {
                    if (callback != null) {
                        callback.done();
                    }

                    if (needToNotifyMessageBoundary) {
                        notifyBoundaryChanged();
                    }
                }
            });
        }
    }

    /**
     * Inserting each wrapper at the same index reverses the batch: [m30, m20, m10] at index 0
     * becomes [m10, m20, m30]. A self-sent message found in the manager's sending map by UUID is
     * replaced by that in-flight Message instance. Wrappers without a message are not inserted.
     */
    private void insertMessages(List<MessageWrapper> messages, int index) {
        if (messages.isEmpty()) {
            return;
        }

        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
        }
        ConcurrentHashMap<String, Message> sendingMessageMap = chatClient.getMessageManager(shopParams).getSendingMessageMap();

        boolean sendingMessageEmpty = (sendingMessageMap == null || sendingMessageMap.isEmpty());

        for (int i = 0; i < messages.size(); i++) {
            MessageWrapper wrapper = messages.get(i);

            Message message = wrapper.getMessage();

            if (message == null) {
                continue;
            }

            if (!sendingMessageEmpty && message.isSentBySelf && !TextUtils.isEmpty(message.mUUID)) {

                Message sendingMessage = sendingMessageMap.get(message.mUUID);
                if (sendingMessage != null) {
                    wrapper.setMessage(sendingMessage);
                }
            }

            messageList.add(index, wrapper);
        }
    }

    /**
     * The parameter shadows the field, so this.messageList is the window. Every window entry whose
     * localId matches is replaced and unsubscribed. All replacement wrappers are then filled and
     * reported as CHANGE_TYPE_REPLACE, whether they matched or not.
     */
    private void replaceMessages(List<MessageWrapper> messageList){
        if (messageList.isEmpty()) {
            return;
        }

        for (MessageWrapper newMessageWrapper : messageList) {
            final Message replaceMessage = newMessageWrapper.getMessage();
            if (replaceMessage == null) {
                continue;
            }
            for (int i = 0; i < this.messageList.size(); i++) {
             MessageWrapper wrapper = this.messageList.get(i);
             Message message = wrapper.getMessage();
             if (message != null && message.mLocalId == replaceMessage.mLocalId){
                 unfillGroupMember(wrapper);
                 this.messageList.set(i,newMessageWrapper);
             }
            }
        }
        fillGroupMembers(messageList, new FillGroupMemberInfoCb() {
            @Override
            public void done() {
                notifyMessageListChanged(CHANGE_TYPE_REPLACE);
            }
        });
    }

    /**
     * Both flags are written only when at least one differs, and the return value tells the caller
     * whether to send a boundary notification.
     */
    private boolean updateBoundaryFlags(boolean moreBackwards, boolean moreForwards) {
        boolean needToNotifyMessageBoundary = this.moreBackwards != moreBackwards || this.moreForwards != moreForwards;
        if (needToNotifyMessageBoundary) {
            this.moreBackwards = moreBackwards;
            this.moreForwards = moreForwards;
        }
        return needToNotifyMessageBoundary;
    }

    /**
     * Appends newer messages, re-sorts the whole window, and trims the oldest end when the window
     * exceeds maxMessageCount and the UI allows it. For example, max 100 with 104 entries asks
     * about indices 0 to 3 and removes those four. Bounds are then reset and the boundary flags
     * recomputed.
     */
    private void appendMessages(final List<MessageWrapper> messages, final FillGroupMemberInfoCb callback) {
        if (messages == null || messages.size() <= 0) {
            return;
        }

        int startIndex = messageList.size();
        boolean refreshMarkedByForce = messageList.isEmpty();

        insertMessages(messages, startIndex);
        // Sorting is needed because insertMessages reverses the batch, and a new batch can
        // interleave with messages already shown.
        sortMessages(messageList);

        if (messageList.size() > maxMessageCount) {
            if (callBack == null ||
                    callBack.areTheseMessageNotShowing(0, messageList.size() - maxMessageCount - 1)) {
                sortMessages(messageList);
                for (int i = 0; i < messageList.size() - maxMessageCount; i++) {
                    unfillGroupMember(messageList.get(i));
                }
                messageList.removeRange(0, messageList.size() - maxMessageCount);
                refreshMarkedByForce = true;
            }
        }

        resetBounds(refreshMarkedByForce,
                messageList.get(0).getMessage(),
                messageList.get(messageList.size() - 1).getMessage());

        final boolean needToNotifyMessageBoundary = updateBoundaryFlags(!isFirstMessageUnlinked(), !isLatestLoaded());

        fillGroupMembers(messages, new FillGroupMemberInfoCb() {
            @Override
            public void done() {
                if (callback != null) {
                    callback.done();
                }

                if (needToNotifyMessageBoundary) {
                    notifyBoundaryChanged();
                }
            }
        });
    }

    /**
     * Bubble sort, ascending by getComparableKey. Equal keys keep their order because only
     * strictly greater neighbours are swapped. The window holds at most about maxMessageCount plus
     * one page, so the quadratic cost stays bounded.
     */
    private static void sortMessages(List<MessageWrapper> messageList) {
        for (int i = 0; i < messageList.size() - 1; i++) {
            for (int j = 0; j < messageList.size() - 1 - i; j++) {
                if (messageList.get(j).getComparableKey() > messageList.get(j + 1).getComparableKey()) {
                    MessageWrapper temp = messageList.get(j);
                    messageList.set(j, messageList.get(j + 1));
                    messageList.set(j + 1, temp);
                }
            }
        }
    }

    /**
     * Updates the bounds after a send result. The bottom moves to the message when its msgId is at
     * least the bottom's. If the top message is the one whose msgId grew, the window is scanned
     * again and the smallest msgId becomes the top.
     */
    private void trackNewMessage(Message message) {
        if (message == null) {
            return;
        }

        if (bottomMessage == null || message.mMsgId >= bottomMessage.mMsgId) {
            bottomMessage = message;
        }

        if (topMessage != null && topMessage.mLocalId == message.mLocalId) {
            // 顶部消息的msgId变大后，重新找出msgId最小的消息
            if (topMessage.mMsgId < message.mMsgId) {
                Message tempTopMessage = null;
                for (MessageWrapper messageWrapper : messageList) {
                    if (tempTopMessage == null) {
                        tempTopMessage = messageWrapper.getMessage();
                    } else if (bigger(tempTopMessage.mMsgId, messageWrapper.getMessage().mMsgId)) {
                        tempTopMessage = messageWrapper.getMessage();
                    }
                }
                topMessage = tempTopMessage;
            }
        }
    }

    /**
     * Only deleting the top or bottom message triggers a rescan of the window. On equal msgIds the
     * top keeps the first entry and the bottom takes the last. If the deleted message held
     * latestMsgId, latest falls to the new bottom's msgId, or to -1 when the window is empty:
     * deleting 300 with 290 remaining gives 290.
     */
    private void onMessageRemoved(Message delete) {
        if (topMessage == null || bottomMessage == null || delete == null) {
            return;
        }

        if (topMessage.mLocalId == delete.mLocalId || bottomMessage.mLocalId == delete.mLocalId) {
            topMessage = null;
            bottomMessage = null;
            for (MessageWrapper messageWrapper : messageList) {
                if (topMessage == null || smalller(messageWrapper.getMessage().mMsgId, topMessage.mMsgId)) {
                    topMessage = messageWrapper.getMessage();
                }

                if (bottomMessage == null || biggerOrEqual(messageWrapper.getMessage().mMsgId, bottomMessage.mMsgId)) {
                    bottomMessage = messageWrapper.getMessage();
                }
            }
        }

        if (delete.mMsgId == latestMsgId) {
            if (bottomMessage == null) {
                setLatestMsgId(-1L);
            } else {
                setLatestMsgId(bottomMessage.mMsgId);
            }
        }
    }

    /**
     * Forced mode takes the given list ends as they are. Otherwise the bounds only widen: with top
     * 100 and bottom 200, new ends 90 and 210 replace both, while 120 and 180 leave them
     * unchanged.
     */
    private void resetBounds(boolean byForce, Message topMsg, Message bottomMsg) {
        if (topMsg == null || bottomMsg == null) {
            return;
        }

        if (byForce) {
            topMessage = topMsg;
            bottomMessage = bottomMsg;
        } else {
            if (topMessage == null || bigger(topMessage.mMsgId, topMsg.mMsgId)) {
                topMessage = topMsg;
            }

            if (bottomMessage == null || smallerOrEqual(bottomMessage.mMsgId, bottomMsg.mMsgId)) {
                bottomMessage = bottomMsg;
            }
        }
    }

    /**
     * Runs only when otherSource is at least 10000; otherwise done is called at once. Wrappers
     * that name members are cached on the wrapper so unfillGroupMember can later cancel the same
     * subscription. Those wrappers share one batch request, whose local-fill callback reports
     * done. With no such wrapper, done is called directly.
     */
    private void fillGroupMembers(List<MessageWrapper> messages, final FillGroupMemberInfoCb callback) {
        GroupMemberBatchRequest request = null;
        if (otherSource >= 10000) {
            for (MessageWrapper wrapper : messages) {
                HashSet<Pair> pairs = wrapper.collectGroupMemberToFetch();
                if (pairs == null || pairs.isEmpty()) {
                    continue;
                }
                // wrapper 需要缓存pairs备用
                wrapper.pairs = pairs;

                if (request == null) {
                    request = new GroupMemberBatchRequest() {

                        @Override
                        public void onFillUpGroupMemberFromLocal() {
                            if (callback != null) {
                                callback.done();
                            }
                        }
                    };
                }
                request.add(new GroupMemberRequestBean(otherId, otherSource, pairs, wrapper));
            }
            if (request != null && request.size() > 0) {
                request.start(chatClient);
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.done();
            }
        }
    }

    /**
     * Keeps only messages from this talk. Replace messages at or below latestMsgId are sent to the
     * replace path, and newer ones are treated as new arrivals. Messages with status 4 older than
     * the top are dropped. add(0) reverses the batch, so index 0 holds the last message of the
     * incoming list.
     */
    private void onMessagesReceived(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        List<Message> receivedMessages = new ArrayList<>();
        List<Message> replaceMessages = new ArrayList<>();
        for (Message message : messages) {
            Message.MessageUserInfo otherUser = message.getTalkOtherUserInfo();
            if (otherUser == null || !TextUtils.equals(otherUser.mUserId, otherId)
                    || otherUser.mUserSource != otherSource) {
                continue;
            }
            if (message.isReplaceMessage() && message.mMsgId <= latestMsgId){
                replaceMessages.add(message);
            } else {
                if (message.getSendStatus() == 4 && topMessage != null && smalller(message.mMsgId, topMessage.mMsgId)) {
                    continue;
                }
                receivedMessages.add(0, message);
            }
        }

        if (!receivedMessages.isEmpty()) {
            // When the newest page is not in view, only the part of the batch that overlaps the
            // window is appended.
            List<Message> messagesToAppend = filterNewMessages(receivedMessages);
            updateLatestMsgId(receivedMessages.get(0));
            if (messagesToAppend != null && messagesToAppend.size() > 0) {
                appendMessages(wrapMessages(messagesToAppend), new FillGroupMemberInfoCb() {
                    @Override
                    public void done() {
                        notifyMessageListChanged(CHANGE_TYPE_INSERT);
                    }
                });
            }


            // Reached whenever a message arrived, even if none was appended, so the talk is
            // acknowledged or marked as pending.
            if (talking) {
                if (chatClient == null) {
                    GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
                    return;
                }
                chatClient.getRecentTalkManager(shopParams).ackTalkShow(otherId, otherSource);
            } else {
                receivedMessageInBackground = true;
            }
        }
        if (!replaceMessages.isEmpty()){
            List<MessageWrapper> replaceWrappedMessage = wrapMessages(replaceMessages);
            replaceMessages(replaceWrappedMessage);
        }
    }

    /**
     * atLatest is read before latestMsgId is raised. Raising it first could make isLatestLoaded
     * false and drop a message that belongs after the bottom. The message is appended only when
     * the newest messages are in view.
     */
    private void onMessageSaved(Message message, int errorCode, String errorMessage) {
        if (message == null) {
            return;
        }

        if (isOtherTalkMessage(message)) {
            boolean atLatest = isLatestLoaded();
            updateLatestMsgId(message);

            if (atLatest) {
                List<Message> messages = new ArrayList<>(1);
                messages.add(message);
                appendMessages(wrapMessages(messages), new FillGroupMemberInfoCb() {
                    @Override
                    public void done() {
                        notifyMessageListChanged(CHANGE_TYPE_SEND_RESULT);
                    }
                });
            }
        }
    }

    /**
     * Leaves the list untouched; the wrapper already holds the Message whose status changed. It
     * acknowledges the talk when this is the only status-3 entry, moves latest and the bounds, and
     * reports the result.
     */
    private void onSendResult(Message message, int errorCode, String errorMessage) {
        if (message == null) {
            return;
        }

        if (isOtherTalkMessage(message)) {
            // 列表中只有这一条发送中的消息时，回执会话
            if (isSingleSending(message)) {
                if (chatClient == null) {
                    GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
                    return;
                }
                chatClient.getRecentTalkManager(shopParams).ackTalkShow(otherId, otherSource);
            }

            updateLatestMsgId(message);
            trackNewMessage(message);
            notifySendResult(message, errorCode, errorMessage);
        }
    }

    /**
     * Appends a successfully inserted local message only when the newest messages are in view,
     * using the same before-raise check as onMessageSaved. A read status of 0 triggers the
     * acknowledgement, or defers it while the user is not talking.
     */
    private void onInsertResult(final int errorCode, final String errorMessage, final Message message) {
        if (message != null && errorCode == 0 && isOtherTalkMessage(message)) {
            boolean atLatest = isLatestLoaded();
            updateLatestMsgId(message);

            if (atLatest) {
                List<Message> messages = new ArrayList<>(1);
                messages.add(message);
                appendMessages(wrapMessages(messages), new FillGroupMemberInfoCb() {
                    @Override
                    public void done() {
                        notifyMessageListChanged(CHANGE_TYPE_INSERT);
                    }
                });

                GLog.d(LOG_TAG, "onInsertLocalMessage msgReadStatus=" + message.getReadStatus()  + "receivedMessageInBackground=" + receivedMessageInBackground
                            + "onInsertLocalMessage isTalking=" + talking);

                if (message.getReadStatus() == 0) {
                    if (isTalking()) {
                        if (chatClient == null) {
                            return;
                        }
                        chatClient.getRecentTalkManager(shopParams).ackTalkShow(otherId, otherSource);
                    } else {
                        receivedMessageInBackground = true;
                    }
                }
            }
        }
    }

    /**
     * Searches from the newest end and handles only the first entry with this localId. The entry
     * is flagged deleted, removed, unsubscribed, the bounds are repaired, and one
     * CHANGE_TYPE_DELETE is sent.
     */
    private void onDeleteResult(final int errorCode, final String errorMessage, final String otherId, final int otherSource, final long localId) {
        if (!TextUtils.equals(ChatVM.this.otherId, otherId) || otherSource != ChatVM.this.otherSource) {
            return;
        }

        if (errorCode == 0 && localId > 0) {
            // 从后往前查找被删除的消息
            for (int i = messageList.size() - 1; i >= 0; i--) {
                MessageWrapper wrapper = messageList.get(i);
                Message message = wrapper.getMessage();
                if (message.mLocalId == localId) {
                    message.isDeleted = true;
                    messageList.remove(i);
                    unfillGroupMember(wrapper);
                    onMessageRemoved(message);
                    notifyMessageListChanged(CHANGE_TYPE_DELETE);
                    return;
                }
            }
        }
    }

    /**
     * Only the first talk matching this conversation is used. A deleted talk stops processing
     * without updating the read position.
     */
    private void onTalkListChanged2(List<Talk> talks) {
        if (talks == null || talks.isEmpty()) {
            return;
        }

        for (Talk talk : talks) {
            if (!TextUtils.equals(talk.mTalkOtherUserId, this.otherId) || talk.mTalkOtherUserSource != otherSource) {
                continue;
            }

            if (talk.isDeleted) {
                return;
            }

            if (this.otherShowedLastMsgId != talk.otherShowedLastMsgId) {
                this.otherShowedLastMsgId = talk.otherShowedLastMsgId;
                notifyOtherShowedChanged();
            }
            return;
        }
    }

    private boolean isOtherTalkMessage(Message message) {
        Message.MessageUserInfo otherUser = message.getTalkOtherUserInfo();
        return otherUser != null && TextUtils.equals(otherId, otherUser.mUserId) && otherSource == otherUser.mUserSource;
    }

    private void setLatestMsgId(long msgId) {
        latestMsgId = msgId;
    }

    /**
     * Only raises the value: with latest at 40, a message with msgId 35 is ignored, 45 sets it to
     * 45, and null is ignored.
     */
    private void updateLatestMsgId(Message lastMessage) {
        if (lastMessage != null && lastMessage.mMsgId >= latestMsgId) {
            latestMsgId = lastMessage.mMsgId;
        }
    }

    /**
     * True only when msg has status 3 and at most one window entry has status 3. With entries of
     * statuses [2, 3, 2], the result is true; a second status-3 entry makes it false on the spot.
     */
    private boolean isSingleSending(Message msg) {
        if (msg != null && msg.getSendStatus() == 3) {
            int countSending = 0;
            for (MessageWrapper wrapper : messageList) {
                if (wrapper.getMessage().getSendStatus() == 3) {
                    ++countSending;
                    if (countSending > 1) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns everything when the newest page is in view. Otherwise it compares the batch's msgId
     * range (start from its last element, end from its first) with the window's top and bottom.
     * With a window of 100 to 200: a batch of 150 to 250 keeps 150 to 200, 90 to 120 keeps 100 to
     * 120, 120 to 180 keeps all, and 50 to 80 keeps none. A null result means nothing is appended.
     */
    private List<Message> filterNewMessages(List<Message> receivedMessages) {
        List<Message> messagesToAppend = null;
        if (!isLatestLoaded()) {
            if (receivedMessages != null && topMessage != null && bottomMessage != null) {
                int length = receivedMessages.size();
                long start = receivedMessages.get(length - 1).mMsgId;
                long end = receivedMessages.get(0).mMsgId;

                long currentStart = topMessage.mMsgId;
                long currentEnd = bottomMessage.mMsgId;

                if (smalller(end, currentStart)) {
                    messagesToAppend = null;
                } else if (smalller(start, currentStart) && bigger(end, currentStart)) {
                    messagesToAppend = sliceMessagesInRange(currentStart, end, receivedMessages);
                } else if (biggerOrEqual(start, currentStart) && smallerOrEqual(end, currentEnd)) {
                    messagesToAppend = receivedMessages;
                } else if (smalller(start, currentEnd) && bigger(end, currentEnd)) {
                    messagesToAppend = sliceMessagesInRange(start, currentEnd, receivedMessages);
                } else if (bigger(start, currentEnd)) {
                    messagesToAppend = null;
                } else if (smallerOrEqual(start, currentStart) && biggerOrEqual(end, currentEnd)) {
                    messagesToAppend = receivedMessages;
                }
            }
        } else {
            messagesToAppend = receivedMessages;
        }
        return messagesToAppend;
    }

    private boolean smalller(long left, long right) {
        return left < right;
    }

    private boolean smallerOrEqual(long left, long right) {
        return left <= right;
    }

    private boolean bigger(long left, long right) {
        return left > right;
    }

    private boolean biggerOrEqual(long left, long right) {
        return left >= right;
    }

    /**
     * Both ends are inclusive. With [250, 220, 200, 180], start 200 and end 250, the result is
     * 250, 220 and 200, and the loop stops at 200.
     */
    private List<Message> sliceMessagesInRange(long start, long end, List<Message> all) {
        List<Message> res = new ArrayList<>();

        // The list is assumed descending by msgId, because the scan stops at the first id at or
        // below start.
        for (Message msg : all) {
            if (msg.mMsgId >= start && msg.mMsgId <= end) {
                res.add(msg);
            }

            if (msg.mMsgId <= start) {
                break;
            }
        }

        return res;
    }

    /**
     * Queued on EXECUTOR so it runs after work already waiting there. It empties the window,
     * resets the bounds and flags, and then asks the store to delete every recorded temporary
     * message.
     */
    private void resetAndDeleteTemp() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                clearMessages();

                resetState();

                for (long localId : pendingDeleteLocalIds) {
                    if (chatClient == null) {
                        GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
                        return;
                    }
                    chatClient.getMessageManager(shopParams).deleteMsgByLocalIdAsync(otherId, otherSource, localId, null);
                }
            }
        });
    }

    /**
     * Cancels the subscription that fillGroupMembers made, using the pairs cached on the wrapper.
     * Wrappers that never cached pairs are skipped.
     */
    private void unfillGroupMember(MessageWrapper wrapper) {
        if (chatClient == null) {
            GLog.e(LOG_TAG, "WChatClient为空，请检查是否初始化成功");
        }
        if (otherSource >= 10000 && wrapper != null && wrapper.pairs != null) {
            UserInfoCacheLogic.getUserInfoCacheLogic(chatClient)
                    .removeGroupMemberSubscriber(otherId, otherSource, wrapper.pairs, wrapper);
        }
    }

    /**
     * Every wrapper is unsubscribed before the list is emptied so that no member subscription is
     * left behind.
     */
    final void clearMessages() {
        for (MessageWrapper wrapper : messageList) {
            unfillGroupMember(wrapper);
        }

        messageList.clear();
    }

    /**
     * Default wrapper used when the UI supplies none. It returns no pairs, so fillGroupMembers
     * makes no member request for it.
     */
    private class DeflateMessageExtend extends MessageWrapper {
        @Override
        public void onGroupMemberInfoChanged(GroupMember groupMember) {

        }

        @Override
        public HashSet<Pair> collectGroupMemberToFetch() {
            return null;
        }
    }

    /**
     * Called once when the new messages' group members have been filled from local data, or
     * directly when no member request was needed.
     */
    interface FillGroupMemberInfoCb {
        void done();
    }

    /**
     * index is the number of messages newer than the focus message in the merged, newest-first
     * list.
     */
    interface OnGetFocusMessagesCb {
        void onGetFocusMessages(int index, List<Message> messages);
    }
}
