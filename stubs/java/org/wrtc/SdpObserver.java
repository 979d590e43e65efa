// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// SDP create/set results.
package org.wrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
