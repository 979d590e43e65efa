/*
 * Joins a signaling room and then carries the call's signaling over a WebSocket. A connect call
 * first posts a join request built from the connection parameters to a fetcher. When the server's
 * parameters arrive, they are handed back on the executor, and the client registers on the socket.
 * After that, outgoing SDP and ICE candidates are sent as JSON text, and incoming JSON messages
 * are routed to the RoomClientEvents callbacks by their "type" field. Nearly every step, including
 * error reporting, runs as a task on the shared SignalingTransport. roomState ties the steps
 * together: it gates sends, keeps the connected callback from repeating, and lets only the first
 * error through.
 */
package com.dortefen.wrtc;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wrtc.IceCandidate;
import org.wrtc.SessionDescription;

import com.dortefen.wrtc.metrics.EventTracker;
import com.dortefen.wrtc.util.Logger;
import com.dortefen.wrtc.util.SignalingTransport;

public class WebSocketRTCClient implements RoomClient, WebSocketClient.WebSocketEvents {

    private static final String TAG = "WebSocketRTCClient";

    /**
     * NEW is set at construction and at the start of every connect attempt. CONNECTED is set once
     * registration completes, CLOSED on disconnect, and ERROR by the first reported error, which
     * then mutes later errors until the next connect resets the state to NEW.
     */
    private enum RoomState {NEW, CONNECTED, CLOSED, ERROR}

    /**
     * Receives every outcome of this client: connection, remote descriptions and candidates,
     * command messages, and both kinds of error.
     */
    private RoomClientEvents events;
    /**
     * Stored on the caller's thread by the connect methods and read later by executor tasks,
     * including the loopback checks in the send methods.
     */
    private ConnectionParameters connectionParameters;
    /**
     * A new instance is created on each connect attempt, and it is null until the first attempt.
     * The reconnect and disconnect tasks check for null, but the send tasks do not.
     */
    private WebSocketClient wsClient;
    private RoomState roomState;
    private SignalingParameters signalingParameters;
    /**
     * Built in signalingParametersReady from the room URL, the room id and the server-assigned
     * client id, for example "R/message/42/C?wstls=false".
     */
    private String messageUrl;
    private String leaveUrl;
    /**
     * Copied from the server's parameters. It decides whether an incoming "answer" (initiator
     * only) or "offer" (receiver only) is accepted.
     */
    private boolean initiator;
    /**
     * Runs the posted tasks. initialize is called once in the constructor, and requestStop is
     * called by disconnect.
     */
    private final SignalingTransport executor;

    public WebSocketRTCClient(RoomClientEvents events, SignalingTransport executor) {
        this.events = events;
        this.executor = executor;
        roomState = RoomState.NEW;
        // Called before any task can be posted, because every public method posts to this
        // executor.
        this.executor.initialize();
    }

    /**
     * Turns the checked JSONException from put into an unchecked exception, so a failing put ends
     * the executor task that called it instead of being passed back through a return value.
     */
    private static void putJsonField(JSONObject json, String field, Object value) {
        try {
            json.put(field, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void connectToRoom(ConnectionParameters connectionParameters) {
        // Stored before posting so that the task and every later send see the same parameters. A
        // second connect call replaces them for any task still queued.
        this.connectionParameters = connectionParameters;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal();
            }
        });
    }

