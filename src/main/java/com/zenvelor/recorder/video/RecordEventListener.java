/*
 * Event callbacks for a segment recorder that cover recording start, per-frame and progress
 * updates, and clip list changes by index. They also cover the stages of composition, including a
 * joining stage, up to the final JSON result.
 */
package com.zenvelor.recorder.video;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 分段录制器的事件回调，参数为片段在列表中的序号。
 */
public interface RecordEventListener {

    void onRecordStarted(int clipIndex);

    void onRecordingFrame(BaseFrame frame);

    void onRecording(int clipIndex, long length);

    void onRecordStopped(int clipIndex);

    void onClipAdded(int clipIndex);

    void onClipMoved(int oldIndex, int newIndex);

    void onClipDeleted(int clipIndex);

    void onClipStateChanged(int clipIndex);

    void onClipDataChanged(int clipIndex, String extraInfo);

    void onComposeBegin();

    void onComposing(int progress);

    void onComposJointBegin();

    /**
     * result为Json字符串：success，成功时另有out_path。
     */
    void onComposeFinished(String result);

    void onError(int errorCode, String errMsg);
}
