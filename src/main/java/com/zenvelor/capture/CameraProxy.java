/*
 * Wraps an android.hardware.Camera in CameraHandle so that every call goes through the handle's
 * lock and becomes a no-op once release has cleared the camera. Calls to set parameters, set the
 * preview target, start autofocus or cancel autofocus log their exceptions instead of throwing.
 * The other calls let exceptions reach the caller. Handles can only be created and released from
 * within this package, because the constructor and release are package-private.
 */
package com.zenvelor.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.zenvelor.core.util.LogUtils;

import java.io.IOException;

/**
 * 对android.hardware.Camera的包装：所有调用在一个对象上同步，相机被释放后调用直接忽略。
 */
public class CameraProxy {

    private static final String TAG = "CameraProxy";

    public static class CameraHandle {

        /**
         * Set to null by release; every method checks it, so calls made after release do nothing.
         */
        private Camera camera;

        CameraHandle(Camera camera) {
            this.camera = camera;
        }

        /**
         * Returns null after release; a Camera obtained here is then used outside the handle's
         * lock.
         */
        public synchronized Camera getCamera() {
            return camera;
        }

        synchronized void release() {
            // Releasing twice does nothing the second time, because the first call clears the
            // field.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        public synchronized Camera.Parameters getParameters() {
            // Returns null after release, and setParameters ignores a null argument.
            return camera == null ? null : camera.getParameters();
        }

        public synchronized void setParameters(Camera.Parameters parameters) {
            if (camera != null && parameters != null) {
                try {
                    // A RuntimeException from setParameters is logged and swallowed, so the caller
                    // gets no signal that the parameters were not applied.
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "setParameters failed: " + e.getMessage());
                }
            }
        }

        public synchronized void setPreviewTexture(SurfaceTexture surfaceTexture) {
            if (camera != null) {
                try {
                    // An IOException is logged and swallowed, so the caller cannot tell that the
                    // preview target was not set.
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    LogUtils.e(TAG, "setPreviewTexture failed: " + e.getMessage());
                }
            }
        }

        public synchronized void setPreviewDisplay(SurfaceHolder holder) {
            if (camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    LogUtils.e(TAG, "setPreviewDisplay failed: " + e.getMessage());
                }
            }
        }

        public synchronized void setDisplayOrientation(int degrees) {
            if (camera != null) {
                // Unlike the guarded calls, any exception here reaches the caller.
                camera.setDisplayOrientation(degrees);
            }
        }

        public synchronized void startPreview() {
            if (camera != null) {
                camera.startPreview();
            }
        }

        public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
            if (camera != null) {
                camera.setPreviewCallback(callback);
            }
        }

        public synchronized void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(callback);
            }
        }

        public synchronized void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
            if (camera != null) {
                camera.setZoomChangeListener(listener);
            }
        }

        public synchronized void setErrorCallback(Camera.ErrorCallback callback) {
            if (camera != null) {
                camera.setErrorCallback(callback);
            }
        }

        public synchronized void autoFocus(Camera.AutoFocusCallback callback) {
            if (camera != null) {
                try {
                    // A RuntimeException from autoFocus is logged and swallowed instead of being
                    // passed to the caller.
                    camera.autoFocus(callback);
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "autoFocus failed: " + e.getMessage());
                }
            }
        }

        public synchronized void cancelAutoFocus() {
            if (camera != null) {
                try {
                    camera.cancelAutoFocus();
                } catch (RuntimeException e) {
                    LogUtils.e(TAG, "cancelAutoFocus failed: " + e.getMessage());
                }
            }
        }

        public synchronized void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                             Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            if (camera != null) {
                // Exceptions from takePicture are not caught and propagate to the caller.
                camera.takePicture(shutter, raw, postview, jpeg);
            }
        }
    }
}
