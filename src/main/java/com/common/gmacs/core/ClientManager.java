/*
 * Owns the login lifecycle of the attached client: a single login becomes a one-entry batch,
 * logout clears the other managers' state, and engine events fan out to three listener lists.
 * Connection changes reach ConnectListeners and stamp the last online time, and login-state
 * changes reach LoginStatusListeners. The login user's profile, fetched fresh or delivered through
 * userInfoChangeListener, is cached and replayed to LoginUserInfoListeners. It also holds the
 * values buildConfig serialises, a server config refreshed in the background, and a global search
 * whose talks and messages are adopted into the message store.
 */
package com.common.gmacs.core;

import android.content.Context;
import android.text.TextUtils;

import com.common.gmacs.parse.clientconfig.ClientConfig;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.Remark;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.search.SearchResult;
import com.common.gmacs.parse.search.SearchedGroupMember;
import com.common.gmacs.parse.search.SearchedMessageList;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.Define;
import com.dortefen.wchat.api.bean.InitParams;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 客户端管理：登录登出、连接状态、登录用户资料、客户端配置与全局搜索。
 */
public class ClientManager implements IClientManager {

    private static final String TAG = "ClientManager";
    private static volatile ClientManager instance;

    private WChatClient client;
    private Context context;
    private InitParams initParams;
    /**
     * Last config received from the server; null until the first successful refresh and again
     * after logout.
     */
    private volatile ClientConfig clientConfig;
    private volatile long extendAbility;
    /**
     * Never null, because setSmartId maps null to an empty string, so buildConfig can put it
     * directly.
     */
    private volatile String smartId = "";
    private volatile int retryCount;
    /**
     * Wall-clock milliseconds of the most recent change to the connected status, written by the
     * push listener.
     */
    private volatile long lastOnlineTime;

    /**
     * Package-visible and volatile; null before the first successful profile fetch and again after
     * logout.
     */
    volatile Contact cachedLoginUserInfo;
    String extraConfig = "";

    /**
     * Copy-on-write lists let callbacks iterate while listeners are added or removed on other
     * threads. A listener that removes itself during a callback does not disturb the running loop.
     */
    private final List<ConnectListener> connectListeners = new CopyOnWriteArrayList<>();
    private final List<LoginStatusListener> loginStatusListeners = new CopyOnWriteArrayList<>();
    private final List<LoginUserInfoListener> loginUserInfoListeners = new CopyOnWriteArrayList<>();

    /**
     * 登录用户资料变化时更新缓存并通知 LoginUserInfoListener。
     */
    final ContactsManager.UserInfoChangeCb userInfoChangeListener = new ContactsManager.UserInfoChangeCb() {
        @Override
        public void onUserInfoChanged(UserInfo userInfo) {
            // Only Contact profiles update the cache; any other UserInfo subtype is ignored.
            if (userInfo instanceof Contact) {
                setCachedLoginUserInfo((Contact) userInfo);
            }
        }
    };

    private final ClientInternal.PushListener pushListener = new ClientInternal.PushListener() {
        @Override
        public void onPush(String type, JSONObject event) {
        }

        @Override
        public void onConnectionStatusChanged(int status) {
            // The timestamp is stored before listeners run, so a listener that reads
            // getLastOnlineTime already sees the new value.
            if (status == ClientInternal.STATUS_CONNECTED) {
                setLastOnlineTime(System.currentTimeMillis());
            }
            for (ConnectListener listener : connectListeners) {
                listener.connectStatusChanged(status);
            }
        }

        @Override
        public void onTokenInvalid(String errorMessage) {
            for (ConnectListener listener : connectListeners) {
                listener.connectionTokenInvalid(errorMessage);
            }
        }
    };

