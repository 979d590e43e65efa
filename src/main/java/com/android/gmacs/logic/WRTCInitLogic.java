/*
 * Connects the call SDK's WRTCManager to the messaging clients. initWRTC stores the server URL,
 * app id and client type, then registers a listener plus image and user-info providers as
 * anonymous classes. Each callback from the call side picks the WChatClient whose logged-in user
 * matches the call's local party and routes the work there: local call-record messages, start-call
 * and event commands, call-state updates and name lookups. Images go through the shared
 * RequestManager image loader. The singleton holds no fields of its own, so state lives in
 * WRTCManager and the clients.
 */
package com.android.gmacs.logic;

import android.text.TextUtils;

import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.downloader.oneshot.image.ImageLoader;
import com.common.gmacs.core.CommandManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.data.IMCallMsg;
import com.common.gmacs.parse.command.EventCommand;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.dortefen.android.wrtckit.api.ImageLoaderProvider;
import com.dortefen.android.wrtckit.api.UserInfoRequestProvider;
import com.dortefen.android.wrtckit.api.WRTCListener;
import com.dortefen.android.wrtckit.command.WRTCEventCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.WRTCCallInfo;

public class WRTCInitLogic {

    /**
     * Holder-class idiom: the instance is created on the first getInstance() call, and class
     * initialization ensures there is only one across threads.
     */
    private static class WRTCHolder {
        private static final WRTCInitLogic instance = new WRTCInitLogic();
    }

    public static WRTCInitLogic getInstance() {
        return WRTCHolder.instance;
    }

    /**
     * The three values are passed straight to WRTCManager before the listener and providers are
     * registered.
     */
    public void initWRTC(String wrtcServeURL, String appId, String clientType) {
        WRTCManager.getInstance().setWRTCServeURL(wrtcServeURL);
        WRTCManager.getInstance().setAppId(appId);
        WRTCManager.getInstance().setClientType(clientType);
        registerProviders();
    }

