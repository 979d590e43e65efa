/*
 * The fields are volatile, so a write on one thread is seen by reads on other threads without
 * locking.
 */
package com.zenvelor.capture;

/**
 * 相机线程、预览回调与主线程之间共享的相机状态。
 */
class SharedData {
    volatile int previewWidth;
    volatile int previewHeight;
    volatile int previewDegrees;
    volatile int cameraId;
    volatile boolean isFrontCamera;
}
