/*
 * Reports each step of screen capture: about to open, opened, refused, closed.
 */
package com.zenvelor.capture.screen;

/**
 * 录屏状态回调。
 */
public interface IScreenCaptureListener {

    void onScreenCapturePreOpen();

    void onScreenCaptureOpened();

    void onScreenCaptureRefused();

    void onScreenCaptureClosed();
}
