/*
 * Drives one android.hardware.Camera device behind the ICamera interface and reports results to an
 * ICameraListener through a handler on the main looper. openCamera picks the camera id and starts
 * a background CameraThread. That thread opens the device, applies parameters, then blocks on a
 * preview latch until setSurfaceTexture or setSurfaceHolder counts it down, and only then starts
 * preview. closeCamera cancels the thread and releases the device; the release unblocks the thread
 * and then waits on a close latch that the thread counts down when it ends. The camera, parameters
 * and state fields are shared between the caller's thread and CameraThread, and parameter changes
 * made here are applied and then re-read so the cached copy matches the device.
 */
package com.zenvelor.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 相机控制器
 *
 */
public class CameraController implements Camera.AutoFocusCallback,
        Camera.PreviewCallback, ICamera {

    private static final String TAG = "CameraController";
    /**
     * Values for cameraMode. In short mode the preview is fitted to the reference size and preview
     * frames may be delivered; long mode picks its size from the device's preferred video size.
     */
    public static final int CAMERA_MODE_SHORT = 100;
    public static final int CAMERA_MODE_LONG = 101;
    public static final int STATE_IDLE = 0x100;
    public static final int STATE_FOCUSING = 0x101;
    public static final int STATE_OPEN_DONE = 0x102;
    public static final int STATE_OPEN_FAIL = 0x103;
    public static final int STATE_DISABLED = 0x104;
    public static final int STATE_CLOSED = 0x105;
    public static final int STATE_PREVIEW_STOPPED = 0x106;
    public static final int STATE_PREVIEW_STARTED = 0x107;

    public static final int MSG_CHECK_DISPLAY_ROTATION = 0;
    @Deprecated
    public static final int SETUP_PREVIEW = 1;
    @Deprecated
    public static final int FIRST_TIME_INIT = 2;
    @Deprecated
    public static final int CLEAR_SCREEN_DELAY = 3;
    @Deprecated
    public static final int SWITCH_CAMERA = 5;

    /**
     * Message codes handled by PreviewHandler. closeCamera removes every code from 0 to MSG_END -
     * 1, so any new code must stay below MSG_END to be cleared on close.
     */
    public static final int MSG_START_PREVIEW_DONE = 1;
    public static final int MSG_OPEN_CAMERA_DONE = 2;
    public static final int MSG_OPEN_CAMERA_FAIL = 3;
    public static final int MSG_CAMERA_DISABLE = 4;
    public static final int MSG_CAMERA_CLOSED = 5;
    public static final int MSG_FLASH_CLOSED = 6;
    public static final int MSG_FLASH_OPENED = 7;
    public static final int MSG_SWITCH_CAMERA_START_ANIMATION = 8;  // only for API >= 14
    public static final int MSG_SIZE_CONFIRMED = 9;
    public static final int MSG_OPEN_CAMERA_PRE_OPEN = 10;
    public static final int MSG_END = 16;

    private PreviewHandler handler;
    private Context context;
    /**
     * Holds the preview size, preview degrees, camera id and facing. Whichever thread configures
     * the camera writes it, and the preview callback and the handler read it.
     */
    private volatile SharedData sharedData;
    private CameraProxy.CameraHandle camera; // 录制相机对象
    private SurfaceTexture surfaceTexture; // 相机画面输出容器
    private SurfaceHolder surfaceHolder;
    private int cameraMode = CAMERA_MODE_SHORT;
    private CameraThread cameraThread;
    private Camera.Parameters parameters;
    /**
     * Starts as STATE_DISABLED. After that the code here moves it between idle, preview stopped
     * and preview started.
     */
    private int cameraState = STATE_DISABLED;
    private ICameraListener listener;
    private boolean flashOn = false;
    private boolean isFrontCamera = false;
    private boolean previewStarted = false;
    private int rotation = 0;
    private int orientation = 0;
    private int cameraId;
    private int refWidth;
    private int refHeight;
    /**
     * Counted down by either surface setter or by releaseCameraDevice. CameraThread waits on it
     * before starting preview, and awaitPreview clears it afterwards.
     */
    private CountDownLatch previewLatch;
    private boolean usePreviewCallback = true;
    /**
     * Created by openCamera and counted down when CameraThread finishes. releaseCameraDevice waits
     * on it until that has happened.
     */
    private CountDownLatch closeLatch;
    private boolean videoStabilization = true;

    /**
     * 相机控制器。
     */
    public CameraController(Context context, ICameraListener listener,
                            int refWidth, int refHeight, boolean usePreviewCallback) {
        this.context = context;
        this.listener = listener;
        this.refWidth = refWidth;
        this.refHeight = refHeight;
        this.usePreviewCallback = usePreviewCallback;
        sharedData = new SharedData();
        // The handler runs on the main looper, so listener callbacks posted from CameraThread
        // reach the listener on the main thread.
        handler = new PreviewHandler(this, Looper.getMainLooper());
        // Created here so that the first thread started by openCamera waits for a surface before
        // starting preview.
        createPreviewLatch();
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        // Lets a CameraThread that is waiting for a surface proceed; either surface setter is
        // enough.
        signalPreviewReady();
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        signalPreviewReady();
    }

    @Override
    public void updateRefWidthAndHeight(int refWidth, int refHeight) {
        this.refWidth = refWidth;
        this.refHeight = refHeight;
    }

    @Override
    public void setVideoStabilizationEnable(boolean enable) {
        videoStabilization = enable;
    }

    @Override
    public void setExposureCompensation(float value) {
        LogUtils.d(TAG, "setExposureCompensation: " + value);
        if (camera != null && parameters != null) {
            // The value is clamped to [-1, 1]. Positive values are scaled by the maximum and negative
            // values by the magnitude of the minimum. With max 12, 0.5 gives 6. With min -3, -1 gives -3.
            if (value > 1f) {
                value = 1f;
            } else if (value < -1f) {
                value = -1f;
            }
            int minValue = parameters.getMinExposureCompensation();
            int maxValue = parameters.getMaxExposureCompensation();
            LogUtils.d(TAG, "曝光补偿指数支持最小值：" + minValue + ",最大值：" + maxValue);
            // Nothing is applied when either bound is zero. The product is truncated toward zero,
            // so 0.3 with max 12 gives 3, and a result outside the range is dropped rather than
            // clamped.
            if (minValue != 0 && maxValue != 0) {
                int exp = (int) ((value < 0 ? -minValue : maxValue) * value);
                if (exp < minValue || exp > maxValue) {
                    return;
                }
                LogUtils.d(TAG, "曝光补偿指数exp：" + exp);
                parameters.setExposureCompensation(exp);
                camera.setParameters(parameters);
                parameters = camera.getParameters();
            }
        }
    }

    @Override
    public Camera getCamera() {
        return camera != null ? camera.getCamera() : null;
    }

    @Override
    public int getCameraState() {
        return cameraState;
    }

    @Override
    public int getPreviewDegree() {
        return sharedData.previewDegrees;
    }

    @Override
    public boolean isFlashOpen() {
        return flashOn;
    }

    @Override
    public boolean isCameraFront() {
        return isFrontCamera;
    }

    @Override
    public boolean isCameraSupported() {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    @Override
    public boolean isFlashSupported() {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public boolean isFrontCameraSupported() {
        // Checks each camera's info and returns true at the first front-facing one. With no
        // cameras it returns false.
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkCameraPermission() {
        PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission(Manifest.permission.CAMERA,
                context.getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            LogUtils.d(TAG, "camera permission granted");
            return false;
        }
    }

    @Override
    public int getMaxZoom() {
        int maxZoom = 0;
        if (camera != null) {
            // Fresh parameters are read from the device, with the cached copy used if that read
            // returns null. The result is 0 when no camera is open.
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                parameters = this.parameters;
            }
            maxZoom = parameters.getMaxZoom();
        }
        return maxZoom;
    }

    @Override
    public boolean openCamera(boolean isFrontCamera) {
        boolean result = false;

        // A true result only means opening was scheduled. The actual open, and any failure, reach
        // the listener later through handler messages.
        if (isCameraSupported()) {
            createCloseLatch();
            this.isFrontCamera = isFrontCamera;

            if (isFrontCamera) {
                cameraId = CameraFactory.getInstance().getFrontCameraId();
            } else {
                cameraId = CameraFactory.getInstance().getBackCameraId();
            }
            sharedData.isFrontCamera = this.isFrontCamera;
            sharedData.cameraId = cameraId;
            // While a CameraThread reference is still held, no new thread is started; closeCamera
            // clears that reference.
            if (cameraThread == null) {
                cameraThread = new CameraThread();
                cameraThread.setPriority(Thread.MAX_PRIORITY);
                cameraThread.start();
            }
            result = true;
            LogUtils.d(TAG, "open camera successed cameraId=" + cameraId);

        } else {
            LogUtils.d(TAG, "camera not supported!");
        }

        return result;
    }

    @Override
    public boolean closeCamera() {
        // Cancelling first stops a thread that has not yet opened the device, or not yet started
        // preview, from doing so. Dropping the reference lets the next openCamera start a fresh
        // thread.
        if (cameraThread != null) {
            cameraThread.cancel();
            cameraThread = null;
            cameraState = STATE_IDLE;
        }

        if (camera != null) {
            // Autofocus is cancelled only if preview is not already marked as stopped.
            if (cameraState != CameraController.STATE_PREVIEW_STOPPED) {
                camera.cancelAutoFocus();
            }
        }

        // resumePreview marks the state as started. releaseCameraDevice then unblocks
        // CameraThread, waits for it to finish, and marks preview stopped if a device was held.
        resumePreview();
        releaseCameraDevice();
        flashOn = false;
        if (listener != null) {
            listener.onFlashClosed();
        }

        // Clears every pending message code below MSG_END, so no queued callback from this session
        // reaches the listener after close.
        for (int what = 0; what < MSG_END; what++) {
            if (handler != null) {
                handler.removeMessages(what);
            }
        }
        LogUtils.d(TAG, "close camera successed cameraId=" + cameraId);
        return true;
    }

    @Override
    public boolean switchCamera() {
        // Unlike openCamera, this runs synchronously on the caller's thread: facing is toggled,
        // the old device released, and the new one opened and previewed right here.
        isFrontCamera = !isFrontCamera;

        LogUtils.d(TAG, "switchCamera isFrontCamera" + isFrontCamera);
        if (isFrontCamera) {
            cameraId = CameraFactory.getInstance().getFrontCameraId();
            if (listener != null) {
                // openFlash only acts for the back camera, so when the listener is set and flash
                // was on, the flag is turned off and the listener is told.
                if (flashOn) {
                    flashOn = false;
                    listener.onFlashClosed();
                }
            }
        } else {
            cameraId = CameraFactory.getInstance().getBackCameraId();
        }

        sharedData.isFrontCamera = isFrontCamera;
        sharedData.cameraId = cameraId;
        releaseCameraDevice();

        try {
            // If opening fails, facing and id have already been toggled and the old device
            // released, so the controller is left with no open camera and returns false.
            camera = CameraFactory.getInstance().open(cameraId);
            parameters = camera.getParameters();
        } catch (CameraHardwareException e) {
            LogUtils.e(TAG,
                    "SwitchCamera CameraHardwareException " + e.getMessage());
            if (listener != null) {
                listener.onError(524546,
                        "相机硬件异常：" + e.getMessage());
            }
            return false;
        } catch (NullPointerException e) {
            LogUtils.e(TAG, "switchCamera Null " + e.getMessage());
            if (listener != null) {
                listener.onError(524547,
                        "相机操作异常：" + e.getMessage());
            }
            return false;

        }

        // startPreviewInternal sets STATE_PREVIEW_STARTED only when both a device and parameters
        // are present; otherwise the state falls back to idle.
        startPreviewInternal();
        if (cameraState != STATE_PREVIEW_STARTED) {
            cameraState = STATE_IDLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            handler.sendEmptyMessage(MSG_SWITCH_CAMERA_START_ANIMATION);
        }

        if (listener != null) {
            listener.onCameraSwitched(isFrontCamera);
        }
        return true;
    }

    @Override
    public void release() {
        LogUtils.w(TAG, "camera release");
        if (handler != null) {
            handler.release();
            handler = null;
        }
        listener = null;
        context = null;
    }

    private void releaseCameraDevice() {
        if (camera != null) {
            // Callbacks are detached before the factory releases the device. The factory release
            // also runs when no handle is held.
            camera.setPreviewCallbackWithBuffer(null);
            camera.setPreviewCallback(null);
            camera.setZoomChangeListener(null);
            camera.setErrorCallback(null);
            CameraFactory.getInstance().release();
            camera = null;
            cameraState = STATE_PREVIEW_STOPPED;
            if (listener != null) {
                listener.onCameraClosed(isFrontCamera);
            }
        } else {
            CameraFactory.getInstance().release();
        }
        // Counting down the preview latch lets a cancelled CameraThread that is still waiting for
        // a surface move on and finish, and only then does awaitClose return. With no close latch,
        // awaitClose returns at once.
        signalPreviewReady();
        awaitClose();
    }

    @Override
    public void autofocus() {
        if (camera != null) {
            camera.autoFocus(this);
        }
    }

    @Override
    public boolean focus(Rect rect) {
        // The rect must use the camera's focus-area coordinates, -1000 to 1000 on each axis. It is
        // set with the maximum weight 1000, but only when the device supports at least one focus
        // area; otherwise only the mode changes. Running autofocus is cancelled before the new
        // parameters are applied, and the result comes back through onAutoFocus.
        if (camera != null && parameters != null) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.autoFocus(this);
            parameters = camera.getParameters();
            return true;
        }
        return false;
    }

    @Override
    public boolean zoom(int zoom) {
        boolean result = false;

        // The zoom value is not range-checked here; valid values run from 0 to getMaxZoom().
        if (camera != null && parameters != null) {
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            parameters = camera.getParameters();
            result = true;
        }

        return result;
    }

    @Override
    public boolean takePhoto() {
        boolean result = false;
        if (camera != null) {
            // Only the JPEG callback is given. Preview stops after a picture is taken, so the
            // callback restarts it once the listener has the data and the current preview degrees.
            camera.takePicture(null, null, null, new Camera.PictureCallback() {

                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (listener != null) {
                        listener.onTakenPhoto(data, sharedData.previewDegrees);
                    }
                    if (CameraController.this.camera != null) {
                        CameraController.this.camera.startPreview();
                    }
                }
            });
            result = true;
        }
        return result;
    }

    @Override
    public boolean openFlash() {
        boolean result = false;
        // Torch mode is refused for the front camera and when no parameters are cached.
        // applyParameters(2) also reconfigures the preview size before applying.
        if (!isFrontCamera) {
            if (parameters != null) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                applyParameters(2);
                flashOn = true;
                handler.sendEmptyMessage(MSG_FLASH_OPENED);
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean closeFlash() {
        boolean result = false;
        if (parameters != null) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            applyParameters(2);
            flashOn = false;
            handler.sendEmptyMessage(MSG_FLASH_CLOSED);
            result = true;
        }

        return result;
    }

    // 摄像头对象前的准备代码
    private void startPreviewInternal() {
        // Nothing happens unless both a device and cached parameters exist.
        if (camera != null && parameters != null) {
            camera.setErrorCallback(new Camera.ErrorCallback() {

                @Override
                public void onError(int error, android.hardware.Camera camera) {
                    if (listener != null) {
                        listener.onError(524545,
                                "相机代理异常：" + error);
                    }
                }
            });

            if (cameraState == CameraController.STATE_PREVIEW_STOPPED) {
                resumePreview();
            }

            parameters.setPreviewFormat(ImageFormat.NV21);
            // Orientation is computed before applyParameters because short-mode size selection
            // reads it.
            updateDisplayOrientation();
            applyParameters(-1);
            camera.setDisplayOrientation(orientation);
            if (surfaceTexture != null) {
                camera.setPreviewTexture(surfaceTexture);
            }

            if (surfaceHolder != null) {
                LogUtils.d(TAG, "setPreviewDisplay mSurfaceHolder");
                camera.setPreviewDisplay(surfaceHolder);
            }

            // Per-frame callbacks are installed only in short mode and only when requested at
            // construction; they feed onPreviewFrame.
            if (cameraMode == CAMERA_MODE_SHORT && usePreviewCallback) {
                camera.setPreviewCallback(this);
            }

            camera.startPreview();

            // Autofocus starts automatically only for the back camera.
            if (cameraId == CameraFactory.getInstance().getBackCameraId()) {
                autofocus();
            }

            previewStarted = true;
            cameraState = CameraController.STATE_PREVIEW_STARTED;
            // The size-confirmed message reports the preview size and degrees that
            // configurePreviewSize and updateDisplayOrientation stored in sharedData.
            handler.sendEmptyMessage(MSG_SIZE_CONFIRMED);
        }
    }

    // 恢复预览界面
    private void resumePreview() {
        // The display orientation is reapplied only if a device is held and preview is not marked
        // stopped. In every case previewStarted is cleared and the state is set to
        // STATE_PREVIEW_STARTED.
        if (camera != null
                && cameraState != CameraController.STATE_PREVIEW_STOPPED) {
            camera.setDisplayOrientation(orientation);
        }
        previewStarted = false;
        cameraState = STATE_PREVIEW_STARTED;
    }

    // 更新显示方向
    private void updateDisplayOrientation() {
        // context must be an Activity. For the front camera at rotation 0 or 180, 180 is added, so
        // an orientation of 270 becomes (270+180)%360 = 90. The back camera keeps the orientation
        // unchanged.
        rotation = CameraUtil.getDisplayRotation((Activity) context);
        orientation = CameraUtil.getDisplayOrientation(rotation, cameraId);
        if (rotation == 0 || rotation == 180) {
            sharedData.previewDegrees = isFrontCamera ? ((orientation + 180) % 360)
                    : orientation;
        } else {
            sharedData.previewDegrees = isFrontCamera ? (orientation % 360) : orientation;
        }
        LogUtils.d(TAG, "setDisplayOrientation： mRotation=" + rotation
                + " mOrientation=" + orientation + " sharedData.previewDegrees="
                + sharedData.previewDegrees + " isFrontCamera" + isFrontCamera);
    }

    // bit 1 and bit 2 each reconfigure the preview size before the parameters are applied
    private void applyParameters(int updateSet) {
        if ((updateSet & 1) != 0) {
            configurePreviewSize();
        }

        if ((updateSet & 2) != 0) {
            configurePreviewSize();
        }

        // Re-reading after the apply keeps the cached copy equal to the device's settings. With no
        // device, changes stay only in the cache.
        if (camera != null) {
            camera.setParameters(parameters);
            parameters = camera.getParameters();
        }
    }

    private void configurePreviewSize() {
        if (parameters == null) {
            return;
        }

        List<int[]> frameRate;
        // A failure to read the fps ranges is treated as a null list, which is still passed to
        // getOptimalPreviewFps.
        try {
            frameRate = parameters.getSupportedPreviewFpsRange();
        } catch (Exception e) {
            e.printStackTrace();
            frameRate = null;
        }
        int[] previewFps = CameraUtil.getOptimalPreviewFps(frameRate);
        if (previewFps != null) {
            parameters.setPreviewFpsRange(previewFps[0], previewFps[1]);
        }

        List<Camera.Size> previewSizes = null;
        Camera.Size optimalSize = null;
        List<Camera.Size> pictrueSizes = null;

        previewSizes = parameters.getSupportedPreviewSizes();
        pictrueSizes = parameters.getSupportedPictureSizes();
        // Short mode fits the preview to refWidth/refHeight and the display orientation, and long
        // mode starts from the device's preferred video size. Any other mode leaves optimalSize
        // null, so nothing below runs.
        if (cameraMode == CameraController.CAMERA_MODE_SHORT) {
            optimalSize = CameraUtil.getOptimalPreviewSizeMars((Activity) context, orientation, previewSizes, refWidth, refHeight);
        } else if (cameraMode == CameraController.CAMERA_MODE_LONG) {
            optimalSize = CameraUtil.getOptimalPreviewSizeMercury((Activity) context, previewSizes, parameters.getPreferredPreviewSizeForVideo(), cameraId);
        }

        if (optimalSize != null) {
            int width = optimalSize.width;
            int height = optimalSize.height;

            if (listener != null) {
                listener.onGetCameraOptimalSize(width, height);
            }

            // The preview size is rewritten only when it differs. The picture size is then chosen
            // to suit that preview size.
            if (!parameters.getPreviewSize().equals(optimalSize)) {
                parameters.setPreviewSize(width, height);
            }
            optimalSize = CameraUtil.getOptimalSize(pictrueSizes, width, height);
            if (optimalSize != null) {
                parameters.setPictureSize(optimalSize.width, optimalSize.height);
            }

            LogUtils.d(TAG, "optimalSize.width=" + width + " optimalSize.height=" + height);

            // Exceptions from the CamcorderUtil helpers are printed and swallowed, so the size
            // settings already made here still get applied by the caller.
            try {
                sharedData.previewWidth = width;
                sharedData.previewHeight = height;
                CamcorderUtil.setFocusModeForCamera(parameters);
                CamcorderUtil.setWhiteBalance(parameters);
                if (videoStabilization) {
                    CamcorderUtil.setVideoStabilization(parameters);
                }
                CamcorderUtil.setVideoMode(parameters, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames come in NV21, the format set before preview, and are passed on together with the
        // size, degrees and facing stored in sharedData.
        if (listener != null) {
            listener.onPreviewFrame(data, sharedData.previewWidth, sharedData.previewHeight,
                    sharedData.previewDegrees, sharedData.isFrontCamera);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The result is reported first, then autofocus is cancelled on the current handle rather
        // than on the callback's camera argument.
        if (listener != null) {
            listener.onAutoFocus(success);
        }

        if (this.camera != null) {
            this.camera.cancelAutoFocus();
        }
    }

    private class CameraThread extends Thread {

        /**
         * Set by closeCamera from another thread. It is checked before opening, again before
         * starting preview, and in finally.
         */
        private volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Opening happens on this thread, and any exception is logged and reported through
            // MSG_OPEN_CAMERA_FAIL. The listener learns of success only through MSG_OPEN_CAMERA_DONE.
            try {
                if (!cancelled) {
                    // The device is opened and configured before waiting for a surface; preview
                    // starts only after that wait.
                    camera = CameraFactory.getInstance().open(cameraId);
                    parameters = camera.getParameters();
                    applyParameters(-1);
                    handler.sendEmptyMessage(MSG_OPEN_CAMERA_PRE_OPEN);
                }

                // Blocks until a surface setter or releaseCameraDevice counts down the preview
                // latch, or returns at once if no latch exists.
                awaitPreview();

                if (!cancelled) {
                    startPreviewInternal();
                    handler.sendEmptyMessage(CameraController.MSG_OPEN_CAMERA_DONE);
                    handler.sendEmptyMessage(CameraController.MSG_START_PREVIEW_DONE);
                    handler.sendEmptyMessage(CameraController.MSG_CHECK_DISPLAY_ROTATION);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "CameraThread exception " + e.getMessage());
                e.printStackTrace();
                if (handler != null) {
                    handler.sendEmptyMessage(CameraController.MSG_OPEN_CAMERA_FAIL);
                }
            } finally {
                // A thread cancelled after opening releases the device itself. signalClosed sits
                // in finally, so a releaseCameraDevice waiting on the close latch is freed whether
                // the run succeeded or failed.
                if (cancelled && camera != null) {
                    CameraFactory.getInstance().release();
                    camera = null;
                }
                signalClosed();
            }
        }
    }

    private void createPreviewLatch() {
        if (previewLatch == null) {
            previewLatch = new CountDownLatch(1);
        }
    }

    private void awaitPreview() {
        // An interrupt ends the wait early. The latch is cleared either way, so later runs do not
        // wait and signalPreviewReady does nothing until a new latch is created.
        try {
            if (previewLatch != null) {
                previewLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            previewLatch = null;
        }
    }

    private void signalPreviewReady() {
        if (previewLatch != null) {
            previewLatch.countDown();
        }
    }

    private void createCloseLatch() {
        if (closeLatch == null) {
            closeLatch = new CountDownLatch(1);
        }
    }

    private void awaitClose() {
        // Clearing the latch makes later waits return at once until openCamera creates a new one.
        try {
            if (closeLatch != null) {
                closeLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            closeLatch = null;
        }
    }

    private void signalClosed() {
        if (closeLatch != null) {
            closeLatch.countDown();
        }
    }

    private class PreviewHandler extends
            MemorySafetyHandler<CameraController> {

        PreviewHandler(CameraController operatedEntity, Looper looper) {
            super(operatedEntity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages are dropped when the referenced controller is no longer available or its
            // listener has been cleared by release.
            CameraController entity = mOperatedEntityReference.get();
            if (entity == null) {
                return;
            }

            if (entity.listener == null) {
                return;
            }

            // isFrontCamera, flashOn and sharedData are read from the enclosing controller when
            // the message is handled, not when it was posted.
            switch (msg.what) {
                case MSG_CHECK_DISPLAY_ROTATION:
                    break;
                case MSG_START_PREVIEW_DONE:
                    entity.listener.onCameraPreviewed(isFrontCamera);
                    break;
                case MSG_OPEN_CAMERA_PRE_OPEN:
                    entity.listener.onCameraPreOpen();
                    break;
                case MSG_OPEN_CAMERA_DONE:
                    entity.listener.onCameraOpened(isFrontCamera);
                    if (flashOn) {
                        entity.listener.onFlashOpened();
                    } else {
                        entity.listener.onFlashClosed();
                    }
                    break;
                case MSG_OPEN_CAMERA_FAIL:
                    entity.listener.onError(524544,
                            "相机OpenGL开启失败");
                    break;
                case MSG_CAMERA_DISABLE:
                    entity.listener.onError(524544,
                            "相机不可用");
                    break;
                case MSG_CAMERA_CLOSED:
                    entity.listener.onCameraClosed(isFrontCamera);
                    break;
                case MSG_FLASH_CLOSED:
                    entity.listener.onFlashClosed();
                    break;
                case MSG_FLASH_OPENED:
                    entity.listener.onFlashOpened();
                    break;
                case MSG_SIZE_CONFIRMED:
                    entity.listener.onPreviewSizeConfirmed(sharedData.previewWidth,
                            sharedData.previewHeight, sharedData.previewDegrees);
                    break;
            }
        }
    }
}
