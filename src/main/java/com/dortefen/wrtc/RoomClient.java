package com.dortefen.wrtc;

import org.wrtc.IceCandidate;
import org.wrtc.SessionDescription;

import java.util.List;
import java.util.Map;

/**
 * A room on the room server: join over HTTP, then SDP, candidates and control messages over the
 * room's signalling channel.
 */
public interface RoomClient {

    /**
     * What a join sends: the room server's URL, the room, the caller flag, the call type (audio,
     * video or freecall), the mixed-call flag, the peer's id, the business parameters and the
     * verified user info (JSON text).
     */
    class ConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;
        public final boolean isCaller;
        public final String opType;
        public final String isMixCall;
        public final String endUserId;
        public final String bsParam;
        public String verifyParams;

        public ConnectionParameters(String roomUrl, String roomId, boolean loopback, boolean isCaller,
                                    String opType, String isMixCall, String endUserId, String bsParam) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
            this.isCaller = isCaller;
            this.opType = opType;
            this.isMixCall = isMixCall;
            this.endUserId = endUserId;
            this.bsParam = bsParam;
        }
    }

    /**
     * What the room server answers to a join: whether this client starts the offer, its client id,
     * the room, what the signalling channel needs to register (registerInfo, signalingFlag), an
     * offer and candidates already waiting for this client, and the room info.
     */
    class SignalingParameters {
        public final boolean initiator;
        public final String clientId;
        public final String roomId;
        public final String registerInfo;
        public final int signalingFlag;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;
        public final String roomInfo;

        public SignalingParameters(boolean initiator, String clientId, String roomId, String registerInfo,
                                   int signalingFlag, SessionDescription offerSdp,
                                   List<IceCandidate> iceCandidates, String roomInfo) {
            this.initiator = initiator;
            this.clientId = clientId;
            this.roomId = roomId;
            this.registerInfo = registerInfo;
            this.signalingFlag = signalingFlag;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
            this.roomInfo = roomInfo;
        }

        @Override
        public String toString() {
            return "SignalingParameters{initiator=" + initiator + ", clientId='" + clientId + '\''
                    + ", roomId='" + roomId + '\'' + ", offer=" + (offerSdp != null)
                    + ", candidates=" + (iceCandidates == null ? 0 : iceCandidates.size()) + '}';
        }
    }

    void connectToRoom(ConnectionParameters connectionParameters);

    void connectToRoomV2(ConnectionParameters connectionParameters);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendRemoveCandidates(IceCandidate[] candidates);

    /**
     * Sends a control message (accept, refuse, cancel, bye, busy, audio, video, transmit,
     * keepalive), each entry a JSON field.
     */
    void sendMessage(Map<String, String> message);

    void reconnectToRoom();

    void disconnect();

    /**
     * Room events, delivered on the signalling thread.
     */
    interface RoomClientEvents {

        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(boolean isFirstAnswer, SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * "audio", "video", "keepalive" (code -1) and "fulled" (call progress 101 to 104).
         */
        void onCmdMessage(String message, int msgcode, String addon);

        /**
         * The peer or the server ended the call with this code.
         */
        void onCmdChannelBye(int msgcode, String addon);

        void onCmdChannelExtend(int msgcode, String addon);

        void onServerInfoMessage(String message);

        void onTransmitMessage(String message);

        void onChannelClose();

        void onChannelError(String description);

        void onJoinRoomError(int errcode, String description);
    }
}
