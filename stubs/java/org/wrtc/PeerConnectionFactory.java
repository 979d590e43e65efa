// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry): creates
// the peer connection and the camera capturer.
package org.wrtc;

import android.content.Context;

public class PeerConnectionFactory {

    private boolean disposed;

    public PeerConnectionFactory(Context context) {
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer, boolean videoEnabled) {
        if (disposed) {
            return null;
        }
        return new PeerConnection(observer, videoEnabled);
    }

    public CameraVideoCapturer createCameraCapturer(boolean useCamera2) {
        return new CameraVideoCapturer(useCamera2);
    }

    public void dispose() {
        disposed = true;
    }
}
