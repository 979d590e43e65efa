/*
 * Performs a room join over HTTP and turns the reply into SignalingParameters for the listener.
 * fetch and fetchV2 both post the stored message to the stored URL and differ only in whether
 * parse insists on room_info. The HTTP callback passes the body to parse, which reports either one
 * ready or one error for each reply.
 */
package com.dortefen.wrtc;

import com.dortefen.wrtc.util.AsyncHttpURLConnection;
import com.dortefen.wrtc.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wrtc.IceCandidate;
import org.wrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a room: posts the encoded join message to the join URL and turns the answer into
 * SignalingParameters. The answer is {"errcode", "errmsg", "params": {...}}; a non-zero errcode
 * is reported with the server's code, an HTTP failure or an unreadable answer with -1.
 */
public class SignalingParametersFetcher {

    private static final String TAG = "SignalingParamsFetcher";

    public interface ParametersListener {
        void onSignalingParametersReady(RoomClient.SignalingParameters params);

        void onSignalingParametersError(int errCode, String description);
    }

    private final String roomUrl;
    /**
     * Posted unchanged as the request body.
     */
    private final String roomMessage;
    /**
     * Receives every outcome of the join, success or error.
     */
    private final ParametersListener events;

    public SignalingParametersFetcher(String roomUrl, String roomMessage, ParametersListener events) {
        this.roomUrl = roomUrl;
        this.roomMessage = roomMessage;
        this.events = events;
    }

    public void fetch() {
        post(false);
    }

    /**
     * Join through join2, whose answer must also carry the room info.
     */
    public void fetchV2() {
        post(true);
    }

    private void post(final boolean needRoomInfo) {
        Logger.debug(TAG, "fetch() , url = [" + roomUrl + "]");
        // Each post opens a new connection, so a fetch may be repeated; an HTTP failure is
        // reported with code -1.
        new AsyncHttpURLConnection("POST", roomUrl, roomMessage, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(String errorMessage) {
                events.onSignalingParametersError(-1, errorMessage);
            }

            @Override
            public void onHttpComplete(String response) {
                parse(response, needRoomInfo);
            }
        }).send();
    }

    private void parse(String response, boolean needRoomInfo) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing errcode counts as -1 and thus as an error; only an explicit 0 goes on.
            int errcode = json.optInt("errcode", -1);
            if (errcode != 0) {
                events.onSignalingParametersError(errcode, json.optString("errmsg"));
                return;
            }
            // params, client_id and register_info are required, and their absence throws into the
            // -1 error below; the other fields fall back to false, empty text or 0.
            JSONObject params = json.getJSONObject("params");
            boolean initiator = params.optBoolean("is_initiator");
            String clientId = params.getString("client_id");
            String roomId = params.optString("room_id");
            String registerInfo = params.getString("register_info");
            int signalingFlag = params.optInt("signaling_flag");
            // The null fallback lets a missing room_info be told apart from an empty one, which
            // fetchV2 relies on.
            String roomInfo = params.optString("room_info", null);
            if (needRoomInfo && roomInfo == null) {
                events.onSignalingParametersError(-1, "room_info is missing");
                return;
            }
            SessionDescription offerSdp = null;
            List<IceCandidate> iceCandidates = new ArrayList<>();
            // Messages the peer sent before this client joined: its offer and candidates.
            JSONArray messages = params.optJSONArray("messages");
            if (messages != null) {
                for (int i = 0; i < messages.length(); ++i) {
                    // Each entry is itself JSON text and is parsed again.
                    JSONObject message = new JSONObject(messages.getString(i));
                    String type = message.optString("type");
                    // Only the side that is not initiator takes an offer; if several come, the
                    // last one wins.
                    if ("offer".equals(type) && !initiator) {
                        offerSdp = new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp"));
                    } else if ("candidate".equals(type)) {
                        // Built from the entry's id, label and candidate fields; entries of any
                        // other type are skipped.
                        iceCandidates.add(new IceCandidate(message.getString("id"), message.getInt("label"),
                                message.getString("candidate")));
                    }
                }
            }
            events.onSignalingParametersReady(new RoomClient.SignalingParameters(initiator, clientId, roomId,
                    registerInfo, signalingFlag, offerSdp, iceCandidates, roomInfo));
        } catch (JSONException e) {
            // Malformed JSON or any missing required field, including inside one message entry,
            // fails the whole join.
            events.onSignalingParametersError(-1, "room response error: " + e.getMessage());
        }
    }
}
