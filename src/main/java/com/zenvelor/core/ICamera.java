/*
 * Camera control over the legacy android.hardware.Camera. It takes either a SurfaceTexture or a
 * SurfaceHolder as the preview target, plus a reference size for size choice. It opens, switches
 * and closes the front or back camera, and it offers focus, zoom, flash, exposure, stabilization
 * and photo capture. Most actions report a boolean result, and getCamera exposes the underlying
 * Camera.
 */
package com.zenvelor.core;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * 相机控制接口。
 */
public interface ICamera {

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void updateRefWidthAndHeight(int refWidth, int refHeight);

    void setVideoStabilizationEnable(boolean enable);

    void setExposureCompensation(float value);

    Camera getCamera();

    int getCameraState();

    int getPreviewDegree();

    boolean isFlashOpen();

    boolean isCameraFront();

    boolean isCameraSupported();

    boolean isFlashSupported();

    boolean isFrontCameraSupported();

    boolean checkCameraPermission();

    int getMaxZoom();

    boolean openCamera(boolean isFrontCamera);

    boolean closeCamera();

    boolean switchCamera();

    void release();

    void autofocus();

    boolean focus(Rect rect);

    boolean zoom(int zoom);

    boolean takePhoto();

    boolean openFlash();

    boolean closeFlash();
}
