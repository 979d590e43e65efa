// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry): a peer
// connection without media. Offer and answer are generated SDP texts; once the local description
// is set it gathers one host candidate; once both descriptions are set and a remote candidate
// has been added, ICE reports CONNECTED, and with video on the remote renderer gets frames.
package org.wrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private static final AtomicInteger SESSION_IDS = new AtomicInteger(1000);

    private final Observer observer;
    private final long sessionId = SESSION_IDS.incrementAndGet();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean audioEnabled = true;
    private boolean videoEnabled;
    private SurfaceViewRenderer remoteRenderer;
    private final StringBuilder dtmfTones = new StringBuilder();
    private long bytesSent;
    private long bytesReceived;

    PeerConnection(Observer observer, boolean videoEnabled) {
        this.observer = observer;
        this.videoEnabled = videoEnabled;
    }

    private String sdp(String role) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sb.append("s=").append(role).append("\r\n");
        sb.append("t=0 0\r\n");
        sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n");
        if (videoEnabled) {
            sb.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=rtpmap:100 H264/90000\r\n");
        }
        return sb.toString();
    }

    public void createOffer(SdpObserver sdpObserver) {
        if (iceState == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("peer connection closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("offer")));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("answer")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean first = localDescription == null;
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (first) {
            observer.onIceCandidate(new IceCandidate(videoEnabled ? "video" : "audio", 0,
                    "candidate:" + sessionId + " 1 udp 2122260223 127.0.0.1 " + (50000 + sessionId % 10000) + " typ host"));
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("malformed remote description");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        boolean removed = false;
        for (IceCandidate c : candidates) {
            for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                if (remoteCandidates.get(i).sdp.equals(c.sdp)) {
                    remoteCandidates.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void setRemoteRenderer(SurfaceViewRenderer renderer) {
        this.remoteRenderer = renderer;
        deliverFrame();
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        deliverFrame();
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean insertDtmf(int tone) {
        if (iceState != IceConnectionState.CONNECTED) {
            return false;
        }
        dtmfTones.append("0123456789*#ABCD".charAt(tone));
        return true;
    }

    public String getDtmfTones() {
        return dtmfTones.toString();
    }

    public void getStats(StatsObserver statsObserver) {
        if (iceState != IceConnectionState.CONNECTED) {
            statsObserver.onComplete(new StatsReport[0]);
            return;
        }
        bytesSent += audioEnabled ? 4000 : 0;
        bytesReceived += 4000;
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[]{
                new StatsReport.Value("googAvailableSendBandwidth", "300000")}));
        reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", now, new StatsReport.Value[]{
                new StatsReport.Value("googActiveConnection", "true"),
                new StatsReport.Value("googRemoteCandidateType", "local")}));
        reports.add(new StatsReport("ssrc_1_send", "ssrc", now, new StatsReport.Value[]{
                new StatsReport.Value("mediaType", "audio"),
                new StatsReport.Value("bytesSent", String.valueOf(bytesSent)),
                new StatsReport.Value("audioInputLevel", audioEnabled ? "3000" : "0")}));
        reports.add(new StatsReport("ssrc_2_recv", "ssrc", now, new StatsReport.Value[]{
                new StatsReport.Value("mediaType", "audio"),
                new StatsReport.Value("bytesReceived", String.valueOf(bytesReceived)),
                new StatsReport.Value("audioOutputLevel", "3000")}));
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    }

    public void close() {
        iceState = IceConnectionState.CLOSED;
        remoteRenderer = null;
    }

    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
            deliverFrame();
        }
    }

    private void deliverFrame() {
        SurfaceViewRenderer renderer = remoteRenderer;
        if (renderer != null && videoEnabled && iceState == IceConnectionState.CONNECTED) {
            renderer.onFrame(640, 480, 0);
        }
    }
}
