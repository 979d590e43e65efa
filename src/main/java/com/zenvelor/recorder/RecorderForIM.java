/*
 * Wraps a camera controller and a clip recorder behind one object for recording clips: the
 * constructor only stores its inputs, initialize() checks the registered codecs and generators and
 * then builds the config, camera, recorder and orientation listener, and release() tears them down
 * for good. Most operations first pass isReady(), so calls before initialize() or after release()
 * return false, -1, null or nothing. Failures in initialize, startRecord, stopRecord and compose
 * are turned into a code and message and sent to the IRecorderListener. Two inner listeners relay
 * camera and recorder events to that same listener. The orientation field, rounded to a multiple
 * of 90, is passed to startRecord and to photo callbacks.
 */
package com.zenvelor.recorder;

import android.app.Activity;
import android.graphics.Rect;
import android.view.OrientationEventListener;
import android.view.SurfaceView;

import com.zenvelor.capture.CameraController;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.video.ClipRecorder;
import com.zenvelor.recorder.video.RecordEventListener;
import com.zenvelor.recorder.video.VideoRecorder;

public class RecorderForIM {

    private static final String TAG = RecorderForIM.class.getSimpleName();
    /**
     * Filled by createConfig(), then changed by onGetCameraOptimalSize, which rewrites targetWidth
     * once the camera reports its chosen preview size.
     */
    protected RecorderConfig config;
    /**
     * Created in initCamera() as a CameraController, and startRecord relies on that concrete type;
     * set to null by release().
     */
    protected ICamera camera;
    protected Activity activity;
    protected SurfaceView surfaceView;
    protected RecorderParameters parameters;
    protected IRecorderListener recordListener;
    protected ICameraListener cameraListener;
    protected RecordEventListener videoListener;
    /**
     * A VideoRecorder built in initRecorder(); it is null before initialize() and after release().
     */
    protected ClipRecorder recorder;
    /**
     * Passed unchanged to VideoRecorder; no range check is made here.
     */
    protected int maxDuration;
    /**
     * initialized and released together gate calls through isReady(); once released is true,
     * initialize() refuses to run, so an instance is single-use.
     */
    protected boolean initialized = false;
    protected boolean released = false;
    /**
     * Last device orientation rounded to 0, 90, 180 or 270 by the orientation listener; it stays 0
     * until the first change is reported.
     */
    protected int orientation;
    protected OrientationEventListener orientationListener;

    /**
     * 录制SDK
     * @param activity
     * @param surfaceView 预览的view
     * @param maxDuration 最长录制时长
     */
    public RecorderForIM(Activity activity, SurfaceView surfaceView, RecorderParameters parameters, int maxDuration, IRecorderListener listener)
    {
        // Only stores its arguments; nothing is opened or checked until initialize() is called.
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.parameters = parameters;
        this.maxDuration = maxDuration;
        this.recordListener = listener;
    }
    /**
     * True only after a successful initialize() and before release(); callers see just the false
     * return, and no listener callback fires.
     */
    protected boolean isReady() {
        if (!initialized) {
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = 8454675;
            errorStruct.msg = "Recorder未初始化，请先调用initialize()方法。";
            return false;
        }
        return !released;
    }
    /** 开启摄像头 */
    public boolean openCamera(boolean isFront) {
        if (!isReady()) return false;
        return camera.openCamera(isFront);
    }
    /** 关闭摄像头 */
    public boolean closeCamera() {
        if (!isReady()) return false;
        return camera.closeCamera();
    }
    /** 切换摄像头 */
    public boolean switchCamera() {
        if (!isReady()) return false;
        return camera.switchCamera();
    }
    /** 拍照 */
    public boolean takePhoto() {
        if (!isReady())
            return false;
        return camera.takePhoto();
    }
    /** 是否打开了前置摄像头 */
    public boolean isFrontCamera() {
        // Not gated by isReady(): answers false before initialize() and after release(), when
        // camera is null.
        return (camera == null) ? false : camera.isCameraFront();
    }

