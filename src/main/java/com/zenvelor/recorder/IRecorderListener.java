/*
 * Callback contract for the recording SDK. It covers initialization and release, camera open,
 * close, preview, switch, flash and focus, and taken photos. It also covers clip recording and
 * clip list changes identified by clip id, composition progress and result, and errors.
 */
package com.zenvelor.recorder;

import com.zenvelor.core.recorder.BaseFrame;

import org.json.JSONObject;

/**
 * 录制SDK对外的回调。
 */
public interface IRecorderListener {

    void onInitialized();

    void onReleased();

    void onCameraOpened(boolean isFrontCamera);

    void onCameraClosed(boolean isFrontCamera);

    void onCameraPreviewed(boolean isFrontCamera);

    void onCameraPreviewSize(int width, int height);

    void onCameraSwitched(boolean isFrontCamera);

    void onFlashOpened();

    void onFlashClosed();

    void onFocused(boolean succeeded);

    void onTakenPhoto(byte[] data, int degree, int deviceOrient);

    void onJsonLoaded(JSONObject json);

    void onRecordStarted(int clipId);

    void onRecording(int clipId, long duration);

    /**
     * Unlike the other recording callbacks, this one passes a frame object instead of a clip id.
     */
    void onRecordingFrame(BaseFrame frame);

    void onRecordStopped(int clipId);

    void onClipAdded(int clipId);

    void onClipDeleted(int clipId);

    void onClipMoved(int clipId, int toClipId);

    void onClipStateChanged(int clipId);

    void onClipDataChanged(int clipId, String extraInfo);

    void onComposeBegin();

    void onComposing(int percentage);

    void onComposeFinished(String result);

    void onError(int errorType, String msg);
}
