/*
 * Gives EventBus a prebuilt table of subscriber methods, so it can find handlers without scanning
 * each class by reflection. A static block fills one map at class load, with one entry per
 * subscribing class. Each entry lists handler method names, the event type each takes, and the
 * thread it runs on. getSubscriberInfo is a plain lookup in that map. The method names and
 * parameter types must match the real methods in those classes, because EventBus resolves them by
 * name.
 */
package com.android.gmacs;

import com.android.gmacs.event.AddContactMsgEvent;
import com.android.gmacs.event.ContactsEvent;
import com.android.gmacs.event.FriendUnreadCountEvent;
import com.android.gmacs.event.GetUserInfoEvent;
import com.android.gmacs.event.GroupsEvent;
import com.android.gmacs.event.JoinGroupEvent;
import com.android.gmacs.event.KfEvent;
import com.android.gmacs.event.LoadAddFriendRequestsEvent;
import com.android.gmacs.event.MessageExtendEvent;
import com.android.gmacs.event.MessageUploadingEvent;
import com.android.gmacs.event.PAFunctionConfigEvent;
import com.android.gmacs.event.PublicAccountListEvent;
import com.android.gmacs.event.RemarkEvent;
import com.android.gmacs.event.UpdatePageEvent;
import com.android.gmacs.event.UpdateSpecificCardContentForMessageEvent;
import com.android.gmacs.event.UpdateTalkEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** EventBus subscriber index for the subscribing classes of this module. */
public class GmacsEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class. It is written only during static initialisation and read
     * afterwards.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Runs once, when the class is first loaded, so the table is complete before
        // getSubscriberInfo can be called.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Each entry gives the subscriber class, true so that EventBus also checks superclasses,
        // and one SubscriberMethodInfo per handler (method name, event class, delivery thread).
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.fragment.ContactListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onContactListChanged", ContactsEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFriendUnreadCount", FriendUnreadCountEvent.class, ThreadMode.MAIN),
        }));

        // GetUserInfoEvent is delivered here to a method named onGetGroupInfo. The same event type
        // also goes to UserInfoPresenter.EventBusRegister, so a single post reaches both when both
        // are registered.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.WChatInviteDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGetGroupInfo", GetUserInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onJoinGroupResult", JoinGroupEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsNewFriendsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLoadRequestFriendHistoryMessage", LoadAddFriendRequestsEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onNewFriendsAcceptReceived", AddContactMsgEvent.class, ThreadMode.MAIN),
        }));

        // onPageStatusChange uses ThreadMode.ASYNC, so EventBus runs it on a background thread
        // rather than the main thread. Any view work inside it must be moved back to the main
        // thread.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.conversation.view.ConversationListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPageStatusChange", UpdatePageEvent.class, ThreadMode.ASYNC),
            new SubscriberMethodInfo("onUpdateTalk", UpdateTalkEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsContactRemarkActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
        }));

        // The nested EventBusRegister class is indexed, not UserInfoPresenter itself. The object
        // registered with EventBus therefore has to be an EventBusRegister instance for this entry
        // to apply.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.presenter.UserInfoPresenter.EventBusRegister.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGetUserInfo", GetUserInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemark", RemarkEvent.class, ThreadMode.MAIN),
        }));

        // Has the largest entry, five handlers, all delivered on the main thread.
        putIndex(new SimpleSubscriberInfo(com.android.gmacs.chat.view.GmacsChatActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPAFunctionConfigEvent", PAFunctionConfigEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageUploading", MessageUploadingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUpdateCardContentForSpecificMessage", UpdateSpecificCardContentForMessageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAiTools", KfEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRefreshMessageExtend", MessageExtendEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsGroupListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onGroupListChanged", GroupsEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(com.android.gmacs.activity.GmacsBrandServiceListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPubAccountsEvent", PublicAccountListEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * put replaces any earlier entry for the same class, so if a class were added twice, the last
     * entry would win.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for classes not listed above. EventBus then falls back to finding that
        // class's subscriber methods by reflection.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
