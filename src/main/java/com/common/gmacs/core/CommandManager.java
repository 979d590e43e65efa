/*
 * Sends event commands and call-control messages to other users through the attached client's
 * request call, and registers command listeners as engine receivers on that client. Of the send
 * methods only startCall reports back, passing on the server's code together with the room id it
 * was given. Everything depends on attach having been called. Registration, event sends and
 * call-state updates do nothing without a client, while startCall reports ERROR_NOT_LOGGED_IN.
 */
package com.common.gmacs.core;

import android.text.TextUtils;

import com.common.gmacs.parse.command.Command;
import com.common.gmacs.parse.command.EventCommand;
import com.common.gmacs.parse.pair.Pair;
import com.dortefen.wchat.api.internal.ClientInternal;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandManager implements ICommandManager {

    private static volatile CommandManager instance;

    private WChatClient client;

    public static CommandManager getInstance() {
        if (instance == null) {
            synchronized (CommandManager.class) {
                if (instance == null) {
                    instance = new CommandManager();
                }
            }
        }
        return instance;
    }

    void attach(WChatClient client) {
        this.client = client;
    }

    @Override
    public void registerOnReceivedCommandListener(OnReceivedCommandListener listener) {
        // Before attach, or with a null listener, registration is skipped silently, so a listener
        // offered before attach must be registered again afterwards. Unregistering follows the
        // same guard.
        if (client != null && listener != null) {
            client.addEngineReceiver(listener);
        }
    }

    @Override
    public void unRegisterOnReceivedCommandListener(OnReceivedCommandListener listener) {
        if (client != null && listener != null) {
            client.removeEngineReceiver(listener);
        }
    }

    /**
     * 发给 command.userId/userSource；对方收到时 userId/userSource 换成发送方。
     */
    @Override
    public void sendEventCommand(EventCommand command) {
        // The command is dropped silently when there is no target user id, no client, or the
        // client is not logged in.
        if (command == null || TextUtils.isEmpty(command.userId) || client == null || !client.isLoggedIn()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("to", new Pair(command.userId, command.userSource).toJson());
            JSONObject data = command.toJson();
            // The sender's own id and source are written into the payload. The payload is then
            // sent as a JSON string inside the body, not as a nested object.
            data.put("user_id", client.getUserId());
            data.put("user_source", client.getSource());
            body.put("data", data.toString());
            body.put("offline_push", command.needOfflinePush);
        } catch (JSONException e) {
            return;
        }
        // No result callback is passed, so failures are not reported to the caller.
        client.getClientInternal().requestAsync("/api/command/send", body, null);
    }

    @Override
    public void startCall(String receiverId, int receiverSource, String shopId, int shopSource, final String roomId, String callType,
                          String extend, final OnStartCallCb callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("to", new Pair(receiverId, receiverSource).toJson());
            body.put("shop_id", shopId == null ? "" : shopId);
            body.put("shop_source", shopSource);
            body.put("room_id", roomId == null ? "" : roomId);
            body.put("call_type", callType == null ? "" : callType);
            body.put("extend", extend == null ? "" : extend);
        } catch (JSONException e) {
            return;
        }
        // The body is built before the client check. A JSONException returns earlier than this
        // point, without calling back at all.
        if (client == null) {
            if (callback != null) {
                callback.onStartCall(Gmacs.Error.ERROR_NOT_LOGGED_IN.getErrorCode(), "WChatClient未初始化", roomId);
            }
            return;
        }
        client.getClientInternal().requestAsync("/api/call/start", body, new ClientInternal.ResultCallback() {
            @Override
            public void onResult(ClientInternal.Result result) {
                if (callback != null) {
                    // roomId comes from the caller, not from the response, so it is echoed back on
                    // both success and failure.
                    callback.onStartCall(result.code, result.msg, roomId);
                }
            }
        });
    }

    @Override
    public void updateCallState(String senderId, int senderSource, String receiverId, int receiverSource, String roomId,
                                int duration, String endDesc, int statusOrErrorCode, String callType, String extend) {
        JSONObject body = new JSONObject();
        try {
            body.put("sender", new Pair(senderId, senderSource).toJson());
            body.put("receiver", new Pair(receiverId, receiverSource).toJson());
            body.put("room_id", roomId == null ? "" : roomId);
            body.put("duration", duration);
            body.put("end_desc", endDesc == null ? "" : endDesc);
            // statusOrErrorCode is sent under the single key status.
            body.put("status", statusOrErrorCode);
            body.put("call_type", callType == null ? "" : callType);
            body.put("extend", extend == null ? "" : extend);
        } catch (JSONException e) {
            return;
        }
        // Without a client the update is dropped, and no result is reported in either case.
        if (client == null) {
            return;
        }
        client.getClientInternal().requestAsync("/api/call/state", body, null);
    }

    /**
     * 收到命令：能识别的交给 onReceivedCommand，其余原样交给 onReceivedJSONString。
     */
    public interface OnReceivedCommandListener extends WChatClient.EngineReceiver {
        void onReceivedCommand(Command command);

        void onReceivedJSONString(String jsonString);
    }

    public interface OnStartCallCb {
        /**
         * roomId: the room of the call that was started.
         */
        void onStartCall(int errorCode, String errorMessage, String roomId);
    }
}
