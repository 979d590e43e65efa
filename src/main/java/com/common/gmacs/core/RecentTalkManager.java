/*
 * Keeps the recent-talk list in a concurrent map keyed by other user, source and optional shop,
 * and tells registered TalkChangeListeners about changes. getTalksAsync fetches the full list on
 * the client's executor through reload until a load succeeds, then filters and sorts a snapshot;
 * later talk pushes update the map and notify listeners. The other operations build a JSON body
 * with otherJson and call the server asynchronously, with shop managers adding their shop
 * parameters. Every talk built from server data passes through the message store so its last
 * message gets a local id. The client field is set only by attach, which must run before any
 * request.
 */
package com.common.gmacs.core;

import android.text.TextUtils;

import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 最近会话。列表在第一次使用时从服务端取来，之后随推送（talk 事件）更新，变化通知 TalkChangeListener。
 * 店铺会话用 RecentShopTalkManager，与本客户端的 RecentTalkManager 共用列表与监听者。
 */
public class RecentTalkManager implements IRecentTalkManager {

    private static final String TAG = "RecentTalkManager";
    /**
     * Created lazily with double-checked locking; volatile makes the fully built object visible to
     * other threads.
     */
    private static volatile RecentTalkManager instance;

    /**
     * Set by attach, or copied by RecentShopTalkManager; null before that.
     */
    WChatClient client;
    /**
     * A shop talk and a plain talk with the same other user get different entries. The map object
     * is also the lock that orders pushes against getTalksAsync callbacks.
     */
    ConcurrentHashMap<String, Talk> talks = new ConcurrentHashMap<>();
    /**
     * Keys of talks marked active, in a set backed by ConcurrentHashMap so threads can add and
     * remove without a lock.
     */
    Set<String> activeTalks = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * CopyOnWriteArrayList lets notifyChanged iterate while listeners register or unregister.
     */
    List<TalkChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A one-element array rather than a plain boolean, so RecentShopTalkManager can share the same
     * flag by reference.
     */
    volatile boolean[] loaded = new boolean[]{false};

    private final ClientInternal.PushListener pushListener = new ClientInternal.PushListener() {
        @Override
        public void onPush(String type, JSONObject event) {
            // Only "talk" events are handled; other types, and events without a talk object, are
            // ignored.
            if (!"talk".equals(type)) {
                return;
            }
            JSONObject json = event.optJSONObject("talk");
            if (json == null) {
                return;
            }
            Talk talk = Talk.fromJson(json, client.getUserId(), client.getSource());
            // Adopted before it is stored, so listeners see a last message that already has its
            // local id.
            client.messageManager.store.adoptTalk(talk);
            String key = key(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, talk.mShopParams);
            // 与 getTalksAsync 取列表并回调互斥：推送要么在列表里，要么在回调之后才通知
            synchronized (talks) {
                // A deleted talk is removed from the map but still passed to listeners, which read
                // isDeleted to tell it apart.
                if (talk.isDeleted) {
                    talks.remove(key);
                } else {
                    talks.put(key, talk);
                }
                // Listeners run on the push thread while the lock is held, so a slow listener also
                // delays getTalksAsync callbacks.
                List<Talk> changed = new ArrayList<>(1);
                changed.add(talk);
                notifyChanged(changed);
            }
        }

        @Override
        public void onConnectionStatusChanged(int status) {
        }

        @Override
        public void onTokenInvalid(String errorMessage) {
        }
    };

