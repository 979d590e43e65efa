// Stand-in for the org.wrtc media engine (native WebRTC build, served by no registry): the
// camera capturer. It captures nothing; it keeps which camera is in use and whether it runs.
package org.wrtc;

public class CameraVideoCapturer {

    private boolean frontFacing = true;
    private boolean capturing;
    private final boolean camera2;

    CameraVideoCapturer(boolean camera2) {
        this.camera2 = camera2;
    }

    public void startCapture(int width, int height, int framerate) {
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    /**
     * Switches between the front and the back camera.
     */
    public void switchCamera() {
        frontFacing = !frontFacing;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isCamera2() {
        return camera2;
    }

    public void dispose() {
        capturing = false;
    }
}
