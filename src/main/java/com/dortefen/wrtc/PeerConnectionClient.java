/*
 * Runs one call's media session through a single shared client. createPeerConnectionFactory stores
 * the parameters and listener and builds the factory. createPeerConnection then builds the
 * connection and, for video, starts the camera. createOffer or createAnswer produce a local
 * description, which sdpObserver keeps, sets locally and reports once through onLocalDescription
 * after the set succeeds; ICE changes and candidates reach the same listener through pcObserver.
 * Camera, renderer and stats controls act only once the connection or capturer exists. close()
 * disposes connection, capturer and factory in that order, clears the shared instance and then
 * reports onPeerConnectionClosed.
 */
package com.dortefen.wrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortefen.wrtc.util.Logger;

import org.wrtc.CameraVideoCapturer;
import org.wrtc.EglBase;
import org.wrtc.IceCandidate;
import org.wrtc.PeerConnection;
import org.wrtc.PeerConnectionFactory;
import org.wrtc.SdpObserver;
import org.wrtc.SessionDescription;
import org.wrtc.StatsObserver;
import org.wrtc.StatsReport;
import org.wrtc.SurfaceViewRenderer;

/**
 * The call's peer connection on top of the media engine: it creates the factory, the connection
 * and the camera, makes the offer or the answer, applies the remote description and candidates,
 * and switches microphone, camera and video. Results go to PeerConnectionEvents. One instance is
 * shared (getInstance); close() releases everything and the next getInstance builds a new one.
 */
public class PeerConnectionClient {

    private static final String TAG = "PeerConnectionClient";
    /**
     * Delay between stats polls; statsTask reposts itself with it, so reports come roughly once a
     * second while stats are enabled.
     */
    private static final int STATS_INTERVAL_MS = 1000;

    /**
     * Built lazily by getInstance and set back to null by close() when it still points at the
     * closing object, so the next getInstance after close returns a client with every field at its
     * default.
     */
    private static PeerConnectionClient instance;

    /**
     * Media settings of a call. Only the video flag, the camera choice and the capture size are
     * used by the engine stand-in; the codec and audio processing flags are kept as given.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        /**
         * Read by createPeerConnection to choose the capturer kind; with null parameters the
         * choice is false.
         */
        public final boolean useCamera2;
        /**
         * videoWidth and videoHeight are the capture size passed to startCapture; null parameters
         * give 640x480 instead.
         */
        public final int videoWidth;
        public final int videoHeight;
        /**
         * Used only for the first capture in createPeerConnection, where 0 falls back to 30;
         * setCameraEnable and resume always restart at 30 fps.
         */
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;

        /**
         * Stores each argument unchanged with no range check, so a width or height of 0 reaches
         * startCapture as given.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        boolean useCamera2, int videoWidth, int videoHeight, int videoFps,
                                        int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                        boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean enableLevelControl) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.useCamera2 = useCamera2;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        /**
         * Receives the description held in localSdp, at most once per client, because localSdpSent
         * is never reset before close.
         */
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        /**
         * Fired when ICE reaches CONNECTED; this class does not set iceConnected itself, callers
         * do through setIceConnected.
         */
        void onIceConnected();

        /**
         * Called last in close(), to the listener taken just before it was cleared, so one close
         * reports it at most once.
         */
        void onPeerConnectionClosed();

        /**
         * Receives each poll's reports while enableStatsEvents(true) is in effect.
         */
        void onPeerConnectionStatsReady(StatsReport[] reports);

        /**
         * msgcode goes to the peer in a bye, description to the log.
         */
        void onPeerConnectionError(String msgcode, String description);

