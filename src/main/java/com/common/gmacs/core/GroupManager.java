/*
 * Implements group operations as thin JSON request wrappers. Each method builds a body, posts it
 * to a /api/group endpoint through the attached client's internal requester, and reports the reply
 * through a callback. One lazily created instance is shared, and attach must supply the client
 * before any request method runs. Most write operations address the group with a body from
 * groupJson and hand the reply to MessageManager.callbackAdapter. Create and list decode the reply
 * themselves instead. A JSONException while building a body ends the call silently: no request is
 * sent and no callback fires.
 */
package com.common.gmacs.core;

import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GroupManager implements IGroupManager {

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile GroupManager instance;

    /**
     * Set through attach. Every request method calls client.getClientInternal() on it directly.
     */
    private WChatClient client;

    public static GroupManager getInstance() {
        // The unlocked check avoids synchronizing on every call. The second check inside the lock
        // stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (GroupManager.class) {
                if (instance == null) {
                    instance = new GroupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Package-private, so only core code binds the client. Calling it again replaces the client
     * for all later requests.
     */
    void attach(WChatClient client) {
        this.client = client;
    }

    /**
     * Produces {"group": <pair json>}. Callers then add their operation-specific keys to the same
     * object.
     */
    private static JSONObject groupJson(String groupId, int groupSource) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("group", new Pair(groupId, groupSource).toJson());
        return body;
    }

    /**
     * A null list yields an empty array rather than dropping the key, so "members" is always
     * present in the body.
     */
    private static JSONArray pairsJson(List<Pair> pairs) {
        JSONArray array = new JSONArray();
        if (pairs != null) {
            for (Pair pair : pairs) {
                array.put(pair.toJson());
            }
        }
        return array;
    }

    @Override
    public void createGroupAsync(String name, List<Pair> members, final ClientManager.CallBack callBack) {
        JSONObject body = new JSONObject();
        try {
            // A null name is sent as an empty string rather than as JSON null.
            body.put("name", name == null ? "" : name);
            body.put("members", pairsJson(members));
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/group/create", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callBack != null) {
                    // On success, message is the reply object's id field, or an empty string if
                    // the field is absent, as optString returns. On failure, message is the
                    // server's msg.
                    callBack.done(result.code, result.ok() ? result.object().optString("id") : result.msg);
                }
            }
        });
    }

    @Override
    public void getGroupsAsync(final ContactsManager.UserInfoBatchCb callback) {
        client.getClientInternal().requestAsync("/api/group/list", new JSONObject(), new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                // Entries for which UserInfo.fromJson returns null are skipped, so groups can be
                // shorter than the array. The callback still gets code and msg either way.
                List<UserInfo> groups = new ArrayList<>();
                JSONArray array = result.array();
                for (int i = 0; i < array.length(); i++) {
                    UserInfo info = UserInfo.fromJson(array.optJSONObject(i));
                    if (info != null) {
                        groups.add(info);
                    }
                }
                if (callback != null) {
                    callback.onGetUserInfoBatch(result.code, result.msg, groups);
                }
            }
        });
    }

    @Override
    public void inviteMembersAsync(String groupId, int groupSource, List<Pair> members, String reason, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = groupJson(groupId, groupSource);
            body.put("members", pairsJson(members));
            body.put("reason", reason == null ? "" : reason);
        } catch (JSONException e) {
            return;
        }
        // The reply mapping is delegated to MessageManager.callbackAdapter, and the remaining
        // write operations below share it.
        client.getClientInternal().requestAsync("/api/group/invite", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void masterConfirm(String groupId, int groupSource, String inviteId, long msgId, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = groupJson(groupId, groupSource);
            body.put("invite_id", inviteId == null ? "" : inviteId);
            // msgId goes into the body as a JSON number, while inviteId goes in as text.
            body.put("msg_id", msgId);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/group/confirm", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void acceptInviteAsync(String groupId, int groupSource, String inviteId, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = groupJson(groupId, groupSource);
            body.put("invite_id", inviteId == null ? "" : inviteId);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/group/accept", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void joinGroupByQrCodeAsync(String groupId, int groupSource, String qrCodeId, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = groupJson(groupId, groupSource);
            body.put("qrcode_id", qrCodeId == null ? "" : qrCodeId);
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/group/join", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void quitGroupAsync(String groupId, int groupSource, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = groupJson(groupId, groupSource);
        } catch (JSONException e) {
            return;
        }
        // Quitting needs only the group pair, so the body is exactly what groupJson returns.
        client.getClientInternal().requestAsync("/api/group/quit", body, MessageManager.callbackAdapter(callBack));
    }

    @Override
    public void transferGroupAuthority(String groupId, int groupSource, String newOwnerId, int newOwnerSource, ClientManager.CallBack callBack) {
        JSONObject body;
        try {
            body = groupJson(groupId, groupSource);
            // The new owner is written under "owner" with the same Pair JSON form used for the
            // group.
            body.put("owner", new Pair(newOwnerId, newOwnerSource).toJson());
        } catch (JSONException e) {
            return;
        }
        client.getClientInternal().requestAsync("/api/group/transfer", body, MessageManager.callbackAdapter(callBack));
    }
}
