package stubs.rtc;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The other party of a call, played by RtcStubServer: it sends what the real client would send
 * (accept, refuse, bye, SDP and a candidate) and records every message it receives, as "offer",
 * "candidate", "audio", "bye:203", "fulled:101" and so on.
 */
public class Remote {
    private final RtcStubServer server;
    final RtcStubServer.Member member;
    private final List<String> received = new ArrayList<>();
    private boolean offerSeen;
    private boolean accepted;
    private boolean answered;

    Remote(RtcStubServer server, RtcStubServer.Member member) {
        this.server = server;
        this.member = member;
    }

    public String roomId() {
        return member.room.id;
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized boolean hasReceived(String what) {
        return received.contains(what);
    }

    /** Accepts with video (the peer gets fulled 102) and answers the offer. */
    public void accept() {
        send("accept");
        answerWhenReady();
    }

    /** Accepts as audio only (the peer gets fulled 104) and answers the offer. */
    public void audioAccept() {
        send("audio-accept");
        answerWhenReady();
    }

    public void refuse() {
        send("refuse");
    }

    public void cancel() {
        send("cancel");
    }

    public void busy() {
        send("busy");
    }

    /** Ends a running call (the peer gets bye 203 or 204). */
    public void hangup() {
        sendJson("{\"type\":\"bye\",\"msgcode\":\"0\"}");
    }

    /** Any message, e.g. {"type":"audio"} to turn the call to audio. */
    public void sendJson(String json) {
        server.handle(member, json);
    }

    void sendSdp(String type) {
        String sdp = "v=0\r\no=- " + member.clientId.hashCode() + " 2 IN IP4 127.0.0.1\r\ns=" + type + "\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
        try {
            sendJson(new JSONObject().put("type", type).put("sdp", sdp).toString());
            sendJson(new JSONObject().put("type", "candidate").put("label", 0).put("id", "audio")
                    .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + Math.abs(member.clientId.hashCode() % 1000)) + " typ host").toString());
        } catch (JSONException ignored) {
        }
    }

    private void send(String type) {
        sendJson("{\"type\":\"" + type + "\"}");
    }

    private void answerWhenReady() {
        boolean answerNow;
        synchronized (this) {
            accepted = true;
            answerNow = offerSeen && !answered && !member.initiator;
            if (answerNow) {
                answered = true;
            }
        }
        if (answerNow) {
            sendSdp("answer");
        }
    }

    void onMessage(String message) {
        String type;
        int msgcode;
        try {
            JSONObject json = new JSONObject(message);
            type = json.optString("type");
            msgcode = json.optInt("msgcode");
        } catch (JSONException e) {
            return;
        }
        boolean answerNow = false;
        synchronized (this) {
            received.add("bye".equals(type) || "fulled".equals(type) ? type + ":" + msgcode : type);
            if ("offer".equals(type)) {
                offerSeen = true;
                answerNow = accepted && !answered && !member.initiator;
                if (answerNow) {
                    answered = true;
                }
            }
        }
        if (answerNow) {
            sendSdp("answer");
        }
    }
}
