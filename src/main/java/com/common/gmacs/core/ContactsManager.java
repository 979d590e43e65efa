/*
 * Fetches user profiles from the server, keeps them in a map keyed by the id-and-source key, and
 * notifies per-user subscribers whenever a profile is stored. Every path that stores a profile
 * (server pushes, fetch and the contact list) goes through update, which writes the cache before
 * calling subscribers. Single and batch lookups run the blocking fetch on the client's executor
 * and answer through callbacks, either from the cache or fresh from the server. The card, fuse,
 * public-account and friend-request calls are single async requests whose results are passed on
 * directly or parsed once.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.contact.Contact;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.parse.pubcontact.PAFunctionConfig;
import com.common.gmacs.parse.pubcontact.PublicContactInfo;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 资料管理：资料缓存在内存中（键为 Gmacs.getUniqueKey），服务端推来的资料变化（user_info 事件）
 * 更新缓存并通知订阅者。
 */
public class ContactsManager implements IContactsManager, IContactManager {

    private static volatile ContactsManager instance;

    private WChatClient client;
    /**
     * Cleared on logout. A newer profile for the same key replaces the stored one.
     */
    private final Map<String, UserInfo> cache = new ConcurrentHashMap<>();
    /**
     * Maps a user key to its subscriber list. Lists are created and removed under a lock on this
     * map, while the lists themselves are copy-on-write so update can iterate them without the
     * lock.
     */
    private final Map<String, List<UserInfoChangeCb>> subscribers = new ConcurrentHashMap<>();

    private final ClientInternal.PushListener pushListener = new ClientInternal.PushListener() {
        @Override
        public void onPush(String type, JSONObject event) {
            // Only user_info pushes are handled; a push whose user object does not parse is
            // ignored.
            if ("user_info".equals(type)) {
                UserInfo info = UserInfo.fromJson(event.optJSONObject("user"));
                if (info != null) {
                    update(info);
                }
            }
        }

        @Override
        public void onConnectionStatusChanged(int status) {
        }

        @Override
        public void onTokenInvalid(String errorMessage) {
        }
    };

    public static ContactsManager getInstance() {
        if (instance == null) {
            synchronized (ContactsManager.class) {
                if (instance == null) {
                    instance = new ContactsManager();
                }
            }
        }
        return instance;
    }

    void attach(WChatClient client) {
        this.client = client;
        client.getClientInternal().addPushListener(pushListener);
    }

    /**
     * Only the profile cache is cleared; subscriber registrations survive logout.
     */
    void onLogout() {
        cache.clear();
    }

    /**
     * 写入缓存并通知该用户的订阅者。
     */
    private void update(UserInfo info) {
        String key = Gmacs.getUniqueKey(info.getId(), info.getSource());
        // The cache is written before subscribers run, so a subscriber that reads the cache sees
        // the new profile.
        cache.put(key, info);
        List<UserInfoChangeCb> list = subscribers.get(key);
        if (list != null) {
            for (UserInfoChangeCb callback : list) {
                callback.onUserInfoChanged(info);
            }
        }
    }

    /**
     * Example: two pairs produce a body whose users array holds both pairs, each serialised by its
     * own toJson.
     */
    private static JSONObject pairsJson(java.util.Collection<Pair> pairs) throws JSONException {
        JSONObject body = new JSONObject();
        JSONArray users = new JSONArray();
        for (Pair pair : pairs) {
            users.put(pair.toJson());
        }
        body.put("users", users);
        return body;
    }

    /**
     * 从服务端取资料，更新缓存并通知订阅者；失败返回 null 并把错误写进 error。
     */
    private List<UserInfo> fetch(java.util.Collection<Pair> pairs, ShopParams shopParams, ClientInternal.Result[] error) {
        // Runs a blocking request, so callers invoke it from the client's executor. error must
        // have at least one slot and is written only on failure, when null is returned. An empty
        // input returns an empty list without any request.
        List<UserInfo> result = new ArrayList<>();
        if (pairs.isEmpty()) {
            return result;
        }
        ClientInternal.Result response;
        try {
            JSONObject body = pairsJson(pairs);
            if (shopParams != null) {
                body.put("shop", shopParams.toJson());
            }
            response = client.getClientInternal().request("/api/user/get", body);
        } catch (JSONException e) {
            // A body that fails to build becomes a failed result with ERROR_JSON_PARSE, so it
            // takes the same error path as a server failure.
            response = new ClientInternal.Result(Gmacs.Error.ERROR_JSON_PARSE.getErrorCode(), e.getMessage(), null);
        }
        if (!response.ok()) {
            error[0] = response;
            return null;
        }
        JSONArray array = response.array();
        // Entries that do not parse are skipped, so the list may be shorter than the requested
        // pairs. Every parsed profile is cached and its subscribers are notified.
        for (int i = 0; i < array.length(); i++) {
            UserInfo info = UserInfo.fromJson(array.optJSONObject(i));
            if (info != null) {
                update(info);
                result.add(info);
            }
        }
        return result;
    }