        /**
         * Reported when createPeerConnection gets no capturer; the connection itself stays in
         * place, without camera.
         */
        void onCameraError(String description);
    }

    /**
     * Main-looper handler that runs the stats loop, so stats are requested from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built by createPeerConnectionFactory and required by createPeerConnection; disposed and
     * cleared in close().
     */
    private PeerConnectionFactory factory;
    /**
     * Null before createPeerConnection, after a failed creation and after close(); most methods
     * check it and then do nothing.
     */
    private PeerConnection peerConnection;
    private PeerConnectionParameters parameters;
    private PeerConnectionEvents events;
    /**
     * Null for audio-only calls or when the camera failed to open; the camera methods then return
     * without effect.
     */
    private CameraVideoCapturer videoCapturer;
    /**
     * localRender and remoteRender are the two views; only one of them is given to the connection,
     * chosen by renderersSwapped.
     */
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    /**
     * Starts as the caller's wish, is ANDed with having an EGL context in createPeerConnection and
     * is overwritten by setVideoEnabled; switchCamera and resume check it.
     */
    private boolean videoCallEnabled;
    /**
     * Taken from the join answer, then overwritten by createOffer (true) or createAnswer (false).
     */
    private boolean isInitiator;
    /**
     * First description created for this client; any later creation is ignored, and createAnswer
     * refuses to run once it is set.
     */
    private SessionDescription localSdp;
    /**
     * iceConnected and callAccepted are set only from outside; isCallAccepted needs both to be
     * true.
     */
    private boolean iceConnected;
    private boolean callAccepted;
    private boolean statsEnabled;
    /**
     * Marks that pause() stopped a running camera, so resume() restarts only what pause stopped.
     */
    private boolean videoSourceStopped;
    /**
     * False sends the peer's video to remoteRender, true sends it to localRender.
     */
    private boolean renderersSwapped;

    /**
     * Ends the polling loop without reposting once the connection is gone or stats were disabled;
     * otherwise it requests stats and schedules itself again one interval later.
     */
    private final Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            if (peerConnection == null || !statsEnabled) {
                return;
            }
            // The reply arrives later, so events is checked again, since close() may have cleared
            // it in the meantime.
            peerConnection.getStats(new StatsObserver() {
                @Override
                public void onComplete(StatsReport[] reports) {
                    if (events != null) {
                        events.onPeerConnectionStatsReady(reports);
                    }
                }
            });
            // The repost follows the request, not the reply, so the period stays one interval even
            // when a report is slow.
            handler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    /**
     * Only the CONNECTED and FAILED ICE states lead to an event; every other state is just logged.
     */
    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Logger.debug(TAG, "onIceConnectionChange() , state = [" + newState + "]");
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                // "3" is the msgcode this class gives to every error it reports.
                events.onPeerConnectionError("3", "ICE connection failed");
            }
        }
    };

    /**
     * One observer serves offer and answer creation and both local and remote sets, so
     * onSetSuccess fires for remote descriptions too.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Only the first created description is kept and applied; a second creation is logged
            // here and dropped.
            if (localSdp != null) {
                Logger.error(TAG, "onCreateSuccess() , multiple SDP create");
                return;
            }
            localSdp = sdp;
            if (peerConnection != null) {
                // Setting it calls back onSetSuccess on this same observer, which then hands it to
                // the listener.
                peerConnection.setLocalDescription(this, sdp);
            }
        }

        @Override
        public void onSetSuccess() {
            if (peerConnection == null) {
                return;
            }
            // The local description is handed to the room once it is set; for the initiator that
            // is the offer, for the other side the answer.
            if (localSdp != null && peerConnection.getLocalDescription() == localSdp && !localSdpSent) {
                // The flag flips before the listener runs, and the identity test above only passes
                // for the stored description, so a remote set success cannot trigger the send.
                localSdpSent = true;
                events.onLocalDescription(localSdp);
            }
        }

        @Override
        public void onCreateFailure(String error) {
            // Creation failures and set failures differ only in the text prefix; both carry code
            // "3".
            events.onPeerConnectionError("3", "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("3", "setSDP error: " + error);
        }
    };
    /**
     * False until the first local description is reported and never reset, since a fresh client is
     * built after close.
     */
    private boolean localSdpSent;

    /**
     * Synchronized on the class, as close() is when it clears the slot, so creation and reset
     * cannot interleave.
     */
    public static synchronized PeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    /**
     * Must run first: it stores the parameters and listener and builds the factory that
     * createPeerConnection checks for.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters,
                                            PeerConnectionEvents events, boolean videoCallEnabled) {
        this.parameters = parameters;
        this.events = events;
        this.videoCallEnabled = videoCallEnabled;
        this.factory = new PeerConnectionFactory(context);
    }

    public void createPeerConnection(EglBase.Context renderEglContext, SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRender, RoomClient.SignalingParameters signalingParameters) {
        // Without a factory the call ends with a log line only; the listener is not told.
        if (factory == null) {
            Logger.error(TAG, "createPeerConnection() , factory not created");
            return;
        }
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        this.isInitiator = signalingParameters.initiator;
        // Video needs an EGL context to render into; without one the call is audio only.
        videoCallEnabled = videoCallEnabled && renderEglContext != null;
        // The adjusted video flag decides whether the connection is built with video.
        peerConnection = factory.createPeerConnection(pcObserver, videoCallEnabled);
        // On failure the error is reported and peerConnection stays null, so later calls that
        // check it do nothing.
        if (peerConnection == null) {
            events.onPeerConnectionError("3", "failed to create peer connection");
            return;
        }
        if (videoCallEnabled) {
            // Camera2 is used only when parameters exist and ask for it.
            videoCapturer = factory.createCameraCapturer(parameters != null && parameters.useCamera2);
            if (videoCapturer == null) {
                events.onCameraError("failed to open camera");
                // Returning here skips attaching the remote renderer, so no view gets the peer's
                // video until updateRenderers or switchRender sets one.
                return;
            }
            // Example: null parameters give 640x480 at 30 fps; parameters of 1280x720 with
            // videoFps 0 give 1280x720 at 30 fps.
            videoCapturer.startCapture(parameters == null ? 640 : parameters.videoWidth,
                    parameters == null ? 480 : parameters.videoHeight,
                    parameters == null || parameters.videoFps == 0 ? 30 : parameters.videoFps);
            // Attached directly as remoteRender, for video calls only.
            peerConnection.setRemoteRenderer(remoteRender);
        }
    }

    /**
     * The offer comes back through sdpObserver, which sets it locally and then reports it.
     */
    public void createOffer() {
        if (peerConnection != null) {
            isInitiator = true;
            peerConnection.createOffer(sdpObserver);
        }
    }

    public void createAnswer() {
        // Skipped once a local description exists, so a repeated request has no effect; WebRTC
        // needs the remote offer set before an answer can be created.
        if (peerConnection != null && localSdp == null) {
            isInitiator = false;
            peerConnection.createAnswer(sdpObserver);
        }
    }

    public void setRemoteDescription(SessionDescription sdp) {
        // A null description is ignored; the result comes back on sdpObserver, a failure as a
        // "setSDP error".
        if (peerConnection != null && sdp != null) {
            peerConnection.setRemoteDescription(sdpObserver, sdp);
        }
    }

    public SessionDescription getRemoteDescription() {
        // Null when there is no connection.
        return peerConnection == null ? null : peerConnection.getRemoteDescription();
    }

    /**
     * A later answer for the same call (the ringing answer of an IP call replaced by the final
     * one).
     */
    public void updateRemoteDescription(SessionDescription sdp) {
        // Applies the newer description exactly as the first one; no field of this class changes.
        setRemoteDescription(sdp);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnection != null) {
            // Candidates arriving before the connection exists are dropped, not queued.
            peerConnection.addIceCandidate(candidate);
        }
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        if (peerConnection != null) {
            peerConnection.removeIceCandidates(candidates);
        }
    }

    public void enableStatsEvents(boolean enable) {
        // Removing first keeps repeated enabling from starting a second loop; the first poll comes
        // one interval after enabling.
        statsEnabled = enable;
        handler.removeCallbacks(statsTask);
        if (enable) {
            handler.postDelayed(statsTask, STATS_INTERVAL_MS);
        }
    }

    public void setIceConnected(boolean iceConnected) {
        this.iceConnected = iceConnected;
    }

    public void setCallAccepted(boolean callAccepted) {
        this.callAccepted = callAccepted;
    }

    /**
     * True only when callers have set both flags.
     */
    public boolean isCallAccepted() {
        return callAccepted && iceConnected;
    }

    public void updateRenderers(SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        if (peerConnection != null) {
            // Stores both views but attaches only the one renderersSwapped selects.
            peerConnection.setRemoteRenderer(renderersSwapped ? localRender : remoteRender);
        }
    }

    /**
     * Sends a keypad tone: 0 to 9, 10 for *, 11 for #, 12 to 15 for A to D.
     */
    public boolean inputKeypadNumber(int keypadNumber) {
        // False without a connection, otherwise the connection's own result; example: '#' is sent
        // as 11.
        return peerConnection != null && peerConnection.insertDtmf(keypadNumber);
    }

    /**
     * Swaps which view shows the peer and which the own camera.
     */
    public void switchRender() {
        // The flag flips even without a connection and then takes effect on the next
        // updateRenderers or switchRender.
        renderersSwapped = !renderersSwapped;
        if (peerConnection != null) {
            peerConnection.setRemoteRenderer(renderersSwapped ? localRender : remoteRender);
        }
    }

    public void switchCamera() {
        // Needs a capturer and video still on; after setVideoEnabled(false) the switch is ignored.
        if (videoCapturer != null && videoCallEnabled) {
            videoCapturer.switchCamera();
        }
    }

    public CameraVideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setAudioEnabled(boolean enable) {
        if (peerConnection != null) {
            peerConnection.setAudioEnabled(enable);
        }
    }

    public void setVideoEnabled(boolean enable) {
        // Overwrites the flag that switchCamera and resume depend on, then toggles the track and
        // starts or stops the camera to match.
        videoCallEnabled = enable;
        if (peerConnection != null) {
            peerConnection.setVideoEnabled(enable);
        }
        setCameraEnable(enable);
    }

    /**
     * Starts or stops the camera; the video track stays as it is.
     */
    public void setCameraEnable(boolean enable) {
        if (videoCapturer == null) {
            return;
        }
        // The isCapturing checks keep start and stop from repeating; a restart uses the stored
        // size but always 30 fps.
        if (enable && !videoCapturer.isCapturing()) {
            videoCapturer.startCapture(parameters == null ? 640 : parameters.videoWidth,
                    parameters == null ? 480 : parameters.videoHeight, 30);
        } else if (!enable && videoCapturer.isCapturing()) {
            videoCapturer.stopCapture();
        }
    }

    /**
     * The camera stops while the call screen is hidden and starts again on resume.
     */
    public void pause() {
        // Only a running camera is stopped and marked; pausing an already stopped camera leaves
        // resume nothing to restart.
        if (videoCapturer != null && videoCapturer.isCapturing()) {
            videoCapturer.stopCapture();
            videoSourceStopped = true;
        }
    }

    public void resume() {
        // Needs the pause mark and video still on; otherwise the mark stays set.
        if (videoCapturer != null && videoSourceStopped && videoCallEnabled) {
            videoCapturer.startCapture(parameters == null ? 640 : parameters.videoWidth,
                    parameters == null ? 480 : parameters.videoHeight, 30);
            videoSourceStopped = false;
        }
    }

    public void close() {
        // Stats stop first so that no poll reaches a closing connection.
        handler.removeCallbacks(statsTask);
        statsEnabled = false;
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // The listener is taken and cleared before the slot is reset, so callbacks from here on
        // find no listener, and the closed event goes once to the old one.
        PeerConnectionEvents closedEvents = events;
        events = null;
        synchronized (PeerConnectionClient.class) {
            // Clears the shared slot only if it still points here, so closing an older client
            // leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
        if (closedEvents != null) {
            closedEvents.onPeerConnectionClosed();
        }
    }
}