    private void registerProviders() {
        WRTCManager.getInstance().setLoggingListener();
        WRTCManager.getInstance().setWRTCListener(new WRTCListener() {
            @Override
            public void insertLocalMessage(final WRTCCallInfo callInfo) {
                Message.MessageUserInfo from = new Message.MessageUserInfo();
                from.mUserId = callInfo.getSenderId();
                from.mUserSource = callInfo.getSenderSource();
                Message.MessageUserInfo to = new Message.MessageUserInfo();
                to.mUserId = callInfo.getReceiverId();
                to.mUserSource = callInfo.getReceiverSource();
                IMCallMsg imCallMsg = new IMCallMsg();
                // Mixed calls are recorded with call type 4 instead of the call's own type.
                imCallMsg.callType = callInfo.isMix() ? 4 : callInfo.getCallType();
                imCallMsg.durationInSeconds = callInfo.getDuration();
                imCallMsg.finalState = callInfo.getStatusCode();

                // For the initiator the message is always unread and acked. For the receiver this
                // happens only when the final state is not 0, 5 or 2. For example, a receiver with
                // state 5 gets a message that is neither unread nor acked, while state 3 gets
                // both.
                boolean unread = false;
                boolean ack = false;
                if (!callInfo.isInitiator()) {
                    if (imCallMsg.finalState != 0 && imCallMsg.finalState != 5 && imCallMsg.finalState != 2) {
                        unread = true;
                        ack = true;
                    }
                } else {
                    ack = true;
                    unread = true;
                }
                // ack is reassigned above, so the anonymous callback cannot capture it; it can
                // capture this final copy.
                final boolean needAck = ack;
                clientForCall(callInfo).getMessageManager().insertLocalMessageAdvanced(Gmacs.TalkType.TALKTYPE_NORMAL.getValue(), from, to, "", imCallMsg, false, unread, ack, callInfo.getCmdId(), callInfo.getCreateTime(), new MessageManager.InsertLocalMessageCb() {
                    @Override
                    public void onInsertLocalMessage(int errorCode, String errorMessage, Message msg) {
                        // Runs after insertion whatever errorCode reports.
                        if (needAck) {
                            // The ack goes to the other party. If the client's own user id equals
                            // the receiver id, the sender is acked; otherwise the receiver is. The
                            // source is picked the same way, by comparing the client's source with
                            // the receiver's source.
                            String ackUserId = clientForCall(callInfo).getUserId().equals(to.mUserId) ? from.mUserId : to.mUserId;
                            int client = clientForCall(callInfo).getSource() == to.mUserSource ? from.mUserSource : to.mUserSource;
                            clientForCall(callInfo).getRecentTalkManager().ackTalkShow(ackUserId, client);
                        }
                    }
                });
            }

            @Override
            public void sendCallCommand(WRTCCallInfo callInfo, final OnStartCallBack callback) {
                // Starts the call from the local party's client with the receiver, shop, room,
                // current call type and extend. The result is relayed only when the caller
                // supplied a callback.
                clientForCall(callInfo).getCommandManager().startCall(callInfo.getReceiverId(), callInfo.getReceiverSource(),
                        callInfo.getShopId(), callInfo.getShopSource(), callInfo.getRoomId(),
                        callInfo.getCurrentCallType(), callInfo.getExtend(), new CommandManager.OnStartCallCb() {
                            @Override
                            public void onStartCall(int statusCode, String errorMessage, String extend) {
                                if (callback != null) {
                                    callback.onStartCall(statusCode, errorMessage, extend);
                                }
                            }
                        });
            }

            @Override
            public void sendEventCommand(WRTCEventCommand wrtcEventCommand) {
                // Turns the call SDK's event into an EventCommand with offline push turned off,
                // sent from the client that clientForEvent chooses.
                EventCommand command = new EventCommand();
                command.userId = wrtcEventCommand.fromId;
                command.userSource = wrtcEventCommand.fromSource;
                command.needOfflinePush = false;
                command.eventType = wrtcEventCommand.eventType;
                command.eventInfo = wrtcEventCommand.eventInfo;
                clientForEvent(wrtcEventCommand).getCommandManager().sendEventCommand(command);
            }

            @Override
            public void updateCallState(WRTCCallInfo callInfo) {
                // Reports duration, end description and the status-or-error code through the local
                // party's client; no result comes back.
                clientForCall(callInfo).getCommandManager().updateCallState(callInfo.getSenderId(),
                        callInfo.getSenderSource(), callInfo.getReceiverId(), callInfo.getReceiverSource(),
                        callInfo.getRoomId(), callInfo.getDuration(), callInfo.getEndDesc(),
                        callInfo.getStatusOrErrorCode(), callInfo.getCurrentCallType(), callInfo.getExtend());
            }

        });
        WRTCManager.getInstance().setImageLoaderProvider(new ImageLoaderProvider() {
            @Override
            public void loadImage(String url, final ImageListener callback) {
                // Adapts the shared image loader to the call SDK's callback. A failed request or a
                // null container reports onError; otherwise the bitmap and its isImmediate flag
                // are passed on.
                RequestManager.getInstance().getImageLoader().get(url,
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (callback != null) {
                                    callback.onError();
                                }
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (callback != null) {
                                    if (response == null) {
                                        callback.onError();
                                    } else {
                                        callback.onResponse(response.getBitmap(), isImmediate);
                                    }
                                }
                            }
                        });
            }
        });
        WRTCManager.getInstance().setUserInfoRequestProvider(new UserInfoRequestProvider() {
            @Override
            public void requestUserInfoAsync(String selfId, int selfSource, String targetId, int targetSource, String tagetOtherId, int targetOtherSource, final GetUserInfoCb callback) {
                // A shop lookup happens only when tagetOtherId is non-empty and targetOtherSource
                // equals 9999; the target is then paired with shop params built from those two
                // values. Every other case, including a non-empty id with a different source,
                // falls back to a plain lookup by targetId and targetSource.
                if (!TextUtils.isEmpty(tagetOtherId) && targetOtherSource == 9999) {
                    TalkOtherPair shopTalkPair = new TalkOtherPair(targetId, targetSource,new ShopParams(tagetOtherId,targetOtherSource));
                    // The client is chosen by the requester's own id and source, so the lookup
                    // uses that account's contacts.
                    findClient(selfId, selfSource).getContactsManager().getShopUserInfoAsync(shopTalkPair, new ContactsManager.GetUserInfoCb() {
                        @Override
                        public void done(int errorCode, String errorMessage, UserInfo info) {
                            if(callback != null) {
                                if(info != null) {
                                    callback.onGetUserInfo(info.getNameToShow());
                                } else {
                                    // A missing UserInfo still answers the callback, with an empty
                                    // name.
                                    callback.onGetUserInfo("");
                                }
                            }
                        }
                    });
                } else {
                    findClient(selfId, selfSource).getContactsManager().getUserInfoAsync(targetId, targetSource, new ContactsManager.GetUserInfoCb() {
                        @Override
                        public void done(int errorCode, String errorMessage, UserInfo info) {
                            if(callback != null) {
                                if(info != null) {
                                    callback.onGetUserInfo(info.getNameToShow());
                                } else {
                                    callback.onGetUserInfo("");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the first logged-in client whose user id and source both match. With no match,
     * including when no client is logged in, it falls back to the client at index 0.
     */
    private WChatClient findClient(String userId, int source) {
        for (WChatClient client : WChatClient.getClients()) {
            if (client.isLoggedIn() && client.getUserId().equals(userId) && client.getSource() == source) {
                return client;
            }
        }
        return WChatClient.at(0);
    }

    private WChatClient clientForEvent(WRTCEventCommand wrtcEventCommand) {
        // When cachedFlag is set, the cached name and source identify the local user instead of
        // the event's sender fields.
        String userId = wrtcEventCommand.cachedFlag ? wrtcEventCommand.cachedName : wrtcEventCommand.fromId;
        int source = wrtcEventCommand.cachedFlag ? wrtcEventCommand.cachedSource : wrtcEventCommand.fromSource;
        return findClient(userId, source);
    }

    private WChatClient clientForCall(WRTCCallInfo callInfo) {
        // The local party is the sender when this side started the call and the receiver
        // otherwise, so call work runs on that account's client.
        String userId = callInfo.isInitiator() ? callInfo.getSenderId() : callInfo.getReceiverId();
        int source = callInfo.isInitiator() ? callInfo.getSenderSource() : callInfo.getReceiverSource();
        return findClient(userId, source);
    }

}
