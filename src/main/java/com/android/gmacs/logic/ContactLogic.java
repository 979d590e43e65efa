/*
 * Wraps the asynchronous contact, group and public-account calls of one WChatClient. Each method
 * starts an SDK request and returns at once. Its callback then does one of three things: it posts
 * an event tagged with this client on the default EventBus, shows the error as a toast, or only
 * logs. Results reach screens only through EventBus subscribers, which use the client field to
 * skip events of other clients. No state is kept apart from the client.
 */
package com.android.gmacs.logic;

import com.android.gmacs.event.GetUserInfoEvent;
import com.android.gmacs.event.JoinGroupEvent;
import com.android.gmacs.event.PAFunctionConfigEvent;
import com.android.gmacs.event.PublicAccountListEvent;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import com.common.gmacs.utils.GLog;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Contact and group work of the chat screens on one client. The answers are posted on the
 * EventBus (GetUserInfoEvent, JoinGroupEvent, PAFunctionConfigEvent, PublicAccountListEvent) for
 * the screens of that client.
 */
public class ContactLogic {

    private static final String TAG = "ContactLogic";
    private final WChatClient client;

    public ContactLogic(WChatClient client) {
        this.client = client;
    }

    /**
     * Fetches the latest info of a user or group from the server.
     */
    public void getLatestUserInfo(String userId, int userSource) {
        client.getContactsManager().getLatestUserInfoAsync(userId, userSource, new ContactsManager.GetUserInfoCb() {
            @Override
            public void done(int errorCode, String errorMessage, UserInfo userInfo) {
                // On failure nothing is posted and the error is only logged. A subscriber waiting
                // for GetUserInfoEvent therefore gets no signal for an error or for a null user.
                if (errorCode == 0 && userInfo != null) {
                    EventBus.getDefault().post(new GetUserInfoEvent(client, userInfo));
                } else {
                    GLog.d(TAG, "getLatestUserInfo: " + errorCode + " " + errorMessage);
                }
            }
        });
    }

    /**
     * Joins a group the user was invited to.
     */
    public void acceptJoinGroup(String groupId, int groupSource, final String inviteId) {
        // inviteId is final so the anonymous callback can capture it and echo it back in the
        // event.
        client.getGroupManager().acceptInviteAsync(groupId, groupSource, inviteId, new ClientManager.CallBack() {
            @Override
            public void done(int errorCode, String errorMessage) {
                // Posted on success and failure alike; the null qrCodeId marks this as an invite
                // join.
                EventBus.getDefault().post(new JoinGroupEvent(client, errorCode, errorMessage, inviteId, null));
            }
        });
    }

    /**
     * Joins a group through its QR code.
     */
    public void applyJoinGroup(String groupId, int groupSource, final String qrCodeId) {
        client.getGroupManager().joinGroupByQrCodeAsync(groupId, groupSource, qrCodeId, new ClientManager.CallBack() {
            @Override
            public void done(int errorCode, String errorMessage) {
                // The null inviteId marks this as a QR-code join. Errors are not toasted here, so
                // showing them is left to the subscriber.
                EventBus.getDefault().post(new JoinGroupEvent(client, errorCode, errorMessage, null, qrCodeId));
            }
        });
    }

    /**
     * The public accounts (brand services) of a source.
     */
    public void getPublicAccount(int source) {
        client.getContactsManager().getPublicAccountsAsync(source, new ContactsManager.PublicAccountsCb() {
            @Override
            public void done(int errorCode, String errorMessage, List<PublicContactInfo> accounts) {
                // Only the error code is checked, so accounts is posted as given, even when it is
                // null or empty.
                if (errorCode == 0) {
                    EventBus.getDefault().post(new PublicAccountListEvent(client, accounts));
                } else {
                    // On failure no event is posted; the user sees the SDK's message instead.
                    ToastUtil.showToast(errorMessage);
                }
            }
        });
    }

    /**
     * The bottom menu of a public account.
     */
    public void getPAFunctionConfig(String userId, int userSource) {
        client.getContactsManager().getPAFunctionConfigAsync(userId, userSource, new ContactsManager.PAFunctionConfigCb() {
            @Override
            public void done(int errorCode, String errorMessage, PAFunctionConfig config) {
                // Any failure or missing config is dropped silently, with no event, toast or log.
                if (errorCode == 0 && config != null) {
                    EventBus.getDefault().post(new PAFunctionConfigEvent(client, config));
                }
            }
        });
    }

    /**
     * Accepts the friend request carried by a message.
     */
    public void acceptContact(final Message message, String reqId, int reqSource, String msgId) {
        client.getContactsManager().acceptFriendRequestAsync(reqId, reqSource, msgId, new ClientManager.CallBack() {
            @Override
            public void done(int errorCode, String errorMessage) {
                // Success posts no event; only an error shows a toast with the SDK's message.
                if (errorCode != 0) {
                    ToastUtil.showToast(errorMessage);
                }
            }
        });
    }
}
