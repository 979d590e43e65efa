/*
 * Displays a camera's preview on its own surface. It starts the preview only when a camera has
 * been handed over and the surface exists, whichever of setCamera and surfaceCreated comes last.
 * Before starting, it picks the largest supported preview size no wider than 1920. Losing the
 * surface stops the preview but keeps the camera, so a new surface restarts it; stopCameraPreview
 * drops the camera, so nothing restarts.
 */
package com.dortefen.wuxian.qrcodesdk.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Shows the camera's preview. The preview starts once both the camera and the surface are there.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; setCamera checks it to decide whether
     * to start the preview now.
     */
    private boolean surfaceReady;
    /**
     * Guards stopPreview so that it runs only on a preview that was actually started.
     */
    private boolean previewing;

    CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null) {
            choosePreviewSize(camera);
            if (surfaceReady) {
                startCameraPreview();
            }
        }
    }

    void stopCameraPreview() {
        if (camera != null && previewing) {
            previewing = false;
            camera.stopPreview();
        }
        // Cleared even when no preview ran, so a later surfaceCreated does not start a camera that
        // has been released.
        camera = null;
    }

    private void startCameraPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            // Rotates only the displayed image by 90 degrees for a portrait view; the frame data
            // handed to preview callbacks is not rotated.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            QRCodeUtil.d("start preview failed: " + e.getMessage());
        }
    }

    /**
     * The largest preview size up to 1920 wide: more pixels a frame for the decoder.
     */
    private static void choosePreviewSize(Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size best = null;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // Example: from 2560x1440, 1920x1080 and 1280x720 it keeps 1920x1080. When two
                    // sizes have equal area, the first one listed wins because the comparison is
                    // strict.
                    if (size.width <= 1920 && (best == null || size.width * size.height > best.width * best.height)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            // On failure the camera keeps whatever preview size it already had.
            QRCodeUtil.d("preview size not set: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startCameraPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null && previewing) {
            previewing = false;
            camera.stopPreview();
        }
    }
}