    /** 自动对焦 */
    public void autofocus() {
        if (!isReady()) return;
        camera.autofocus();
    }
    /** 手动对焦 */
    public boolean focus(Rect area) {
        if (!isReady()) return false;
        return camera.focus(area);
    }
    /** 获取录制状态 */
    public int getRecordState() {
        // -1 means not ready; any other value comes from the recorder.
        if (!isReady()) return -1;
        return recorder.getRecordState();
    }
    /** 停止录制 */
    public boolean stopRecord(boolean fullStop) {
        if (!isReady()) return false;
        // A CodeMessageException keeps its own code, any other exception gets this method's
        // fallback code, and the message is the exception's message, which Throwable allows to be
        // null.
        try {
            recorder.stopRecord(fullStop);
        } catch (Exception e) {
            ErrorStruct errorStruct = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                errorStruct.code = ((CodeMessageException) e).getCode();
            } else {
                errorStruct.code = 8454663;
            }
            errorStruct.msg = e.getMessage();
            recordListener.onError(errorStruct.code, errorStruct.msg);
            return false;
        }
        return true;
    }

    /** 转码合成 */
    public boolean compose(String outPath) {
        if (!isReady()) return false;
        // Same error mapping as stopRecord, with its own fallback code.
        try {
            recorder.compose(outPath);
        } catch (Exception e) {
            ErrorStruct errorStruct = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                errorStruct.code = ((CodeMessageException) e).getCode();
            } else {
                errorStruct.code = 8454672;
            }
            errorStruct.msg = e.getMessage();
            recordListener.onError(errorStruct.code, errorStruct.msg);
            return false;
        }
        return true;
    }

    /** 释放资源 */
    public void release() {
        // A second call returns at once. Teardown stops orientation updates, releases the camera,
        // then the recorder, then drops the activity and view references.
        if (released) return;
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        cameraListener = null;
        if (recorder != null) {
            // An exception here is mapped to a code but not reported, so teardown continues and
            // released still becomes true.
            try {
                recorder.release();
            } catch (Exception e) {
                ErrorStruct errorStruct = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    errorStruct.code = ((CodeMessageException) e).getCode();
                } else {
                    errorStruct.code = 8454673;
                }
                errorStruct.msg = e.getMessage();
            }
            recorder = null;
        }
        activity = null;
        surfaceView = null;
        released = true;
    }

    /** 初始化sdk和摄像头，必须先初始化后才能操作 */
    public boolean initialize() {
        // Refuses a second initialization and any initialization after release(); both return
        // false without a callback.
        if (initialized || released) return false;
        try {
            checkEnvironment();
        } catch (Exception e) {
            ErrorStruct errorStruct = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                errorStruct.code = ((CodeMessageException) e).getCode();
            } else {
                errorStruct.code = 8454658;
            }
            errorStruct.msg = e.getMessage();
            recordListener.onError(errorStruct.code, errorStruct.msg);
            return false;
        }
        // Order matters: config must exist before the camera can call onGetCameraOptimalSize and
        // before initRecorder hands it to VideoRecorder, and initRecorder needs activity for its
        // temp directory.
        createConfig();
        initCamera();
        // initCodec is skipped only when the current muxer is SimpleRecorder and the codec type is
        // SIMPLE; if either differs it runs.
        if (!RECORDER_NAME_SIMPLE.equals(RecorderCodecManager.getCurrentMuxerName()) ||
                !RecorderCodecManager.getCurrentCodecType().equals(RecorderCodecManager.CodecType.SIMPLE)) {
            initCodec();
        }
        initRecorder();
        initOrientation();
        // Set last, so if an init step throws, the object stays uninitialized and gated calls keep
        // returning their not-ready values.
        initialized = true;
        return true;
    }
    /** 检查环境 */
    protected void checkEnvironment() throws Exception {
        // Every check throws the same code with a different message and the first failing one
        // wins; the Timeline and SoundTouch generators are required only when the parameters ask
        // for them.
        if (!RecorderCodecManager.isRegisted()) {
            throw new CodeMessageException(8454657, "无法找到编码混合生成器，请确认是否已经注册RecorderCodecManager");
        }
        if (parameters.isUseEffect() && EntityGeneratorProtocol.getGenerator("Timeline") == null) {
            throw new CodeMessageException(8454657, "无法找到Timeline生成器，请确认是否已经注册到EntityGeneratorProtocol中");
        }
        if (parameters.isUseSoundTouch() && EntityGeneratorProtocol.getGenerator("SoundTouch") == null) {
            throw new CodeMessageException(8454657, "无法找到SoundTouch生成器，请确认是否已经注册到EntityGeneratorProtocol中");
        }

    }
    /** 根据参数创建录制配置 */
    protected void createConfig() {
        // Starts from the MPEG-4 high preset and overrides only size, frame rate and video
        // bitrate; other preset values stay as the preset gives them.
        config = RecorderConfig.createMPEG4HighConfig();
        config.targetWidth = parameters.getWidth();
        config.targetHeight = parameters.getHeight();
        config.frameRate = parameters.getFrameRate();
        config.videoBitrate = parameters.getBitRate();
    }

    private static final String RECORDER_NAME_SIMPLE = "SimpleRecorder";
    /** 根据参数创建Camera */
    protected void initCamera() {
        cameraListener = new CameraListener();
        // The trailing false argument and the disabled stabilization are fixed here, not taken
        // from the parameters.
        camera = new CameraController(activity, cameraListener, parameters.getWidth(), parameters.getHeight(), false);
        camera.setVideoStabilizationEnable(false);
    }
    /** 根据参数创建Encoder */
    protected void initCodec() {
    }
    /** 创建录制器 */
    protected void initRecorder() {
        videoListener = new VideoRecorderListener();
        String tempDirPath = VideoFileUtil.getExternalFilesDir(activity.getApplicationContext()).getAbsolutePath() + "/zenvelor_recorder/temp";
        // The 0 argument is fixed here; clips are staged under zenvelor_recorder/temp in the app's
        // external files directory.
        recorder = new VideoRecorder(parameters, tempDirPath, config, maxDuration, 0, videoListener);
    }

    protected void initOrientation() {
        orientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds to the nearest quarter turn by adding 45 before integer division, e.g. 44
                // gives 0, 46 gives 90, and 350 gives 360, which % 360 turns into 0.
                RecorderForIM.this.orientation = ((orientation + 45) / 90 * 90) % 360;
            }
        };
        // Without an orientation sensor the listener is never enabled and orientation stays 0.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }
    /** 开始录制 */
    public boolean startRecord() {
        if (!isReady()) return false;
        try {
            // The cast assumes the CameraController from initCamera(); any other ICamera would
            // raise ClassCastException, which the catch reports with the fallback code. Camera,
            // preview degree and facing are read at each start, so a switched camera is picked up.
            recorder.setCamera(((CameraController)camera).getCamera(), camera.getPreviewDegree(), camera.isCameraFront());
            recorder.startRecord(orientation);
        } catch (Exception e) {
            ErrorStruct errorStruct = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                errorStruct.code = ((CodeMessageException) e).getCode();
            } else {
                errorStruct.code = 8454662;
            }
            errorStruct.msg = e.getMessage();
            recordListener.onError(errorStruct.code, errorStruct.msg);
            return false;
        }
        return true;
    }
    /** 删除片段 */
    public void deleteClip() throws Exception {
        // Not gated by isReady(): before initialize() or after release() recorder is null and this
        // does nothing, and recorder exceptions reach the caller instead of the listener.
        if (recorder != null) {
            recorder.deleteClip();
        }
    }
    public ReadOnlyList<Clip> getClips() {
        // null here means not ready, not an empty clip list.
        if (!isReady()) return null;
        return recorder.getClips();
    }
    public Clip getClip(int index) {
        if (!isReady()) return null;
        return recorder.getClip(index);
    }

    /** 摄像头回调接口 */
    protected class CameraListener implements ICameraListener {
        @Override
        public void onPreviewSizeConfirmed(int width, int height, int degree) {

        }

        @Override
        public void onPreviewFrame(byte[] data, int width, int height, int format, boolean isFrontCamera) {

        }

        @Override
        public void onCameraPreOpen() {
            // Attaches the preview view's holder before the camera opens, so the preview has a
            // surface to draw on.
            camera.setSurfaceHolder(surfaceView.getHolder());

        }

        @Override
        public void onCameraOpened(boolean isFrontCamera) {
            LogUtils.d(TAG, "onCameraOpened isFront=" + isFrontCamera);

        }

        @Override
        public void onCameraPreviewed(boolean isFrontCamera) {

            // Camera events are forwarded straight to recordListener, which is never null-checked.
            recordListener.onCameraPreviewed(isFrontCamera);

        }

        @Override
        public void onCameraClosed(boolean isFrontCamera) {

            recordListener.onCameraClosed(isFrontCamera);

        }

        @Override
        public void onCameraSwitched(boolean isFrontCamera) {

            recordListener.onCameraSwitched(isFrontCamera);
        }

        @Override
        public void onFlashOpened() {

            recordListener.onFlashOpened();

        }

        @Override
        public void onFlashClosed() {

            recordListener.onFlashClosed();

        }

        @Override
        public void onAutoFocus(boolean b) {

            recordListener.onFocused(b);

        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = code;
            errorStruct.msg = msg;

            recordListener.onError(code, msg);
        }

        @Override
        public void onTakenPhoto(byte[] data, int degree) {

            // Adds the current rounded device orientation to what the camera reports.
            recordListener.onTakenPhoto(data, degree, orientation);

        }

        @Override
        public void onGetCameraOptimalSize(int width, int height) {

            // Output width is rescaled to the preview's aspect ratio, swapping sides when the
            // preview is rotated, e.g. targetHeight 360 with a 1280x720 preview gives 202 at
            // degree 90 and 640 at degree 0.
            int degree = camera.getPreviewDegree();
            if (degree == 90 || degree == 270) {
                config.targetWidth = (int)(config.targetHeight * height * 1f / width);
            } else {
                config.targetWidth = (int)(config.targetHeight * width * 1f / height);
            }

            recordListener.onCameraPreviewSize(width, height);

        }
    }
    /** 录制器回调接口 */
    protected class VideoRecorderListener implements RecordEventListener {
        @Override
        public void onRecordStarted(int clipIndex) {
        }

        @Override
        public void onRecordingFrame(BaseFrame frame) {
        }

        @Override
        public void onRecording(int clipIndex, long length) {

        }

        @Override
        public void onRecordStopped(int clipIndex) {
            recordListener.onRecordStopped(clipIndex);
        }

        @Override
        public void onClipAdded(int clipIndex) {
        }

        @Override
        public void onClipMoved(int oldIndex, int newIndex) {
        }

        @Override
        public void onClipDeleted(int clipIndex) {
        }

        @Override
        public void onClipStateChanged(int clipIndex) {
            // recorder is null after release(), so late state changes are ignored.
            if (recorder == null) return;
            Clip clip = recorder.getClip(clipIndex);
            if (clip != null) {
                // Only composed clips are forwarded. Other state changes are dropped.
                if (clip.getState() == Clip.STATE_COMPOSED) {
                    recordListener.onClipStateChanged(clipIndex);
                }
            }
        }

        @Override
        public void onClipDataChanged(int clipIndex, String extraInfo) {
            recordListener.onClipDataChanged(clipIndex, extraInfo);
        }

        @Override
        public void onComposeBegin() {
        }

        @Override
        public void onComposing(int progress) {
        }

        @Override
        public void onComposJointBegin() {

        }

        @Override
        public void onComposeFinished(String result) {
            LogUtils.d(TAG, "onComposeFinished" + result);
            recordListener.onComposeFinished(result);

        }

        @Override
        public void onError(int errorCode, String errMsg) {
            // Recorder errors reach the same onError as camera errors and wrapper exceptions, so
            // codes from all three sources share one channel.
            ErrorStruct errorStruct = new ErrorStruct();
            errorStruct.code = errorCode;
            errorStruct.msg = errMsg;
            recordListener.onError(errorCode, errMsg);
        }
    }
}
