/*
 * Callbacks from a camera: lifecycle events flagged with whether the front camera is in use, raw
 * preview bytes with size and degree, flash and autofocus results, photo bytes with their degree,
 * the chosen optimal size, and errors.
 */
package com.zenvelor.core;

/**
 * 相机状态与预览帧回调。
 */
public interface ICameraListener {

    void onPreviewSizeConfirmed(int width, int height, int degree);

    void onPreviewFrame(byte[] data, int width, int height, int degree, boolean isFrontCamera);

    void onCameraPreOpen();

    void onCameraOpened(boolean isFrontCamera);

    void onCameraPreviewed(boolean isFrontCamera);

    void onCameraClosed(boolean isFrontCamera);

    void onCameraSwitched(boolean isFrontCamera);

    void onFlashOpened();

    void onFlashClosed();

    void onAutoFocus(boolean success);

    void onError(int code, String msg);

    void onTakenPhoto(byte[] data, int degree);

    void onGetCameraOptimalSize(int width, int height);
}
