/*
 * Declares the camera, its orientation and facing, and the preview size given to a recording
 * muxer.
 */
package com.zenvelor.core.recorder;

import android.hardware.Camera;

/**
 * 录制用的编码混合器：部分实现直接从相机取画面，需要相机与预览尺寸。
 */
public interface IRecorderMuxerApi {

    void setCamera(Camera camera, int orientation, boolean isFront);

    void setPreviewSize(int previewWidth, int previewHeight);
}
