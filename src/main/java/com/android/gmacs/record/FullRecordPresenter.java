/*
 * Drives a RecorderForIM for a full-screen capture screen where one recording becomes either a
 * composed video or, if the clip is too short, a still photo. onCreate needs an attached view,
 * requests camera and microphone permissions and builds the recorder. onResume and onPause reopen
 * and close the camera, and onDestroy releases it. Recorder events return through the inner
 * RecorderListener, which deletes short clips and takes a photo, or composes long clips. It then
 * hands the view the bitmap or the composed output path, which cancelRecord later deletes.
 */
package com.android.gmacs.record;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenvelor.core.mvp.ABasePresenter;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.util.BitmapUtils;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.IRecorderListener;
import com.zenvelor.recorder.RecorderForIM;
import com.zenvelor.recorder.video.Clip;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FullRecordPresenter<VIEW extends IFullRecordView> extends
        ABasePresenter<VIEW> {

    protected RecorderForIM recorder;

    /**
     * Clips at or below this many milliseconds are discarded and replaced by a photo; the
     * constructor overwrites this default.
     */
    protected int minDuration = 3 * 1000;
    /**
     * Passed to the recorder as its limit; a value of zero or less also lets stopRecord stop when
     * called with maxDurationEnough true.
     */
    protected int maxDuration = 20 * 1000;
    /**
     * Handed unchanged to recorder.compose once a long-enough clip has been saved.
     */
    protected String composeParams = "";

    protected String extra = "";

    public boolean isStartPreview() {
        return false;
    }

    /**
     * Reset to empty at the start of each onComposeFinished and set only when the compose result
     * reports success.
     */
    private String outputPath = "";

    public FullRecordPresenter(int minDuration,
                               int maxDuration, String composeParams,String extra) {
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
        this.composeParams = composeParams;
        this.extra = extra;
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one batch; the request
     * does not block, so initRecorder in onCreate runs before the user answers.
     */
    protected void requestRecordPermissions() {
        if (mView == null)
            return;

        // 启动时检测权限，对于Android 6.0及以上机型，需要在app运行时让用户手动开启
        ArrayList<String> permissions = new ArrayList<>();

        if (mView.getActivity().checkCallingOrSelfPermission(
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (mView.getActivity().checkCallingOrSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permissions.size() > 0) { // 在不具有这些权限时才调用
            ActivityCompat.requestPermissions(mView.getActivity(),
                    permissions.toArray(new String[permissions.size()]),
                    1);
        }
    }

    /**
     * Reads the activity, surface and recorder parameters from the view, so a view must be
     * attached; maxDuration becomes the recording limit.
     */
    protected void initRecorder() {
        IRecorderListener recorderListener = new RecorderListener();

        recorder = new RecorderForIM(mView.getActivity(), mView.getSurfaceView(), mView.getRecorderParameters(),
                maxDuration, recorderListener);
        recorder.initialize();

    }

    /**
     * Deletes the recorded clip and, asynchronously, the composed file. outputPath is empty
     * unless the last composition succeeded.
     */
    public void cancelRecord() throws Exception {
        if (recorder != null) {
            recorder.deleteClip();
            VideoFileUtil.cleanupFileAsync(outputPath);
        }
    }

    /**
     * Like startRecord, this uses recorder without a null check and must only run after onCreate
     * has built it.
     */
    public void capture() {
        recorder.takePhoto();
    }

    /**
     * Set by startRecord and cleared only when stopRecord actually stops; while false, stopRecord
     * returns at once.
     */
    boolean recording;
    /**
     * Holds the maxDurationEnough flag from the latest stopRecord call made while recording.
     */
    boolean stopRequested;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        // Both permission checks and recorder construction read from the view, so it must be
        // attached first.
        if (mView == null) {
            throw new RuntimeException("FullRecordPresenter未调用attach()方法！");
        }
        requestRecordPermissions();
        initRecorder();

    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            recorder.release();
        }
        detachView();
    }

    @Override
    public void onPause() {
        if (recorder != null) {
            // A recording in progress is stopped with true, the same flag stopRecord passes when
            // no photo is to be captured.
            recorder.closeCamera();
            // 1：正在录制
            if (recorder.getRecordState() == 1) {
                recorder.stopRecord(true);
            }
        }
    }

    @Override
    public void onResume() {
        if (recorder != null) {
            Log.d("rec-l","camera is front " + recorder.isFrontCamera());
            // Reopens whichever camera the recorder last reported, so a front/back switch survives
            // a pause.
            recorder.openCamera(recorder.isFrontCamera());
        }
    }

    public void setAutoFocus(Rect rect) {
        if(recorder != null) {
            recorder.focus(rect);
        }
    }

    public void startRecord() {
        recording = true;
        recorder.startRecord();
    }

    /**
     * The duration argument is not read. Example: stopRecord(true, false, 1500) stops with false
     * and calls takePhoto; stopRecord(false, true, 20000) with maxDuration 20000 changes only
     * stopRequested and leaves recording set; with maxDuration 0 the same call stops with true.
     */
    public void stopRecord(boolean autoCapture, boolean maxDurationEnough, long duration) {
        if (!recording)
            return;

        stopRequested = maxDurationEnough;
        if(!maxDurationEnough || (maxDurationEnough && maxDuration <= 0)) {
            recorder.stopRecord(!autoCapture);
            recording = false;

            if (autoCapture) {
                recorder.takePhoto();
            }
        }
    }

    /**
     * Returns the recorder's result, or false before the recorder exists.
     */
    public boolean switchCamera() {
        if (recorder != null) {
            return recorder.switchCamera();
        }
        return false;
    }

    //recorder录制回调
    public class RecorderListener implements IRecorderListener {

        /**
         * Camera events go straight to the view; mView is cast and called without a null check, so
         * the view must still be attached.
         */
        @Override
        public void onCameraClosed(boolean isIOException) {
            ((IFullRecordView) mView).onCameraClosed();
        }

        @Override
        public void onCameraOpened(boolean isIOException) {
            ((IFullRecordView) mView).onCameraOpened();
        }

        //预览的长宽
        @Override
        public void onCameraPreviewSize(int width, int height) {
            if (mView != null) {
                ((IFullRecordView) mView).onCameraPreviewSize(width, height);
            }
        }

        @Override
        public void onCameraPreviewed(boolean isIOException) {
            ((IFullRecordView) mView).onCameraPreview();
        }

        @Override
        public void onCameraSwitched(boolean isFrontCamera) {
            ((IFullRecordView) mView).onCameraSwitched(isFrontCamera);
        }

        @Override
        public void onClipAdded(int clipId) {
        }

        @Override
        public void onClipDeleted(int clipId) {
        }

        @Override
        public void onClipMoved(int clipId, int toClipId) {
        }

        @Override
        public void onRecordStarted(int clipId) {
        }

        @Override
        public void onRecording(int clipId, long duration) {

        }

        /**
         * Once the saved clip is known, it picks photo or video: a duration of 2500 or exactly
         * 3000 ms against the default minDuration is deleted and a photo is taken instead, which
         * arrives in onTakenPhoto. A longer clip closes the camera, goes to the view and is
         * composed, with the result arriving in onComposeFinished.
         */
        @Override
        public void onClipStateChanged(int clipId) {

            Clip clip = recorder.getClip(clipId);
            if (clip != null) {
                // 3：片段已保存
                if (clip.getState() == 3) {
                    long totalDuration = clip.getDuration();

                    // 录制时间过短时删除片段并改为拍照
                    if (totalDuration <= minDuration) {
                        Log.d("rec-l", "onClipStateChanged isShort todeleteClip and takePhoto");

                        // A delete failure is only logged, so the photo fallback still runs.
                        try {
                            recorder.deleteClip();
                        } catch (Exception e) {
                            Log.e("FullRecordPresenter", "onClipStateChanged delete clip异常" + e.toString());
                        }

                        recorder.takePhoto();

                    } else {
                        recorder.closeCamera();
                        ((IFullRecordView) mView).onRecordFinished(recorder
                                .getClip(clipId));

                        // 开始合成视频
                        recorder.compose(composeParams);
                    }
                }
            }

        }

        @Override
        public void onClipDataChanged(int arg0, String arg1) {
        }

        @Override
        public void onComposeBegin() {
        }

        @Override
        public void onComposeFinished(String result) {
            // When the view is detached, the result is dropped and outputPath keeps its previous
            // value.
            if (mView != null) {

                outputPath = "";
                try {
                    // If success is false or the JSON fails to parse, outputPath stays empty
                    // and the view is still notified.
                    JSONObject jsonObject = new JSONObject(result);
                    if ((Boolean) jsonObject.get("success") == true) {
                        // This is the path cancelRecord later hands to cleanupFileAsync.
                        outputPath = (String) jsonObject.get("out_path");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ((IFullRecordView) mView).onComposeFinish(outputPath);
            }
        }

        @Override
        public void onComposing(int percentage) {
        }

        /**
         * Recorder errors reach the view with type and message unchanged.
         */
        @Override
        public void onError(int errorType, String msg) {
            ((IFullRecordView) mView).onError(errorType, msg);
        }

        @Override
        public void onFlashClosed() {
        }

        @Override
        public void onFlashOpened() {
        }

        @Override
        public void onFocused(boolean succeeded) {
        }

        @Override
        public void onInitialized() {

        }

        @Override
        public void onJsonLoaded(JSONObject arg0) {
        }

        @Override
        public void onRecordStopped(int clipId) {
            ((IFullRecordView) mView).onRecordStop();
        }

        @Override
        public void onRecordingFrame(BaseFrame arg0) {

        }

        @Override
        public void onReleased() {

        }

        @Override
        public void onTakenPhoto(byte[] data, int degree, int deviceOrient) {
            // 参数说明：
            //degree：解析出来的图片的角度；
            // deviceOrient：设备转向的角度；

            // 拍照结束后删除录制的片段
            try {
                // Any recorded clip is removed before the bitmap is built; a failure is logged and
                // the photo is still processed.
                recorder.deleteClip();
            } catch (Exception e) {
                Log.e("FullRecordPresenter", "onTakenPhoto delete clip异常" + e.toString());
            }


            Log.d("rec-wl", "takePhoto degree=" + degree + " deviceOrient=" + deviceOrient);
            //需要将解析出来的值与旋转的值相加，得出旋转后图片顺时针旋转的角度。
            if(recorder.isFrontCamera() && (deviceOrient ==90 || deviceOrient ==270)){
               // Example: degree 270 and deviceOrient 90 give (270+90+180)%360 = 180 on the front
               // camera, while the back camera gives (270+90)%360 = 0.
               degree = (degree + deviceOrient + 180)%360;
            }else{
                degree = (degree+deviceOrient)%360;
            }
            // Without photo data the view hears nothing; otherwise it gets the bitmap rotated by
            // the corrected degree and a portrait flag that is true for device orientations 0 and
            // 180.
            if (data != null) {
                Bitmap bitmap = BitmapUtils.makeFitBitmap(data,degree,false);
                Log.d("rec-wl","takePhoto makeFitBitmap done! "+ bitmap.getWidth()+bitmap.getHeight());
                ((IFullRecordView) mView).onTakePicture(
                        bitmap, deviceOrient == 0 ||deviceOrient == 180);
            }
        }

    }
}
