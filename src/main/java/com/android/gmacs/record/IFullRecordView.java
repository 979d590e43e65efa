/*
 * Declares the contract between a full-screen recorder view and its presenter: the view supplies
 * its surface and recorder parameters, and receives camera state changes, the photo with a
 * portrait flag, the finished clip and the composed path.
 */
package com.android.gmacs.record;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.zenvelor.core.mvp.IBaseView;
import com.zenvelor.recorder.RecorderParameters;
import com.zenvelor.recorder.video.Clip;

public interface IFullRecordView extends IBaseView {
    void onError(int type, String msg);
    void onTakePicture(Bitmap bitmap, boolean isPortrait);
    void onCameraPreview();
    void onCameraOpened();
    void onCameraClosed();
    void onCameraSwitched(boolean isFront);
    void onCameraPreviewSize(int width, int height);
    void onRecordShort();
    void onRecordStop();
    void onRecordFinished(Clip lastClip);
    /**
     * An empty outputPath means composition did not succeed.
     */
    void onComposeFinish(String outputPath);
    void onFocusResult(boolean isFocused);
    RecorderParameters getRecorderParameters();// 录制视频参数
    SurfaceView getSurfaceView();
}