    public static ClientManager getInstance() {
        if (instance == null) {
            synchronized (ClientManager.class) {
                if (instance == null) {
                    instance = new ClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * Wires engine events to this manager. The push listener forwards connection and token events,
     * and the login-status callback forwards to every LoginStatusListener registered at the moment
     * the event arrives.
     */
    void attach(WChatClient client) {
        this.client = client;
        client.getClientInternal().addPushListener(pushListener);
        client.setLoginStatusCallback(new Define.RegLoginStatusCb() {
            @Override
            public void onLoginStatus(String userId, int userSource, boolean loggedIn) {
                for (LoginStatusListener listener : loginStatusListeners) {
                    listener.onLoginStatusChanged(userId, userSource, loggedIn);
                }
            }
        });
    }

    void init(Context context, InitParams params) {
        this.context = context;
        this.initParams = params;
    }

    /**
     * 登录前交给引擎的配置：应用版本、扩展能力与智能客服 id。
     */
    String buildConfig(Context context) {
        // Example: with extend ability 5 and an empty smart id, the config carries app_version,
        // extend_ability 5, an empty smart_id and the context's package name, or an empty package
        // when context is null. A JSONException is swallowed, so the string may lack the keys
        // after the failing one.
        JSONObject config = new JSONObject();
        try {
            config.put("app_version", WChatClient.sAppVersion == null ? "" : WChatClient.sAppVersion);
            config.put("extend_ability", extendAbility);
            config.put("smart_id", smartId);
            config.put("package", context == null ? "" : context.getPackageName());
        } catch (JSONException ignored) {
        }
        return config.toString();
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    void setLastOnlineTime(long time) {
        this.lastOnlineTime = time;
    }

    long getLastOnlineTime() {
        return lastOnlineTime;
    }

    /**
     * 退出登录后清理：资料缓存清空，登录状态置为未登录（通知 LoginStatusListener）。
     */
    void onLogout() {
        // The caches are cleared first. Then the profile subscription is removed under the
        // client's current user id and source, the message, recent-talk and contacts managers drop
        // their state, and only last is the client marked logged out.
        cachedLoginUserInfo = null;
        clientConfig = null;
        if (client != null) {
            client.getContactsManager().unRegisterUserInfoChange(client.getUserId(), client.getSource(), userInfoChangeListener);
            client.messageManager.onLogout();
            client.recentTalkManager.onLogout();
            client.getContactsManager().onLogout();
            client.setLoggedIn(false);
        }
    }

    private void setCachedLoginUserInfo(Contact contact) {
        cachedLoginUserInfo = contact;
        for (LoginUserInfoListener listener : loginUserInfoListeners) {
            listener.onLoginUserInfoChanged(contact);
        }
    }

    @Override
    public void loginAsync(String userId, int userSource, String deviceId, String imToken, CallBack callBack) {
        if (client == null) {
            if (callBack != null) {
                callBack.done(Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorCode(), "WChatClient未初始化");
            }
            return;
        }
        if (!WChatClient.checkUserValidate(userId, userSource)) {
            if (callBack != null) {
                callBack.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), "用户id或来源不合法");
            }
            return;
        }
        // A single login goes through the batch path as a one-entry map, so its result reaches
        // callBack the same way a batch login's would.
        LoginUser loginUser = new LoginUser(userId, userSource, deviceId, imToken);
        Map<WChatClient, LoginUser> users = new HashMap<>(1);
        users.put(client, loginUser);
        WChatClient.loginBatch(users, callBack);
    }

    @Override
    public void logoutAsync(CallBack callBack) {
        if (client != null) {
            WChatClient.logoutBatch(java.util.Collections.singletonList(client));
        }
        // callBack gets code 0 as soon as logoutBatch has been called, without waiting for any
        // outcome, and also when no client is attached.
        if (callBack != null) {
            callBack.done(0, "");
        }
    }

    @Override
    public boolean isLoggedIn() {
        return client != null && client.isLoggedIn();
    }

    @Override
    public int getConnectionStatus() {
        if (client == null || client.getClientInternal() == null) {
            return ClientInternal.STATUS_DISCONNECTED;
        }
        return client.getClientInternal().getConnectionStatus();
    }

    @Override
    public void regConnectListener(ConnectListener listener) {
        // The contains check keeps a listener from being added twice, and null is ignored.
        // Removing a listener that was never added changes nothing.
        if (listener != null && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    @Override
    public void unRegConnectListener(ConnectListener listener) {
        connectListeners.remove(listener);
    }

    @Override
    public void addLoginStatusListener(LoginStatusListener listener) {
        if (listener != null && !loginStatusListeners.contains(listener)) {
            loginStatusListeners.add(listener);
        }
    }

    @Override
    public void removeLoginStatusListener(LoginStatusListener listener) {
        loginStatusListeners.remove(listener);
    }

    @Override
    public void addLoginUserInfoListener(LoginUserInfoListener listener) {
        if (listener != null && !loginUserInfoListeners.contains(listener)) {
            loginUserInfoListeners.add(listener);
            // A newly added listener is handed the cached profile at once, if there is one, so it
            // does not wait for the next change. Re-adding an existing listener does not replay.
            Contact cached = cachedLoginUserInfo;
            if (cached != null) {
                listener.onLoginUserInfoChanged(cached);
            }
        }
    }

    @Override
    public void removeLoginUserInfoListener(LoginUserInfoListener listener) {
        loginUserInfoListeners.remove(listener);
    }

    @Override
    public void getLoginUserInfo(final String userId, final int userSource) {
        if (client == null) {
            return;
        }
        // Always asks the server and bypasses the contacts cache, so the cached login profile is
        // refreshed even when an older copy is stored.
        client.getContactsManager().getLatestUserInfoAsync(userId, userSource, new ContactsManager.GetUserInfoCb() {
            @Override
            public void done(int errorCode, String errorMessage, UserInfo userInfo) {
                // The answer is dropped when the user logged out or switched in the meantime.
                if (errorCode == 0 && userInfo instanceof Contact && client.isSelf(userId, userSource)) {
                    setCachedLoginUserInfo((Contact) userInfo);
                } else if (errorCode != 0) {
                    // Failures are only logged. A successful answer that is not a Contact, or is
                    // for another user, is dropped silently.
                    GLog.e(TAG, "getLoginUserInfo failed: " + errorCode + " " + errorMessage);
                }
            }
        });
    }

    @Override
    public Contact getCachedLoginUserInfo() {
        return cachedLoginUserInfo;
    }

    @Override
    public ClientConfig getClientConfig() {
        // The refresh is asynchronous: this call returns whatever config was stored before, and
        // the new one becomes visible only on a later call. When not logged in, no request is made
        // and the stored value is returned, which is null after logout.
        if (client != null && client.getClientInternal() != null && client.isLoggedIn()) {
            client.getClientInternal().requestAsync("/api/client/config", new JSONObject(), new ClientInternal.ResultCallback() {
                @Override
                public void onResult(ClientInternal.Result result) {
                    if (result.ok()) {
                        clientConfig = ClientConfig.fromJson(result.object());
                    }
                }
            });
        }
        return clientConfig;
    }

    @Override
    public long getExtendAbility() {
        return extendAbility;
    }

    @Override
    public void setExtendAbility(long extendAbility) {
        this.extendAbility = extendAbility;
    }

    @Override
    public String getSmartId() {
        return smartId;
    }

    @Override
    public void setSmartId(String smartId) {
        this.smartId = smartId == null ? "" : smartId;
    }

    @Override
    public void globalSearch(final String keyword, final int requestId, int limit, final SearchResultCb callback) {
        // A missing client or an empty keyword fails at once on the calling thread, with
        // ERROR_PARAMS and a null result.
        if (client == null || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), Gmacs.Error.ERROR_PARAMS.getErrorMessage(), null);
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("keyword", keyword);
            body.put("request_id", requestId);
            body.put("limit", limit);
        } catch (JSONException ignored) {
        }
        client.getClientInternal().requestAsync("/api/search/global", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback == null) {
                    return;
                }
                // On failure the server's code and message are passed on with a null result; on
                // success the code is always 0.
                if (!result.ok()) {
                    callback.done(result.code, result.msg, null);
                    return;
                }
                callback.done(0, "", parseSearchResult(keyword, result.object()));
            }
        });
    }