    /**
     * The instance starts unattached; attach must be called before any request.
     */
    public static RecentTalkManager getInstance() {
        if (instance == null) {
            synchronized (RecentTalkManager.class) {
                if (instance == null) {
                    instance = new RecentTalkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the client used by every request and subscribes to its pushes.
     */
    void attach(WChatClient client) {
        this.client = client;
        client.getClientInternal().addPushListener(pushListener);
    }

    /**
     * The plain manager has no shop; RecentShopTalkManager overrides this, which changes both
     * request bodies and active-talk keys.
     */
    ShopParams shopParams() {
        return null;
    }

    /**
     * 登出时清空会话列表（之后重新登录会重新拉取）。
     */
    void onLogout() {
        // RecentShopTalkManager shares these objects, so this clears every shop view too;
        // listeners stay registered.
        talks.clear();
        activeTalks.clear();
        loaded[0] = false;
    }

    /**
     * Example: user "u1" with source 2 gives "u1@2"; with shop id "s9" and shop source 3 it
     * becomes "u1@2|s9@3". A shop with an empty id adds nothing.
     */
    static String key(String otherId, int otherSource, ShopParams shopParams) {
        String key = otherId + "@" + otherSource;
        if (shopParams != null && !TextUtils.isEmpty(shopParams.getShopId())) {
            key += "|" + shopParams.getShopId() + "@" + shopParams.getShopSource();
        }
        return key;
    }

    private void notifyChanged(List<Talk> changed) {
        for (TalkChangeListener listener : listeners) {
            listener.onTalkListChanged(changed);
        }
    }

    private JSONObject otherJson(String otherId, int otherSource) throws JSONException {
        JSONObject body = new JSONObject();
        // Example body: {"other":{"id":"u1","source":2}}, plus a "shop" object when shopParams()
        // returns one.
        JSONObject other = new JSONObject();
        other.put("id", otherId);
        other.put("source", otherSource);
        body.put("other", other);
        ShopParams shop = shopParams();
        if (shop != null) {
            body.put("shop", shop.toJson());
        }
        return body;
    }

    @Override
    public void registerTalkListChangeListener(TalkChangeListener listener) {
        // The contains check keeps a listener from being added twice; null is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unRegisterTalkListChangeListener(TalkChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * 从服务端取全部会话，补进本地列表：加载期间推送来的会话比取到的新，不被覆盖。成功返回 0。
     */
    private ClientInternal.Result reload() {
        // Blocks the calling thread; getTalksAsync calls it from the client's executor.
        ClientInternal.Result result = client.getClientInternal().request("/api/talk/list", new JSONObject());
        if (result.ok()) {
            JSONArray array = result.array();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                Talk talk = Talk.fromJson(json, client.getUserId(), client.getSource());
                client.messageManager.store.adoptTalk(talk);
                // putIfAbsent keeps a talk that a push stored during the fetch, since the push
                // version is newer than the list snapshot.
                talks.putIfAbsent(key(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, talk.mShopParams), talk);
            }
            // Only a successful load marks the list loaded; after a failure the next getTalksAsync
            // tries again.
            loaded[0] = true;
        } else {
            GLog.e(TAG, "load talks failed: " + result.code + " " + result.msg);
        }
        return result;
    }

    @Override
    public void getTalksAsync(final int[] talkTypes, final GetTalksCb callback) {
        client.getClientInternal().execute(new Runnable() {
            @Override
            public void run() {
                // When the list was loaded earlier, no request is made and the callback gets code
                // 0 and an empty message.
                int code = 0;
                String msg = "";
                if (!loaded[0]) {
                    ClientInternal.Result result = reload();
                    code = result.code;
                    msg = result.msg;
                }
                // Even after a failed reload the callback gets whatever talks are already in the
                // map, together with the error code.
                synchronized (talks) {
                    List<Talk> list = new ArrayList<>();
                    for (Talk talk : talks.values()) {
                        if (matches(talk, talkTypes)) {
                            list.add(talk);
                        }
                    }
                    sortTalks(list);
                    if (callback != null) {
                        callback.done(code, msg, list);
                    }
                }
            }
        });
    }

    /**
     * A null talkTypes keeps every talk; an empty array keeps none; types {1, 3} keep talks of
     * type 1 or 3.
     */
    static boolean matches(Talk talk, int[] talkTypes) {
        if (talkTypes == null) {
            return true;
        }
        for (int type : talkTypes) {
            if (talk.mTalkType == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * 置顶的在前，其余按排序时间新的在前。
     */
    static void sortTalks(List<Talk> list) {
        Collections.sort(list, new Comparator<Talk>() {
            @Override
            public int compare(Talk o1, Talk o2) {
                // Stuck talks come first; within each group the larger mTalkSortTime comes first,
                // so times 50 and 80 give 80 then 50.
                if (o1.isStickPost() != o2.isStickPost()) {
                    return o1.isStickPost() ? -1 : 1;
                }
                return Long.compare(o2.mTalkSortTime, o1.mTalkSortTime);
            }
        });
    }

    @Override
    public void getTalkByIdAsync(final String otherId, final int otherSource, final GetTalkByIdCb callback) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/talk/get", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                Talk talk = null;
                // A failed request or non-object data still calls back, with a null talk.
                if (result.ok() && result.data instanceof JSONObject) {
                    // Unlike pushes and reload, a talk fetched here is not written into the talks
                    // map.
                    talk = Talk.fromJson(result.object(), client.getUserId(), client.getSource());
                    client.messageManager.store.adoptTalk(talk);
                }
                if (callback != null) {
                    callback.done(result.code, result.msg, talk);
                }
            }
        });
    }

    @Override
    public void ackTalkShow(String otherId, int otherSource) {
        // Does nothing when not attached or not logged in.
        if (client == null || !client.isLoggedIn()) {
            return;
        }
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
        } catch (JSONException e) {
            return;
        }
        // No callback is passed, so the result is not reported.
        client.getClientInternal().requestAsync("/api/talk/ack", body, null);
    }

    @Override
    public void activeTalk(String otherId, int otherSource) {
        // Active state is local only and sends no request; keys include this manager's shop, so a
        // shop manager and the plain one keep separate entries.
        activeTalks.add(key(otherId, otherSource, shopParams()));
    }

    @Override
    public void deactiveTalk(String otherId, int otherSource) {
        activeTalks.remove(key(otherId, otherSource, shopParams()));
    }

    @Override
    public boolean isTalkActive(String otherId, int otherSource) {
        return activeTalks.contains(key(otherId, otherSource, shopParams()));
    }

    @Override
    public void deleteTalkByIdAsync(final String otherId, final int otherSource, final ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/talk/delete", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (result.ok()) {
                    // MessageStore keys talks without shop parameters, so this clears the store's
                    // state for this other user whatever shop this manager has; the talks map
                    // entry is left as is.
                    client.messageManager.store.clearTalk(MessageStore.talkKey(otherId, otherSource));
                }
                if (callBack != null) {
                    callBack.done(result.code, result.msg);
                }
            }
        });
    }

    @Override
    public void setSilenceAsync(String otherId, int otherSource, boolean silent, ClientManager.CallBack callBack) {
        // Adds "silent" with the boolean to the otherJson body.
        update("/api/talk/silent", otherId, otherSource, "silent", silent, callBack);
    }

    @Override
    public void setTopAsync(String otherId, int otherSource, boolean top, ClientManager.CallBack callBack) {
        update("/api/talk/top", otherId, otherSource, "top", top, callBack);
    }

    @Override
    public void setDraftAsync(String otherId, int otherSource, int talkType, String draft, String extraData, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put("talk_type", talkType);
            // A null draft or extra is sent as an empty string.
            body.put("draft", draft == null ? "" : draft);
            body.put("extra", extraData == null ? "" : extraData);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/talk/draft", body, MessageManager.callbackAdapter(callBack));
    }

    /**
     * Shared by setSilenceAsync and setTopAsync: adds one boolean field to the otherJson body; if
     * the JSON cannot be built, nothing is sent and the callback is not called.
     */
    private void update(String path, String otherId, int otherSource, String field, boolean value, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = otherJson(otherId, otherSource);
            body.put(field, value);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync(path, body, MessageManager.callbackAdapter(callBack));
    }

    /**
     * Each push passes a one-element list; the interface does not fix the list's size.
     */
    public interface TalkChangeListener {
        /**
         * 有变化的会话（isDeleted 为 true 表示已删除）。
         */
        void onTalkListChanged(List<Talk> talks);
    }

    public interface GetTalkByIdCb {
        void done(int errorCode, String errorMessage, Talk talk);
    }

    public interface GetTalksCb {
        void done(int errorCode, String errorMessage, List<Talk> talks);
    }
}
