// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// renderer scaling types and events, called members only.
package org.wrtc;

public class RendererCommon {

    public enum ScalingType {SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED}

    public interface RendererEvents {
        void onFirstFrameRendered(SurfaceViewRenderer renderer);

        void onFrameResolutionChanged(SurfaceViewRenderer renderer, int videoWidth, int videoHeight, int rotation);
    }
}