    /**
     * Each section is optional, and a missing array is skipped. Contacts and groups keep only
     * entries that parse to the matching subtype, and a group member is kept only when its group
     * parses to a Group.
     */
    private SearchResult parseSearchResult(String keyword, JSONObject data) {
        SearchResult searchResult = new SearchResult();
        searchResult.keyword = keyword;
        JSONArray contacts = data.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            UserInfo info = UserInfo.fromJson(contacts.optJSONObject(i));
            if (info instanceof Contact) {
                searchResult.contacts.add((Contact) info);
            }
        }
        JSONArray groups = data.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            UserInfo info = UserInfo.fromJson(groups.optJSONObject(i));
            if (info instanceof Group) {
                searchResult.groups.add((Group) info);
            }
        }
        JSONArray members = data.optJSONArray("group_members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject item = members.optJSONObject(i);
            if (item == null) {
                continue;
            }
            SearchedGroupMember member = new SearchedGroupMember();
            member.userId = item.optString("id");
            member.userSource = item.optInt("source");
            member.userName = item.optString("name");
            member.groupNickName = item.optString("group_nick_name");
            member.remark = Remark.fromJson(item.optJSONObject("remark"));
            UserInfo group = UserInfo.fromJson(item.optJSONObject("group"));
            member.group = group instanceof Group ? (Group) group : null;
            if (member.group != null) {
                searchResult.searchedGroupMembers.add(member);
            }
        }
        JSONArray talks = data.optJSONArray("talks");
        MessageManager messageManager = client.messageManager;
        for (int i = 0; talks != null && i < talks.length(); i++) {
            JSONObject item = talks.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Each talk and each message is adopted into the message store, and the local ids
            // recorded come from the adopted message.
            Talk talk = Talk.fromJson(item.optJSONObject("talk"), client.getUserId(), client.getSource());
            messageManager.store.adoptTalk(talk);
            JSONArray messages = item.optJSONArray("messages");
            int count = messages == null ? 0 : messages.length();
            long[] localIds = new long[count];
            Message single = null;
            for (int j = 0; j < count; j++) {
                Message message = messageManager.store.adopt(Message.fromJson(messages.optJSONObject(j), client.getUserId(), client.getSource()));
                localIds[j] = message.mLocalId;
                single = message;
            }
            // The single message is attached only when a talk matched exactly one message.
            // Example: 3 matches give localIds of length 3 and a null message; 1 match gives a
            // one-element array plus that message; a missing messages array gives an empty array
            // and null.
            searchResult.searchedTalks.add(new SearchedMessageList(talk, count == 1 ? single : null, localIds));
        }
        return searchResult;
    }

    /**
     * 通用结果回调：errorCode 为 0 表示成功。
     */
    public interface CallBack {
        void done(int errorCode, String errorMessage);
    }

    /**
     * 连接状态：0 未连接，1/2 连接中，3 已连接，4 被踢下线。
     */
    public interface ConnectListener {
        void connectionTokenInvalid(String errorMessage);

        void connectStatusChanged(int status);
    }

    public interface LoginStatusListener {
        void onLoginStatusChanged(String userId, int userSource, boolean success);
    }

    public interface LoginUserInfoListener {
        void onLoginUserInfoChanged(Contact selfContact);
    }

    public interface SearchForMessageCb {
        void done(int errorCode, String errorMessage, long[] localIds);
    }

    public interface SearchResultCb {
        void done(int errorCode, String errorMessage, SearchResult result);
    }
}