    @Override
    public void connectToRoomV2(ConnectionParameters connectionParameters) {
        this.connectionParameters = connectionParameters;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternalV2();
            }
        });
    }

    @Override
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectFromRoomInternal();
            }
        });
        // Stop is requested only after the close task has been queued, so the close task is
        // already in the queue when the transport is asked to stop.
        executor.requestStop();
    }

    @Override
    public void sendMessage(final Map<String, String> message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends are rejected until onWebSocketRegistered sets CONNECTED and again after
                // disconnect sets CLOSED. Rejection goes through reportError, which moves the room
                // to ERROR.
                if (roomState != RoomState.CONNECTED) {
                    reportError("Sending message in non connected state.");
                    return;
                }
                JSONObject content = null;
                // A null or empty map sends nothing and reports no error. Each entry becomes one
                // string field of a flat JSON object.
                if (message != null && message.size() > 0) {
                    content = new JSONObject();
                    for (Map.Entry<String, String> entry : message.entrySet()) {
                        putJsonField(content, entry.getKey(), entry.getValue());
                    }
                }
                if (content != null) {
                    wsClient.send(content.toString());
                }
            }
        });
    }

    private void connectToRoomInternal() {
        String connectionUrl = buildJoinUrl(connectionParameters);
        String roomConnectionMessage = buildRoomConnectionMessage();
        // A null result means verifyParams did not parse as JSON. The attempt stops here with code
        // -1, before any socket is created or any state is reset.
        if (TextUtils.isEmpty(roomConnectionMessage)) {
            reportJoinRoomError(-1, "roomConnectionMessage is null");
            return;
        }
        Logger.error(TAG, "connectToRoomInternal() , connectionUrl = [" + connectionUrl + "], message = [" + roomConnectionMessage + "]");
        // Resetting to NEW clears an ERROR or CLOSED left by an earlier attempt, so errors can be
        // reported again and registration can set CONNECTED again.
        roomState = RoomState.NEW;
        // The socket client is created before fetching, because signalingParametersReady calls
        // setSignalingFlag and register on it.
        wsClient = new WebSocketClient(executor, this);
        SignalingParametersFetcher.ParametersListener signalingParametersListener = new SignalingParametersFetcher.ParametersListener() {
            @Override
            public void onSignalingParametersReady(final SignalingParameters params) {
                Logger.debug(TAG, "onSignalingParametersReady() , params = [" + params + "]");
                // The fetcher callback may arrive on another thread, so the result is handled on
                // the executor. The error path needs no posting because reportJoinRoomError posts
                // itself.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        signalingParametersReady(params);
                    }
                });
            }

            @Override
            public void onSignalingParametersError(int errCode, String description) {
                Logger.error(TAG, "onSignalingParametersError() , errcode = [" + errCode + "], description = [" + description + "]");
                reportJoinRoomError(errCode, description);
            }
        };
        SignalingParametersFetcher signalingParametersFetcher =
                new SignalingParametersFetcher(connectionUrl, roomConnectionMessage, signalingParametersListener);
        // The result comes back asynchronously through the listener above, either as a ready call
        // or as an error carrying the server's code.
        signalingParametersFetcher.fetch();
    }

    /**
     * Same as connectToRoomInternal, except it uses the join2 URL and fetchV2.
     */
    private void connectToRoomInternalV2() {
        String connectionUrl = buildJoin2Url(connectionParameters);
        String roomConnectionMessage = buildRoomConnectionMessage();
        if (TextUtils.isEmpty(roomConnectionMessage)) {
            reportJoinRoomError(-1, "roomConnectionMessage is null");
            return;
        }
        Logger.error(TAG, "connectToRoomInternal() , connectionUrl = [" + connectionUrl + "], message = [" + roomConnectionMessage + "]");
        roomState = RoomState.NEW;
        wsClient = new WebSocketClient(executor, this);
        SignalingParametersFetcher.ParametersListener signalingParametersListener = new SignalingParametersFetcher.ParametersListener() {
            @Override
            public void onSignalingParametersReady(final SignalingParameters params) {
                Logger.debug(TAG, "onSignalingParametersReady() , params = [" + params + "]");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        signalingParametersReady(params);
                    }
                });
            }

            @Override
            public void onSignalingParametersError(int errCode, String description) {
                Logger.error(TAG, "onSignalingParametersError() , errcode = [" + errCode + "], description = [" + description + "]");
                reportJoinRoomError(errCode, description);
            }
        };
        SignalingParametersFetcher signalingParametersFetcher =
                new SignalingParametersFetcher(connectionUrl, roomConnectionMessage, signalingParametersListener);
        signalingParametersFetcher.fetchV2();
    }

    private void disconnectFromRoomInternal() {
        // Set before the socket is closed, so sendMessage and sendOfferSdp reject later sends.
        // The answer and candidate senders do not check state.
        roomState = RoomState.CLOSED;
        Logger.info(TAG, "disconnectFromRoomInternal() , roomState = [" + roomState + "]");
        // Guards a disconnect that comes before any connect attempt, when no socket client exists
        // yet.
        if (wsClient != null) {
            wsClient.close(true);
        }
    }

    private String buildJoinUrl(ConnectionParameters connectionParameters) {
            // With roomUrl R and roomId 42 this gives "R/join/42?wstls=false&version=a1.0". The
            // join2 variant below differs only in the path segment.
            return connectionParameters.roomUrl + "/join/"
                    + connectionParameters.roomId + "?wstls=false&version=a1.0";
    }

    private String buildJoin2Url(ConnectionParameters connectionParameters) {
        return connectionParameters.roomUrl + "/join2/"
                + connectionParameters.roomId + "?wstls=false&version=a1.0";
    }

    /**
     * Starts from connectionParameters.verifyParams, so that must be JSON object text. Keys with the
     * same names as those put below are overwritten. Returns null only if jsonParams does not
     * parse. If a later put fails, the partly filled object is still encoded and returned.
     */
    private String buildRoomConnectionMessage() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(connectionParameters.verifyParams);
            // is_caller is sent as the string "true" or "false", not as a JSON boolean.
            jsonObject.put("is_caller", connectionParameters.isCaller ? "true" : "false");
            jsonObject.put("client_inner_version", "1.3.5.2");
            jsonObject.put("os_type", "android");
            // A "freecall" operation is sent as "ipcall", and any other value is passed through
            // unchanged. opType must not be null, because equals is called on it.
            jsonObject.put("op_type",mapOpType(connectionParameters.opType));
            jsonObject.put("ismixcall", connectionParameters.isMixCall);
            jsonObject.put("end_userid", connectionParameters.endUserId);
            // bs_para is left out entirely when bsParam is null or empty, rather than sent as an
            // empty value.
            if (!TextUtils.isEmpty(connectionParameters.bsParam)) {
                jsonObject.put("bs_para", connectionParameters.bsParam);
            }

        } catch (JSONException e) {
            Logger.error(TAG, "getRoomConnectionMessage() JSONException = [" + Logger.getStackInfo(e) + "]");
        }
        // jsonObject stays null only when the constructor throws. A failure on a later put leaves
        // it non-null, so the partly built message is still returned.
        if (jsonObject != null) {
                return StringCodec.encode(jsonObject.toString());
        }
        return null;
    }

    private String mapOpType(String originOpType){
        // The comparison is exact and case-sensitive, so "FreeCall" is passed through unchanged.
        if(originOpType.equals("freecall")){
            return "ipcall";
        }
        return originOpType;
    }

    private String buildMessageUrl(ConnectionParameters connectionParameters, SignalingParameters signalingParameters) {
        // With roomUrl R, roomId 42 and clientId C this gives "R/message/42/C?wstls=false". The
        // leave URL below uses "/leave/" in the same pattern.
        return connectionParameters.roomUrl + "/message/"
                + connectionParameters.roomId + "/" + signalingParameters.clientId
                + "?wstls=false";
    }

    private String buildLeaveUrl(ConnectionParameters connectionParameters, SignalingParameters signalingParameters) {
        return connectionParameters.roomUrl + "/leave/"
                + connectionParameters.roomId + "/" + signalingParameters.clientId
                + "?wstls=false";
    }

    private void signalingParametersReady(final SignalingParameters params) {
        Logger.debug(TAG, "signalingParametersReady()");
        // In loopback this side must be the initiator, and no offer may be waiting. Either a
        // non-initiator result or an existing offer makes the room count as busy.
        if (connectionParameters.loopback && (!params.initiator || params.offerSdp != null)) {
            reportJoinRoomError(-1, "Loopback room is busy.");
            return;
        }
        // Outside loopback, a receiver with no offer is only logged, and registration still goes
        // ahead.
        if (!connectionParameters.loopback && !params.initiator
                && params.offerSdp == null) {
            Logger.error(TAG, "signalingParametersReady() ,No offer SDP in room response");
        }
        // Set before registering, so the routing of incoming answers and offers is already decided
        // when the first message can pass the REGISTERED check.
        initiator = params.initiator;
        messageUrl = buildMessageUrl(connectionParameters, params);
        leaveUrl = buildLeaveUrl(connectionParameters, params);
        Logger.debug(TAG, "signalingParametersReady() , leaveUrl = [" + leaveUrl + "], messageUrl = [" + messageUrl + "]");
        // Stored before register so that onWebSocketRegistered can hand it to onConnectedToRoom.
        signalingParameters = params;
        // The flag is passed to the socket client before register, which is the call that uses the
        // fetched registration data.
        wsClient.setSignalingFlag(params.signalingFlag);
        // Prefer the room id from the connection parameters, fall back to the one from the server.
        String roomId = TextUtils.isEmpty(connectionParameters.roomId) ? params.roomId : connectionParameters.roomId;
        // This call does not set CONNECTED. That happens in onWebSocketRegistered, which also
        // passes the stored signalingParameters to onConnectedToRoom.
        wsClient.register(roomId, params.clientId, params.registerInfo);

    }

    @Override
    public void reconnectToRoom() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Does nothing before the first connect attempt.
                if (wsClient == null) {
                    return;
                }
                // Only a CLOSED socket is reconnected. A call in any other socket state is ignored
                // without an error.
                if (wsClient.getState() == WebSocketClient.WebSocketState.CLOSED) {
                    Logger.debug(TAG, "reConnectToRoom()");
                    wsClient.reconnect();
                }
            }
        });
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        Logger.debug(TAG, "sendOfferSdp()");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (roomState != RoomState.CONNECTED) {
                    reportError("Sending offer SDP in non connected state.");
                    return;
                }
                JSONObject json = new JSONObject();
                putJsonField(json, "sdp", sdp.description);
                putJsonField(json, "type", "offer");
                wsClient.send(json.toString());
                // In loopback the offer is also fed straight back as the remote answer, with
                // isFirstAnswer set to false, so the peer negotiates with itself.
                if (connectionParameters.loopback) {
                    final SessionDescription answerSdp = new SessionDescription(
                            org.wrtc.SessionDescription.Type.fromCanonicalForm("answer"),
                            sdp.description);
                    events.onRemoteDescription(false, answerSdp);
                }
            }
        });
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        Logger.debug(TAG, "sendAnswerSdp()");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // In loopback the answer is dropped, because sendOfferSdp has already supplied the
                // local answer.
                if (connectionParameters.loopback) {
                    Logger.debug(TAG, "sendAnswerSdp() , connectionParameters.loopback = [" + connectionParameters.loopback + "]");
                    return;
                }
                JSONObject json = new JSONObject();
                putJsonField(json, "sdp", sdp.description);
                putJsonField(json, "type", "answer");
                wsClient.send(json.toString());
            }
        });
    }

    @Override
    public void sendLocalIceCandidate(final IceCandidate candidate) {
        Logger.debug(TAG, "sendLocalIceCandidate() , candidate = [" + candidate + "]");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                    // No room-state check here, so candidates are sent in any state once a socket
                    // client exists. label carries sdpMLineIndex, and id carries sdpMid.
                    JSONObject json = new JSONObject();
                    putJsonField(json, "type", "candidate");
                    putJsonField(json, "label", candidate.sdpMLineIndex);
                    putJsonField(json, "id", candidate.sdpMid);
                    putJsonField(json, "candidate", candidate.sdp);
                    wsClient.send(json.toString());
            }
        });
    }

    @Override
    public void sendRemoveCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                putJsonField(json, "type", "remove-candidates");
                JSONArray jsonArray = new JSONArray();
                // An empty array still sends a "remove-candidates" message, with an empty
                // "candidates" list.
                for (final IceCandidate candidate : candidates) {
                    jsonArray.put(toJsonCandidate(candidate));
                }
                putJsonField(json, "candidates", jsonArray);
                wsClient.send(json.toString());
            }
        });
    }

    @Override
    public void onWebSocketRegistered() {
        // While the room is already CONNECTED, a repeated registration, for example after
        // reconnectToRoom, does not fire onConnectedToRoom again.
        if (roomState != RoomState.CONNECTED) {
            roomState = RoomState.CONNECTED;
            Logger.info(TAG, "onWebSocketRegistered(), roomState = [" + roomState + "]");
            events.onConnectedToRoom(signalingParameters);
        }
    }

    @Override
    public void onWebSocketMessage(final String msg) {
        // Anything that arrives while the socket is not REGISTERED is only logged and dropped.
        if (wsClient.getState() != WebSocketClient.WebSocketState.REGISTERED) {
            Logger.debug(TAG, "onWebSocketMessage() , wsClient.getState = [" + wsClient.getState() + "]");
            return;
        }
        try {
            JSONObject wsJson = new JSONObject(msg);
            // The payload is a JSON string nested in the "msg" field. If "msg" is missing,
            // getString throws, and the message ends in reportError through the catch below.
            String message = wsJson.getString("msg");
            // optString returns an empty string, not null, when "error" is absent, so the empty
            // check below decides which error is shown.
            String error = wsJson.optString("error");
            if (message.length() > 0) {
                JSONObject json = new JSONObject(message);
                String type = json.optString("type");
                String addon = json.optString("addon");
                String content = json.optString("content");
                // msgcode defaults to 0 when it is absent or not a number.
                int msgCode = json.optInt("msgcode");
                if (type.equals("candidate")) {
                    events.onRemoteIceCandidate(fromJsonCandidate(json));
                } else if (type.equals("remove-candidates")) {
                    JSONArray candidateArray = json.getJSONArray("candidates");
                    IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
                    for (int i = 0; i < candidateArray.length(); ++i) {
                        candidates[i] = fromJsonCandidate(candidateArray.getJSONObject(i));
                    }
                    events.onRemoteIceCandidatesRemoved(candidates);
                } else if (type.equals("answer")) {
                    boolean isFirstAnswer = false;
                    // Only a value of exactly 1 marks the first answer. A missing value, or any
                    // other number, leaves it false.
                    if (json.has("isfirstanswer") && json.optInt("isfirstanswer") == 1) {
                        isFirstAnswer = true;
                    }
                    // An answer is accepted only by the initiator. A receiver treats it as a
                    // channel error, which also moves the room to ERROR.
                    if (initiator) {
                        final SessionDescription sdp = new SessionDescription(
                                org.wrtc.SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                        events.onRemoteDescription(isFirstAnswer, sdp);
                    } else {
                        reportError("Received answer for call initiator: " + msg);
                    }
                } else if (type.equals("offer")) {
                    if (!initiator) {
                        final SessionDescription sdp = new SessionDescription(
                                org.wrtc.SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                        events.onRemoteDescription(false, sdp);
                    } else {
                        reportError("Received offer for call receiver: " + msg);
                    }
                } else if (type.equals("keepalive")) {
                    // keepalive, audio and video pass a fixed code of -1. Only "fulled" passes the
                    // server's msgcode through onCmdMessage.
                    events.onCmdMessage(type, -1, addon);
                } else if (type.equals("bye")) {
                    events.onCmdChannelBye(msgCode, addon);
                } else if (type.equals("audio")) {
                    events.onCmdMessage(type, -1, addon);
                } else if (type.equals("video")) {
                    events.onCmdMessage(type, -1, addon);
                } else if (type.equals("fulled")) {
                    events.onCmdMessage(type, msgCode, addon);
                } else if (type.equals("extend")) {
                    events.onCmdChannelExtend(msgCode, addon);
                } else if (type.equals("serverinfo")) {
                    // serverinfo and transmit deliver the "content" field, not "addon".
                    events.onServerInfoMessage(content);
                } else if (type.equals("transmit")) {
                    events.onTransmitMessage(content);
                } else {
                    // An unknown type, including a missing one, is only logged and does not change
                    // the room state.
                    Logger.debug(TAG, "onWebSocketMessage() ,unkown msg = [" + msg + "]");
                }
            } else {
                // An empty "msg" is an error either way. The server's "error" text is used when it
                // is present.
                if (error != null && error.length() > 0) {
                    reportError("WebSocket error message: " + error);
                } else {
                    reportError("Unexpected WebSocket message: " + msg);
                }
            }
        } catch (JSONException e) {
            reportError("WebSocket message JSON parsing error: " + e.toString());
        }
    }

    @Override
    public void onWebSocketClosed() {
        // Forwarded whatever the room state is, including after a deliberate disconnect.
        events.onChannelClose();
    }

    @Override
    public void onWebSocketError(String errType, String description) {
        Logger.debug(TAG, "onWebSocketError() , type = [" + errType + "], description = [" + description + "]");
        // Failures to connect or to register count as join failures and are reported with code 0.
        // Every other socket error becomes a channel error and is also recorded with the event
        // tracker.
        if (!TextUtils.isEmpty(errType) && (errType.equals("register") || errType.equals("connect"))) {
            reportJoinRoomError(0, description);
        } else {
            reportError("WebSocket error: " + description);
            EventTracker.getInstance().reportEvent("1", "10500");
        }
    }

    private void reportError(final String errorMessage) {
        Logger.error(TAG, "reportError()  , roomState = [" + roomState + "], errorMessage = [" + errorMessage + "]");
        // The state check runs on the executor, so the ERROR test and the callback happen in the
        // same task. Once ERROR is set, later errors of either kind are only logged until a
        // connect resets the state.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (roomState != RoomState.ERROR) {
                    roomState = RoomState.ERROR;
                    Logger.info(TAG, "reportError(), roomState = [" + roomState + "]");
                    events.onChannelError(errorMessage);
                }
            }
        });
    }

    /**
     * Shares the ERROR state with reportError, so whichever error is reported first is the only
     * one delivered.
     */
    private void reportJoinRoomError(final int errCode, final String errorMessage) {
        Logger.error(TAG, "reportJoinRoomError() , errcode = [" + errCode + "], errorMessage = [" + errorMessage + "]");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (roomState != RoomState.ERROR) {
                    roomState = RoomState.ERROR;
                    Logger.info(TAG, "reportJoinRoomError(), roomState = [" + roomState + "]");
                    events.onJoinRoomError(errCode, errorMessage);
                }
            }
        });
    }

    // Converts a Java candidate to a JSON object.
  private JSONObject toJsonCandidate(final IceCandidate candidate) {
    // Uses the same keys as sendLocalIceCandidate, without "type", because the enclosing message
    // carries the type.
    JSONObject json = new JSONObject();
    putJsonField(json, "label", candidate.sdpMLineIndex);
    putJsonField(json, "id", candidate.sdpMid);
    putJsonField(json, "candidate", candidate.sdp);
    return json;
  }

  // Converts a JSON candidate to a Java object.
  IceCandidate fromJsonCandidate(JSONObject json) throws JSONException {
    // Reads back the keys that toJsonCandidate writes. A missing key or a non-integer label throws
    // a JSONException, which onWebSocketMessage turns into a channel error.
    return new IceCandidate(
        json.getString("id"), json.getInt("label"), json.getString("candidate"));
  }
}
