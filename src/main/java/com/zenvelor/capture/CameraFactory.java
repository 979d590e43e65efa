/*
 * Decides once, on the first getInstance, which camera ids count as back and front, and keeps at
 * most one camera open at a time. open releases the handle it opened before, then opens the
 * requested id and wraps it in a CameraHandle. A RuntimeException from Camera.open is logged and
 * rethrown as CameraHardwareException. open and release share the instance lock.
 */
package com.zenvelor.capture;

import android.hardware.Camera;

import com.zenvelor.core.util.LogUtils;

/**
 * 同一时刻只打开一个相机：open会先释放之前打开的相机。
 */
public class CameraFactory {

    private static final String TAG = "CameraFactory";
    private static CameraFactory instance;

    private CameraProxy.CameraHandle currentHandle;
    private int backCameraId = -1;
    private int frontCameraId = -1;

    private CameraFactory() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            // Keeps the first camera found for each facing and ignores any later ones.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == -1) {
                backCameraId = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1) {
                frontCameraId = i;
            }
        }
        // 只有一个摄像头的设备，前后都用它
        if (backCameraId == -1) {
            // With no cameras at all, both ids fall back to 0; with only a front camera, the back
            // id uses the front camera's id.
            backCameraId = frontCameraId == -1 ? 0 : frontCameraId;
        }
        if (frontCameraId == -1) {
            frontCameraId = backCameraId;
        }
    }

    public static synchronized CameraFactory getInstance() {
        if (instance == null) {
            instance = new CameraFactory();
        }
        return instance;
    }

    public int getBackCameraId() {
        return backCameraId;
    }

    public int getFrontCameraId() {
        return frontCameraId;
    }

    public synchronized CameraProxy.CameraHandle open(int cameraId) throws CameraHardwareException {
        // Closing the previous handle first means two cameras are never held, and if the new open
        // fails, no camera stays open.
        release();
        try {
            Camera camera = Camera.open(cameraId);
            if (camera == null) {
                throw new CameraHardwareException("Camera.open返回空：" + cameraId);
            }
            currentHandle = new CameraProxy.CameraHandle(camera);
            return currentHandle;
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "open camera " + cameraId + " failed: " + e.getMessage());
            throw new CameraHardwareException(e);
        }
    }

    public synchronized void release() {
        if (currentHandle != null) {
            currentHandle.release();
            currentHandle = null;
        }
    }
}
