/*
 * Declares a segment recorder that takes camera preview bytes or GL framebuffer content plus audio
 * samples and records them into an ordered list of clips. Clips can be deleted or reordered by
 * index and composed into one output under a target directory. Most lifecycle and clip operations
 * can throw.
 */
package com.zenvelor.recorder.video;

import android.hardware.Camera;

import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.recorder.RecorderParameters;

/**
 * 分段录制器：把输入的画面与音频录成若干片段（Clip），并把片段合成为一个视频。
 * 录制状态：0 空闲，1 录制中，2 合成中。
 */
public interface ClipRecorder {

    void setCamera(Camera camera, int previewDegree, boolean front);

    void updateParameters(RecorderParameters recorderParameters, RecorderConfig config);

    void setPreviewSize(int previewWidth, int previewHeight);

    boolean setRecordSpeed(float speed);

    float getRecordSpeed();

    int getRecordState();

    void startRecord(int orientation) throws Exception;

    void startRecordAt(int orientation, int index) throws Exception;

    void stopRecord(boolean isLast) throws Exception;

    void release() throws Exception;

    /**
     * There are two video inputs: raw preview bytes with size, rotation and mirroring, or a GL
     * framebuffer with its texture description.
     */
    void inputVideo(byte[] data, int width, int height, int rotation, boolean flip);

    void inputVideo(int glFbo, TextureBundle bundle);

    void inputAudio(int length, short[] src);

    void inputAudio(int length, byte[] src);

    ReadOnlyList<Clip> getClips();

    Clip getClip(int index);

    void deleteClip() throws Exception;

    void deleteClip(int index) throws Exception;

    void moveClip(int src, int dst) throws Exception;

    void compose(String targetDir) throws Exception;
}
