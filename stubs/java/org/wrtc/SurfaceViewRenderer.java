// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry):
// the video renderer as a plain view. It draws a solid colour and reports the first frame and
// the frame size of the stream attached to it.
package org.wrtc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View {

    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean mirror;
    private boolean firstFrameRendered;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) {
        this(context, null);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        this.initialized = true;
        this.firstFrameRendered = false;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    /**
     * Called by the engine stand-in for each frame of the stream shown here.
     */
    public void onFrame(int width, int height, int rotation) {
        if (!initialized) {
            return;
        }
        setBackgroundColor(Color.rgb(40, 90, 140));
        RendererCommon.RendererEvents events = rendererEvents;
        if (events == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            events.onFirstFrameRendered(this);
            events.onFrameResolutionChanged(this, width, height, rotation);
        }
    }
}