    private void fetchOne(final String userId, final int userSource, final ShopParams shopParams, final GetUserInfoCb callback) {
        client.getClientInternal().execute(new Runnable() {
            @Override
            public void run() {
                List<Pair> pairs = new ArrayList<>(1);
                pairs.add(new Pair(userId, userSource));
                ClientInternal.Result[] error = new ClientInternal.Result[1];
                List<UserInfo> infos = fetch(pairs, shopParams, error);
                if (callback == null) {
                    return;
                }
                // There are three outcomes. A request error passes on the server's code; a
                // successful answer with no parsable profile becomes ERROR_PARAMS with a
                // user-not-found message; otherwise the first profile is returned.
                if (infos == null) {
                    callback.done(error[0].code, error[0].msg, null);
                } else if (infos.isEmpty()) {
                    callback.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), "用户不存在", null);
                } else {
                    callback.done(0, "", infos.get(0));
                }
            }
        });
    }

    @Override
    public void getUserInfoAsync(String userId, int userSource, GetUserInfoCb callback) {
        // A cache hit answers synchronously on the caller's thread, while a miss answers later
        // from the executor thread.
        UserInfo cached = cache.get(Gmacs.getUniqueKey(userId, userSource));
        if (cached != null) {
            if (callback != null) {
                callback.done(0, "", cached);
            }
            return;
        }
        fetchOne(userId, userSource, null, callback);
    }

    @Override
    public void getLatestUserInfoAsync(String userId, int userSource, GetUserInfoCb callback) {
        // Always goes to the server, even when a cached copy exists, and the answer refreshes the
        // cache.
        fetchOne(userId, userSource, null, callback);
    }

    @Override
    public void getShopUserInfoAsync(TalkOtherPair talkOtherPair, GetUserInfoCb callback) {
        // A null pair fails at once with ERROR_PARAMS on the calling thread.
        if (talkOtherPair == null) {
            if (callback != null) {
                callback.done(Gmacs.Error.ERROR_PARAMS.getErrorCode(), Gmacs.Error.ERROR_PARAMS.getErrorMessage(), null);
            }
            return;
        }
        fetchOne(talkOtherPair.getOtherId(), talkOtherPair.getOtherSource(), talkOtherPair.getShopParams(), callback);
    }

    @Override
    public void getUserInfoBatchAsync(final HashSet<Pair> pairs, final UserInfoBatchCb callback) {
        client.getClientInternal().execute(new Runnable() {
            @Override
            public void run() {
                List<UserInfo> result = new ArrayList<>();
                List<Pair> missing = new ArrayList<>();
                // Cached profiles are answered locally and only the missing pairs are requested; a
                // null set behaves as an empty one.
                for (Pair pair : pairs == null ? new HashSet<Pair>() : pairs) {
                    UserInfo cached = cache.get(Gmacs.getUniqueKey(pair.userId, pair.userSource));
                    if (cached != null) {
                        result.add(cached);
                    } else {
                        missing.add(pair);
                    }
                }
                ClientInternal.Result[] error = new ClientInternal.Result[1];
                List<UserInfo> fetched = fetch(missing, null, error);
                if (fetched == null) {
                    if (callback != null) {
                        // On a request failure the callback still gets the cached part of the
                        // answer along with the error code. Example: 3 pairs with 2 cached and a
                        // failed fetch give the error code and a 2-item list.
                        callback.onGetUserInfoBatch(error[0].code, error[0].msg, result);
                    }
                    return;
                }
                // On success the list holds the cached profiles first, then the fetched ones.
                result.addAll(fetched);
                if (callback != null) {
                    callback.onGetUserInfoBatch(0, "", result);
                }
            }
        });
    }

    @Override
    public void getLocalUserInfoBatchAsync(final HashSet<Pair> pairs, final UserInfoBatchCb callback) {
        client.getClientInternal().execute(new Runnable() {
            @Override
            public void run() {
                List<UserInfo> result = new ArrayList<>();
                // Never contacts the server and always reports code 0, even when nothing is cached
                // and the list is empty.
                for (Pair pair : pairs == null ? new HashSet<Pair>() : pairs) {
                    UserInfo cached = cache.get(Gmacs.getUniqueKey(pair.userId, pair.userSource));
                    if (cached != null) {
                        result.add(cached);
                    }
                }
                if (callback != null) {
                    callback.onGetUserInfoBatch(0, "", result);
                }
            }
        });
    }

    @Override
    public void getLatestUserInfoBatchAsync(final HashSet<Pair> pairs, final UserInfoBatchCb callback) {
        client.getClientInternal().execute(new Runnable() {
            @Override
            public void run() {
                ClientInternal.Result[] error = new ClientInternal.Result[1];
                // Bypasses the cache. On failure the list passed back is null, unlike
                // getUserInfoBatchAsync, which still returns its cached entries.
                List<UserInfo> fetched = fetch(pairs == null ? new HashSet<Pair>() : pairs, null, error);
                if (callback == null) {
                    return;
                }
                if (fetched == null) {
                    callback.onGetUserInfoBatch(error[0].code, error[0].msg, null);
                } else {
                    callback.onGetUserInfoBatch(0, "", fetched);
                }
            }
        });
    }

    @Override
    public void registerUserInfoChange(String userId, int userSource, UserInfoChangeCb callback) {
        if (callback == null) {
            return;
        }
        String key = Gmacs.getUniqueKey(userId, userSource);
        // The lock makes create-if-absent and add one step, so two registrations for the same user
        // cannot each create a list and lose one of them.
        synchronized (subscribers) {
            List<UserInfoChangeCb> list = subscribers.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                subscribers.put(key, list);
            }
            // Registering the same callback twice for one user keeps a single entry.
            if (!list.contains(callback)) {
                list.add(callback);
            }
        }
    }

    @Override
    public void unRegisterUserInfoChange(String userId, int userSource, UserInfoChangeCb callback) {
        String key = Gmacs.getUniqueKey(userId, userSource);
        synchronized (subscribers) {
            List<UserInfoChangeCb> list = subscribers.get(key);
            if (list != null) {
                list.remove(callback);
                // An emptied list is removed so users without subscribers leave no entry. This
                // happens under the same lock as registration.
                if (list.isEmpty()) {
                    subscribers.remove(key);
                }
            }
        }
    }

    @Override
    public void getContactsAsync(final UserInfoBatchCb callback) {
        client.getClientInternal().requestAsync("/api/contact/list", new JSONObject(), new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                // Every parsed contact is cached and published to subscribers. The callback gets
                // the server code and message with whatever list was parsed.
                List<UserInfo> contacts = new ArrayList<>();
                JSONArray array = result.array();
                for (int i = 0; i < array.length(); i++) {
                    UserInfo info = UserInfo.fromJson(array.optJSONObject(i));
                    if (info != null) {
                        update(info);
                        contacts.add(info);
                    }
                }
                if (callback != null) {
                    callback.onGetUserInfoBatch(result.code, result.msg, contacts);
                }
            }
        });
    }

    /**
     * Builds the shared body for card calls: the other party's id and source, plus the shop
     * parameters only when they are present.
     */
    private JSONObject talkJson(TalkOtherPair pair) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject other = new JSONObject();
        other.put("id", pair.getOtherId());
        other.put("source", pair.getOtherSource());
        body.put("other", other);
        if (pair.getShopParams() != null) {
            body.put("shop", pair.getShopParams().toJson());
        }
        return body;
    }

    private ClientInternal.ResultCallback cardCallback(final CardContactInfoCb callback) {
        return new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback != null) {
                    // The card info is parsed only on success; otherwise the callback gets null
                    // with the server's code and message.
                    callback.onCardContactInfo(result.code, result.msg, result.ok() ? CardContactInfo.fromJson(result.object()) : null);
                }
            }
        };
    }

    @Override
    public void getSelfCardContactInfo(String userId, int userSource, CardContactInfoCb callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("user", new Pair(userId, userSource).toJson());
        } catch (JSONException e) {
            // A body that cannot be built makes the method return silently without calling back.
            // The same holds for each request method in this class that builds a body.
            return;
        }
        client.getClientInternal().requestAsync("/api/card/self", body, cardCallback(callback));
    }

    @Override
    public void provideCardContactInfo(String tel, String weChat, boolean saveTel, boolean saveWeChat, TalkOtherPair talkOtherPair,
                                       ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = talkJson(talkOtherPair);
            body.put("tel", tel == null ? "" : tel);
            body.put("wechat", weChat == null ? "" : weChat);
            body.put("save_tel", saveTel);
            body.put("save_wechat", saveWeChat);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/card/provide", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void requestContactCardInfo(TalkOtherPair talkOtherPair, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = talkJson(talkOtherPair);
        } catch (JSONException e) {
            return;
        }
        // Only the other party and the shop parameters are sent, and the outcome reaches callBack
        // through MessageManager.callbackAdapter.
        client.getClientInternal().requestAsync("/api/card/request", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void glanceCardContactInfo(String checkCode, TalkOtherPair talkOtherPair, CardContactInfoCb callback) {
        JSONObject body;
        try {
            body = talkJson(talkOtherPair);
            body.put("check_code", checkCode == null ? "" : checkCode);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/card/glance", body, cardCallback(callback));
    }

    @Override
    public void fuseContact(Contact anonymousContact, String onymousUserId, int onymousUserSource, final CallInfoBack callBack) {
        JSONObject body = new JSONObject();
        try {
            // anonymousContact is dereferenced directly, so it must not be null.
            body.put("anonymous", new Pair(anonymousContact.getId(), anonymousContact.getSource()).toJson());
            body.put("onymous", new Pair(onymousUserId, onymousUserSource).toJson());
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/contact/fuse", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callBack != null) {
                    callBack.onResult(result.code, result.msg);
                }
            }
        });
    }

    @Override
    public void getPublicAccountsAsync(int source, final PublicAccountsCb callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("source", source);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/public/list", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                List<PublicContactInfo> accounts = new ArrayList<>();
                // On failure the callback gets an empty list, not null, together with the server's
                // code. Null items in the array are skipped.
                if (result.ok()) {
                    JSONArray array = result.array();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            accounts.add(PublicContactInfo.fromJson(item));
                        }
                    }
                }
                if (callback != null) {
                    callback.done(result.code, result.msg, accounts);
                }
            }
        });
    }

    @Override
    public void getPAFunctionConfigAsync(String userId, int userSource, final PAFunctionConfigCb callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("user", new Pair(userId, userSource).toJson());
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/public/config", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                PAFunctionConfig config = null;
                // The menu is built from the menu_data string of the response object. config stays
                // null when the request fails or the object is missing.
                if (result.ok() && result.object() != null) {
                    config = PAFunctionConfig.buildPAFunctionConfig(result.object().optString("menu_data"));
                }
                if (callback != null) {
                    callback.done(result.code, result.msg, config);
                }
            }
        });
    }

    @Override
    public void acceptFriendRequestAsync(String reqId, int reqSource, String msgId, ClientManager.CallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            body.put("user", new Pair(reqId, reqSource).toJson());
            // msgId is sent as a string, empty when null.
            body.put("msg_id", msgId == null ? "" : msgId);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/contact/accept", body, MessageManager.callbackAdapter(callBack));
    }

    public interface PublicAccountsCb {
        void done(int errorCode, String errorMessage, List<PublicContactInfo> accounts);
    }

    public interface PAFunctionConfigCb {
        void done(int errorCode, String errorMessage, PAFunctionConfig config);
    }

    public interface GetUserInfoCb {
        void done(int errorCode, String errorMessage, UserInfo userInfo);
    }

    public interface UserInfoBatchCb {
        void onGetUserInfoBatch(int errorCode, String errorMessage, List<UserInfo> userInfos);
    }

    /**
     * Called once for each profile stored for the subscribed user, on whichever thread called
     * update.
     */
    public interface UserInfoChangeCb {
        void onUserInfoChanged(UserInfo userInfo);
    }

    public interface CardContactInfoCb {
        void onCardContactInfo(int errorCode, String errorMessage, CardContactInfo cardContactInfo);
    }
}
