/*
 * Combines camera capture, effect rendering, audio capture and clip recording and composition for
 * one Activity, all behind a single control object. The constructor only stores references and
 * creates a main-looper handler. initialize() validates the parameters and builds the config, then
 * creates the camera controller, the renderer that wraps it, optional audio, the clip recorder and
 * an orientation listener, in that order. Almost every public method first passes checkReady(), so
 * calls made before initialize() or after release() fail. The inner listener classes feed preview
 * frames, textures and audio samples into the clip recorder. They also turn every event into a
 * numbered handler message, which MainHandler delivers to IRecorderListener on the main thread;
 * errors also go to the report manager.
 */
package com.zenvelor.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.zenvelor.capture.Audio;
import com.zenvelor.capture.CameraController;
import com.zenvelor.capture.CameraRenderer;
import com.zenvelor.capture.ICameraPictureCallback;
import com.zenvelor.capture.IRendererListener;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IAudio;
import com.zenvelor.core.IAudioListener;
import com.zenvelor.core.ICamera;
import com.zenvelor.core.ICameraListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.ActionMessage;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.video.Clip;
import com.zenvelor.recorder.video.ClipRecorder;
import com.zenvelor.recorder.video.RecordEventListener;
import com.zenvelor.recorder.video.VideoRecorder;
import com.zenvelor.report.RecorderReportManager;
import com.zenvelor.report.bean.VideoPresetRecord;
import com.zenvelor.report.bean.VideoSection;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Recorder {
    /**
     * Context for the camera controller, the audio object, the orientation listener and the temp
     * directory lookup; release() sets it to null.
     */
    protected Activity activity;

    protected CustomGLSurfaceView surfaceView;
    protected SurfaceHolder.Callback surfaceCallback;

    protected IAudio audio;
    protected IAudioListener audioListener;
    /**
     * Declared as ClipRecorder but built as VideoRecorder in initVideoRecorder(). It owns the clip
     * list and receives every audio sample and video frame forwarded by the listeners below.
     */
    protected ClipRecorder videoRecorder;
    protected RecordEventListener videoRecorderListener;
    /**
     * Bound to the main looper, so callbacks raised on camera, encoder or audio threads reach the
     * listener on the UI thread.
     */
    protected MemorySafetyHandler handler;
    protected RecorderConfig config;
    /**
     * Replaced in checkParameters() by the codec manager's audio type. AudioListener uses it to
     * decide which onAudioOutput overload forwards data to the recorder.
     */
    protected int audioType = Audio.AUDIO_TYPE_SHORT;

    protected RecorderParameters parameters;
    /**
     * Milliseconds. This field is only read when building report presets; recording length is not
     * checked against it here.
     */
    protected long minTime;
    /**
     * Milliseconds. VideoRecorderListener.onRecording compares the summed clip length against this
     * on every callback, so a change made during recording takes effect at the next callback.
     */
    protected long maxTime;

    protected CameraRenderer cameraRenderer;
    protected ICamera camera;
    /**
     * Both values stay 0 until onPreviewSizeConfirmed reports the real camera size. They feed the
     * size check and the unsupported-format error text.
     */
    protected int previewWidth, previewHeight;
    protected ICameraListener cameraListener;

    protected IRecorderListener listener;
    /**
     * initialized is set only at the end of a successful initialize(), and released only by
     * release(). Neither flag is reset, so a released Recorder can never be used again.
     */
    protected boolean initialized = false;
    protected boolean released = false;

    public static final int RECORD_STATE_IDLE = 0;
    public static final int RECORD_STATE_RECORDING = 1;
    public static final int RECORDER_STATE_COMPOSING = 2;

    public static final int CAMERA_STATE_IDLE = 0x00000100;
    public static final int CAMERA_STATE_FOCUSING = 0x00000101;
    public static final int CAMERA_STATE_OPEN_DONE = 0x00000102;
    public static final int CAMERA_STATE_OPEN_FAIL = 0x00000103;
    public static final int CAMERA_STATE_DISABLED = 0x00000104;
    public static final int CAMERA_STATE_CLOSED = 0x00000105;
    public static final int CAMERA_STATE_PREVIEW_STOPPED = 0X00000106;
    public static final int CAMERA_STATE_PREVIEW_STARTED = 0X00000107;

    protected OrientationEventListener orientationListener;
    /**
     * Stays false until onPreviewSizeConfirmed runs isSizeSupported(). While it is false,
     * startRecord and startRecordAt refuse to start.
     */
    protected boolean encoderSupported;
    /**
     * Always a multiple of 90 in 0 to 270 once set by the orientation listener. It changes only
     * before the first clip exists, so every clip in a session shares the orientation the first
     * one was recorded with.
     */
    protected int deviceOrient;
    /**
     * Set in onComposJointBegin and subtracted from the finish time in onComposeFinished to get
     * the composition duration sent to the report.
     */
    protected long composeStartTime;
    protected RecorderReportManager reportManager;

    /**
     * 构造录制控制器
     *
     * @param recorderParameters 录制的主要参数
     * @param maxTime            最大录制时长，毫秒为单位
     */
    public Recorder(Activity activity, CustomGLSurfaceView surfaceView, RecorderParameters recorderParameters, long maxTime, IRecorderListener listener) {
        LogUtils.i("Construct the Recorder");

        // Registered before anything else so the controllers created later in initialize() can
        // reach the application context.
        AndroidGlobalResource.registerApplication(activity);
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.parameters = recorderParameters;
        this.maxTime = maxTime;
        this.listener = listener;
        // Each callback in this class ends in postMessage, which needs this handler. It is
        // therefore created here rather than in initialize(), so errors posted by an early
        // checkReady() failure still reach the listener.
        handler = new MainHandler(this, Looper.getMainLooper());
        previewWidth = 0;
        previewHeight = 0;
        encoderSupported = false;
    }

    /**
     * 初始化录制器
     */
    public boolean initialize() {
        // A second call, or any call after release(), returns false without posting an error.
        if (initialized || released) {
            return false;
        }

        // Created only here. postMessage skips error reporting while this is null, so errors
        // posted before initialize() reach the listener but not the report.
        reportManager = new RecorderReportManager();
        reportManager.init("3.2.0.9");

        // Any failure is turned into an ErrorStruct: a CodeMessageException keeps its own code,
        // and any other exception gets this method's fallback code. initialized then stays false,
        // so every later ready-checked call fails as well.
        try {
            checkParameters();
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454658;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "初始化检测检测出错:" + es.msg);
            postMessage(0, es);
            return false;
        }

        // Must run before audio and the recorder are created, since both take the config object
        // built here.
        applyConfig();
        // The camera controller has to exist first because the renderer's constructor receives it.
        createCameraController();
        createCameraRenderer();
        if (!"SimpleRecorder".equals(RecorderCodecManager.getCurrentMuxerName()) || !RecorderCodecManager.getCurrentCodecType().equals(RecorderCodecManager.CodecType.SIMPLE)) {
            // 使用SimpleRecorder且编码类型为SIMPLE时不创建audio
            this.initAudio();
        }
        // Runs after audio creation because it reads the audio sample rate. When audio was
        // skipped, 0 is passed instead.
        this.initVideoRecorder();
        // Sets up the sensor listener that keeps deviceOrient current until the first clip is
        // recorded.
        this.initOrientationListener();
        initialized = true;

        // Message 1 becomes onInitialized on the main thread, so the listener hears about it only
        // after this method has returned.
        postMessage(1, null);

        // Times are reported in whole seconds by integer division, so 15500 ms becomes 15. The
        // rotate flag is 0 when device orientation is encoded and 1 otherwise, and resolution is
        // formatted like "720*1280". code_type is 0 only for the FFMPEG codec type.
        VideoPresetRecord vpr = new VideoPresetRecord();
        vpr.min_time = minTime / 1000;
        vpr.max_time = maxTime / 1000;
        vpr.record_device_rotate = parameters.isEncodeDeviceOrient() ? 0 : 1;
        vpr.resolution = config.targetWidth + "*" + config.targetHeight;
        vpr.code_type = RecorderCodecManager.getCurrentCodecType() == RecorderCodecManager.CodecType.FFMPEG ? 0 : 1;
        vpr.video_bitrate = config.videoBitrate;
        vpr.audio_bitrate = config.audioBitrate;
        vpr.fps = config.frameRate;
        vpr.audio_simple_rate = config.sampleAudioRateInHz;
        // Only the codec values compared here get a named label; any other video codec is labelled
        // mpeg4, and any other audio codec gets an empty string.
        vpr.video_mime = config.videoCodec == 28 ? "h264" : "mpeg4";
        vpr.audio_mime = config.audioCodec == 86018 ? "aac" : "";
        reportManager.setVideoPreset(vpr);

        return true;
    }

    /**
     * 更新录制器参数
     *
     * @param front:true 前置摄像头，false 后置摄像头
     */
    public void updateRecorderParams(RecorderParameters recorderParameters, boolean front) {
        // applyConfig() builds a new config object from the new parameters, and the recorder,
        // camera and renderer are then told the new target size.
        parameters = recorderParameters;
        applyConfig();

        if (videoRecorder != null) {
            videoRecorder.updateParameters(parameters, config);
        }

        if (camera != null) {
            camera.updateRefWidthAndHeight(parameters.getWidth(), parameters.getHeight());
        }

        if (cameraRenderer != null) {
            cameraRenderer.updateWidthAndHeight(parameters.getWidth(), parameters.getHeight());
        }

        // Reopening the camera renegotiates the preview size. onPreviewSizeConfirmed then
        // recomputes encoderSupported for the new output size.
        closeCamera();
        openCamera(front);

        // Builds the same report preset as initialize() does, so the report reflects the updated
        // size, bitrate and frame rate.
        VideoPresetRecord vpr = new VideoPresetRecord();
        vpr.min_time = minTime / 1000;
        vpr.max_time = maxTime / 1000;
        vpr.record_device_rotate = parameters.isEncodeDeviceOrient() ? 0 : 1;
        vpr.resolution = config.targetWidth + "*" + config.targetHeight;
        vpr.code_type = RecorderCodecManager.getCurrentCodecType() == RecorderCodecManager.CodecType.FFMPEG ? 0 : 1;
        vpr.video_bitrate = config.videoBitrate;
        vpr.audio_bitrate = config.audioBitrate;
        vpr.fps = config.frameRate;
        vpr.audio_simple_rate = config.sampleAudioRateInHz;
        vpr.video_mime = config.videoCodec == 28 ? "h264" : "mpeg4";
        vpr.audio_mime = config.audioCodec == 86018 ? "aac" : "";
        reportManager.setVideoPreset(vpr);
    }

    /**
     * 设置录制速度
     *
     * @param speedMultiplier 录制速度系数
     */
    public boolean setRecordSpeed(float speedMultiplier) {
        // Returns false when not ready; otherwise returns whatever the clip recorder reports for
        // the new speed.
        if (!checkReady()) {
            return false;
        }

        return videoRecorder.setRecordSpeed(speedMultiplier);
    }

    //设置最短录制时间
    public void setMinTime(long minTime) {
        // Used only when the report preset is built in initialize() or updateRecorderParams().
        this.minTime = minTime;
    }

    //设置最长录制时间
    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * 获取录制速度
     *
     * @return 录制速度系数，未初始化时为-1
     */
    public float getRecordSpeed() {
        // Returns -1 when not ready. onClipAdded stores this value in the report section, so a -1
        // there means the recorder was not ready.
        if (!checkReady()) {
            return -1;
        }

        return videoRecorder.getRecordSpeed();
    }

    public int getDeviceOrient() {
        // Returns the last orientation value the orientation listener snapped to, or 0 before it
        // has fired.
        return deviceOrient;
    }

    /**
     * 载入特效json
     */
    public synchronized boolean loadJson(JSONObject json, String isTip) {
        if (!checkReady()) {
            return false;
        }

        if (!cameraRenderer.isParsing()) {
            try {
                LogUtils.i("Recorder", "loadJson：" + json);
                // Returns the renderer's parse result right away. The renderer also reports the
                // loaded JSON later through onJsonLoaded, which becomes message 1280.
                return cameraRenderer.parse(json, isTip);
            } catch (Exception e) {
                ErrorStruct es = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    es.code = ((CodeMessageException) e).getCode();
                } else {
                    es.code = 8454659;
                }
                es.msg = e.getMessage();
                LogUtils.e("Recorder", "Failed to load special effects：" + es.msg);
                postMessage(0, es);
                return false;
            }
        } else {
            // The busy case uses the same error code as a failed parse, so the listener can only
            // tell them apart by the message.
            ErrorStruct es = new ErrorStruct();
            es.code = 8454659;
            es.msg = "正在加载特效，请勿重复调用。";
            LogUtils.e("Recorder", "Special effects are loading. Do not repeat。");
            postMessage(0, es);
            return false;
        }

    }

    /**
     * 音频录制权限判断
     */
    public boolean checkAudioPermission() {
        if (!checkReady()) {
            return false;
        }

        // Returns true when no audio object exists, because without audio no microphone permission
        // is needed.
        return audio == null || audio.checkAudioPermission();
    }

    /**
     * 开启音频录制
     */
    public boolean startAudio() {
        LogUtils.i("Recorder", "startAudio");
        if (!checkReady()) {
            return false;
        }

        // With no audio object, both startAudio and stopAudio report success without doing
        // anything.
        if (audio != null) {
            try {
                audio.start();
                return true;
            } catch (Exception e) {
                // Unlike initialize(), an audio start failure leaves the Recorder usable. Only
                // this call returns false.
                ErrorStruct es = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    es.code = ((CodeMessageException) e).getCode();
                } else {
                    es.code = 8454660;
                }
                es.msg = e.getMessage();
                LogUtils.e("Recorder", "Error opening audio recorder" + es.msg);
                postMessage(0, es);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 停止音频录制
     */
    public boolean stopAudio() {
        LogUtils.i("Recorder", "stopAudio");
        if (!checkReady()) {
            return false;
        }

        if (audio != null) {
            try {
                audio.stop();
                return true;
            } catch (Exception e) {
                ErrorStruct es = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    es.code = ((CodeMessageException) e).getCode();
                } else {
                    es.code = 8454661;
                }
                es.msg = e.getMessage();
                LogUtils.e("Recorder", "There was an error turning off the audio recorder：" + es.msg);
                postMessage(0, es);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 打开相机
     */
    public boolean openCamera(boolean front) {
        LogUtils.i("Recorder", "openCamera");
        if (!checkReady()) {
            return false;
        }

        // The result only says whether the request was accepted. Completion arrives later through
        // CameraListener.onCameraOpened as message 256.
        return camera.openCamera(front);
    }

    /**
     * 关闭相机
     */
    public boolean closeCamera() {
        LogUtils.i("Recorder", "closeCamera");
        if (!checkReady()) {
            return false;
        }

        // Completion is reported through onCameraClosed as message 257.
        return camera.closeCamera();
    }

    /**
     * 切换相机
     */
    public boolean switchCamera() {
        LogUtils.i("Recorder", "switchCamera");
        if (!checkReady()) {
            return false;
        }

        // Completion is reported through onCameraSwitched as message 258.
        return camera.switchCamera();
    }

    /**
     * 获取相机状态
     *
     * @return 当前相机状态
     */
    public int getCameraState() {
        if (!checkReady()) {
            // Returns -1 when not ready; otherwise the value comes straight from the camera
            // controller.
            return -1;
        }

        return camera.getCameraState();
    }

    /**
     * 当前摄像头是否为前置摄像头
     */
    public boolean isCameraFront() {
        if (!checkReady()) {
            return false;
        }

        return camera.isCameraFront();
    }

    /**
     * 当前设备是否支持摄像头
     */
    public boolean isCameraSupported() {
        if (!checkReady()) {
            return false;
        }

        return camera.isCameraSupported();
    }

    /**
     * 当前设备是否前置支持摄像头
     */
    public boolean isFrontCameraSupported() {
        if (!checkReady()) {
            return false;
        }

        return camera.isFrontCameraSupported();
    }

    /**
     * 摄像头权限判断
     */
    public boolean checkCameraPermission() {
        if (!checkReady()) {
            return false;
        }

        return camera.checkCameraPermission();
    }

    /**
     * 自动对焦，结果通过onFocused回调。
     */
    public void autofocus() {
        // The outcome arrives through CameraListener.onAutoFocus as message 262. The boolean then
        // passed to onFocused is the focus success flag, not the camera facing.
        if (!checkReady()) {
            return;
        }

        camera.autofocus();
    }

    /**
     * 指定点对焦
     */
    public boolean focus(Rect area) {
        if (!checkReady()) {
            return false;
        }

        return camera.focus(area);
    }

    /**
     * 打开相机变焦
     */
    public boolean zoom(int value) {
        if (!checkReady()) {
            return false;
        }

        return camera.zoom(value);
    }

    /**
     * 相机最大可以变焦系数
     */
    public int getMaxZoom() {
        if (!checkReady()) {
            // Returns 0 when not ready, which callers can read as "no zoom available".
            return 0;
        }

        return camera.getMaxZoom();
    }

    /**
     * 调节相机EV值
     *
     * @param value 调节EV的系数
     */
    public void setExposureCompensation(float value) {
        if (!checkReady()) {
            return;
        }

        camera.setExposureCompensation(value);
    }

    /**
     * 相机截屏
     */
    public boolean takePhoto(ICameraPictureCallback callback) {
        LogUtils.i("Recorder", "takePhoto");
        if (!checkReady()) {
            return false;
        }

        // The renderer handles the capture. The camera delivers the image bytes through
        // CameraListener.onTakenPhoto, which hands them back to the renderer.
        return cameraRenderer.takePhoto(callback);
    }

    /**
     * 打开灯光
     *
     * @return 是否设置成功
     */
    public boolean openFlash() {
        LogUtils.i("Recorder", "openFlash");
        if (!checkReady()) {
            return false;
        }

        // Completion is reported through onFlashOpened as message 259; closeFlash reports through
        // message 260.
        return camera.openFlash();
    }

    /**
     * 关闭手电筒模式
     *
     * @return 是否设置成功
     */
    public boolean closeFlash() {
        LogUtils.i("Recorder", "closeFlash");
        if (!checkReady()) {
            return false;
        }

        return camera.closeFlash();
    }

    /**
     * 判断当前手电筒模式是否开启
     *
     * @return 当前手电筒模式是否开启
     */
    public boolean isFlashOpen() {
        if (!checkReady()) {
            return false;
        }

        return camera.isFlashOpen();
    }

    /**
     * 判断是否支持手电筒模式
     *
     * @return 是否支持手电筒模式
     */
    public boolean isFlashSupported() {
        if (!checkReady()) {
            return false;
        }

        return camera.isFlashSupported();
    }

    /**
     * 全局滤镜变化
     */
    public boolean changeGlobalFilter(JSONObject param, boolean tips) {
        // No checkReady() here, only a null check. Before initialize() this returns false and
        // posts no error.
        if (cameraRenderer != null) {
            return cameraRenderer.changeGlobalFilter(param, tips);
        } else {
            return false;
        }
    }

    /**
     * 改变滤镜参数
     */
    public boolean updateFeatureParams(String id, String param) {
        // Same null-only guard as changeGlobalFilter: no error is posted when the renderer does
        // not exist yet.
        if (cameraRenderer != null) {
            LogUtils.i("Recorder", "updateFeatureParams");
            return cameraRenderer.updateFeatureParams(id, param);
        } else {
            return false;
        }
    }

    /**
     * 开始录制
     */
    public boolean startRecord() {
        if (!checkReady()) {
            return false;
        }

        // Blocks recording until the preview size has been confirmed and passed isSizeSupported();
        // otherwise the error is posted again.
        if (!checkEncoderFormat())
            return false;

        try {
            // The current camera, preview degree and facing are handed over just before each
            // start, so a clip recorded after a camera switch uses the new camera's rotation.
            videoRecorder.setCamera(camera.getCamera(), camera.getPreviewDegree(), camera.isCameraFront());
            videoRecorder.startRecord(deviceOrient);
            return true;
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454662;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "Record video, default video location is the end of the queue error：" + es.msg);
            postMessage(0, es);
            return false;
        }
    }

    /**
     * 指定位置后开始录制
     *
     * @param position 指定位置
     */
    public boolean startRecordAt(int position) {
        LogUtils.i("Recorder", "startRecordAt：" + position);
        if (!checkReady()) {
            return false;
        }

        if (!checkEncoderFormat())
            return false;

        try {
            videoRecorder.setCamera(camera.getCamera(), camera.getPreviewDegree(), camera.isCameraFront());
            // Same sequence as startRecord(), except the new clip goes in at the given position
            // instead of at the end of the clip list.
            videoRecorder.startRecordAt(deviceOrient, position);
            return true;
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454662;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "Error specifying the location to begin recording video：" + es.msg);
            postMessage(0, es);
            return false;
        }
    }

    /**
     * 停止录制视频
     */
    public boolean stopRecord() {
        LogUtils.i("Recorder", "stopRecord");
        if (!checkReady()) {
            return false;
        }

        try {
            // Also called by onRecording once the total length reaches maxTime.
            videoRecorder.stopRecord(true);
            return true;
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454663;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "There was an error in stopping video recording：" + es.msg);
            postMessage(0, es);
            return false;
        }

    }

    /**
     * 获取录制状态
     *
     * @return 当前录制状态
     */
    public int getRecordState() {
        // Returns -1 when not ready; otherwise returns the clip recorder's state.
        if (!checkReady()) {
            return -1;
        }

        return videoRecorder.getRecordState();
    }

    /**
     * 获取当前所有片段
     *
     * @return 当前所有片段
     */
    public ReadOnlyList<Clip> getClips() {
        if (!checkReady()) {
            // Returns null rather than an empty list when not ready. Callers such as
            // getRecordLength and onClipStateChanged check for null.
            return null;
        }

        return videoRecorder.getClips();
    }

    /**
     * 获取当前录制总时长
     *
     * @return 当前录制总时长
     */
    public long getRecordLength() {
        // Sums every clip's duration. For example, clips of 2000 and 3500 give 5500; the result is
        // 0 when not ready or when there are no clips.
        long length = 0;
        ReadOnlyList<Clip> clip2List = getClips();
        if (clip2List == null) {
            return length;
        }
        for (int i = 0; i < clip2List.size(); i++) {
            Clip clip = clip2List.get(i);
            length += clip.getDuration();
        }
        return length;
    }

    /**
     * 删除最后一个片段
     *
     * @return 是否删除成功
     */
    public boolean deleteClip() {
        LogUtils.i("Recorder", "deleteClip：The line segment");
        if (!checkReady()) {
            return false;
        }

        try {
            videoRecorder.deleteClip();
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454664;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "There was an error deleting the last segment of the team：" + es.msg);
            postMessage(0, es);
            return false;
        }

        // The report entry is removed only after the recorder's deletion succeeds, which keeps the
        // report's section list in step with the real clips.
        reportManager.deleteVideoSectionClip();
        return true;
    }

    /**
     * 删除指定位置片段
     *
     * @param index 片段位置
     * @return 是否删除成功
     */
    public boolean deleteClip(int index) {
        LogUtils.i("Recorder", "deleteClip：" + index);
        if (!checkReady()) {
            return false;
        }

        try {
            videoRecorder.deleteClip(index);
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454664;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "There was an error deleting the specified location fragment：" + es.msg);
            postMessage(0, es);
            return false;
        }

        // Same ordering as deleteClip(): the report entry is removed only after the recorder's
        // deletion succeeds.
        reportManager.deleteVideoSectionClip(index);
        return true;
    }

    /**
     * 移动指定位置片段
     */
    public boolean moveClip(int from, int to) {
        if (!checkReady()) {
            return false;
        }

        try {
            // The report's section list is not reordered here; only the recorder moves the clip.
            videoRecorder.moveClip(from, to);
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454665;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "Moving fragment error：" + es.msg);
            postMessage(0, es);
            return false;
        }

        return true;
    }

    /**
     * 对片段合成
     *
     * @param cb 合成输出路径
     * @return 是否启动合成
     */
    public boolean compose(String cb) {
        if (!checkReady()) {
            return false;
        }

        try {
            LogUtils.i("Recorder", "compose");
            // Starts the composition. Progress and the result arrive through onComposeBegin,
            // onComposing and onComposeFinished as messages 1024, 1025 and 1026.
            videoRecorder.compose(cb);
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454672;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "compose video error：" + es.msg);
            postMessage(0, es);
            return false;
        }

        return true;
    }

    /**
     * 清理默认缓存
     *
     * @return 是否清理成功
     */
    public static boolean clearDefaultCache(Context activity) {
        // Same temp directory that initVideoRecorder() gives the clip recorder. This static method
        // works without any Recorder instance.
        String path = VideoFileUtil.getExternalFilesDir(activity).getAbsolutePath() + "/zenvelor_recorder/temp/";
        File file = new File(path);
        // Returns false only when the directory is missing. Otherwise it returns true whatever
        // deleteDir does.
        if (file.exists() && file.isDirectory()) {
            VideoFileUtil.deleteDir(file);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 销毁录制控制器
     */
    public void release() {
        LogUtils.i("Recorder", "release");
        // A second call returns at once, so release() can be called more than once.
        if (released) {
            return;
        }

        // Disabled first so orientation callbacks stop before the renderer and recorder are set to
        // null below.
        if (orientationListener != null)
            orientationListener.disable();

        // 关闭并释放camera
        if (camera != null) {
            // The camera is closed before it is released so its preview stops before its resources
            // go.
            camera.closeCamera();
            camera.release();
            camera = null;
        }

        // 释放audio
        if (audio != null) {
            // An audio release failure is posted as an error, but the teardown carries on and
            // audio is still set to null.
            try {
                audio.release();
            } catch (Exception e) {
                ErrorStruct es = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    es.code = ((CodeMessageException) e).getCode();
                } else {
                    es.code = 8454673;
                }
                es.msg = e.getMessage();
                LogUtils.e("Recorder", "Audio release error：" + es.msg);
                postMessage(0, es);
            }
            audio = null;
        }
        audioListener = null;
        cameraListener = null;
        surfaceCallback = null;

        // 释放音视频混合器
        if (videoRecorder != null) {
            try {
                // Same handling as audio: a failure is posted, and the recorder reference is
                // cleared anyway.
                videoRecorder.release();
            } catch (Exception e) {
                ErrorStruct es = new ErrorStruct();
                if (e instanceof CodeMessageException) {
                    es.code = ((CodeMessageException) e).getCode();
                } else {
                    es.code = 8454673;
                }
                es.msg = e.getMessage();
                LogUtils.e("Recorder", "VideoRecorder release error：" + es.msg);
                postMessage(0, es);
            }
            videoRecorder = null;
        }
        videoRecorderListener = null;

        // 释放渲染器
        if (cameraRenderer != null) {
            // Released after the recorder so no rendered textures are forwarded to a recorder that
            // is being torn down.
            cameraRenderer.release();
            cameraRenderer = null;
        }

        // Released before the listener is told, then the Activity and surface references are
        // dropped.
        handler.release();
        activity = null;
        surfaceView = null;
        released = true;

        // Called directly on the calling thread, not through the handler like the other callbacks.
        if (listener != null) {
            listener.onReleased();
        }
    }

    /**
     * 检查参数
     *
     * @throws Exception
     */
    private void checkParameters() throws Exception {
        // Both limits are inclusive: 15 and 30 fps pass, while 14 and 31 fail. All failures in
        // this method throw the same error code and differ only in message.
        if (parameters.getFrameRate() < 15 || parameters.getFrameRate() > 30) {
            LogUtils.d("Recorder", "Error:RecorderParameters.frame, is " + parameters.getFrameRate());
            throw new CodeMessageException(8454657, "录制帧率取值范围必须大于等于15,小于等于30");
        }
        // Bitrate must lie between 600000 and 5000000 inclusive. For example, 4000000 passes and
        // 500000 fails.
        if (parameters.getBitRate() < 600 * 1000 || parameters.getBitRate() > 5000 * 1000) {
            LogUtils.d("Recorder", "Error:RecorderParameters.bitrate, is " + parameters.getBitRate());
            throw new CodeMessageException(8454657, "录制码率取值范围必须大于等于600000,小于等于5000000");
        }
        // Only encoder formats 0 and 1 pass. The format later picks the base config in
        // applyConfig().
        if (parameters.getEncoderFormat() != 0 && parameters.getEncoderFormat() != 1) {
            LogUtils.d("Recorder", "Error:RecorderParameters.encoderformat, is " + parameters.getEncoderFormat());
            throw new CodeMessageException(8454657, "编码格式设置错误，请选择支持的编码格式");
        }

        if (!RecorderCodecManager.isRegisted()) {
            LogUtils.d("Recorder", "Error:recordercodecmanager not registered!!!");
            throw new CodeMessageException(8454657, "无法找到编码混合生成器，请确认是否已经注册RecorderCodecManager");
        }

        // Read only after the registration check above, because the codec manager is the source of
        // this value.
        audioType = RecorderCodecManager.getCurrentAudioType();

        // The named generators are looked up only when their features are enabled, so an app
        // without effects need not register a Timeline generator.
        if (parameters.isUseEffect()) {
            if (EntityGeneratorProtocol.getGenerator("Timeline") == null) {
                LogUtils.d("Recorder", "Error:timeline generate failed!!!");
                throw new CodeMessageException(8454657, "无法找到Timeline生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        }
        if (parameters.isUseSoundTouch()) {
            if (EntityGeneratorProtocol.getGenerator("SoundTouch") == null) {
                LogUtils.d("Recorder", "Error:soundtouch generate failed!!!");
                throw new CodeMessageException(8454657, "无法找到SoundTouch生成器，请确认是否已经注册到EntityGeneratorProtocol中");
            }
        }
    }

    /**
     * 配置
     */
    private void applyConfig() {
        // Starts from a new config for the encoder format, then overrides size, frame rate and
        // video bitrate. Audio bitrate, sample rate and codec fields come from the factory.
        config = RecorderConfig.createRecorderConfig(parameters.getEncoderFormat());
        config.targetWidth = parameters.getWidth();
        config.targetHeight = parameters.getHeight();
        config.frameRate = parameters.getFrameRate();
        config.videoBitrate = parameters.getBitRate();
    }

    /**
     * 创建效果控制器
     */
    private void createCameraRenderer() {
        cameraRenderer = new CameraRenderer(camera, surfaceView, new CameraRendererListener(), parameters.getWidth(), parameters.getHeight());
    }

    /**
     * 创建摄像头控制器
     */
    private void createCameraController() {
        cameraListener = new CameraListener();
        // The last argument is true only for input pixel format 21. The same test in
        // onPreviewFrame decides whether camera frames are forwarded to the recorder.
        camera = new CameraController(activity, cameraListener, parameters.getWidth(), parameters.getHeight(), parameters.getInputPixelFormat() == 21);
    }

    /**
     * 初始化音频
     */
    private void initAudio() {
        audioListener = new AudioListener();
        // Audio gets the shared config and the audio type resolved in checkParameters(), and it
        // reports through AudioListener.
        audio = new Audio(activity, config, audioListener, audioType, parameters.getAudioSource(), parameters.isUseAudioEffect());
        try {
            // An initialization failure is posted as an error, but initialize() still continues
            // and the audio object stays assigned.
            audio.initialize();
        } catch (Exception e) {
            ErrorStruct es = new ErrorStruct();
            if (e instanceof CodeMessageException) {
                es.code = ((CodeMessageException) e).getCode();
            } else {
                es.code = 8454674;
            }
            es.msg = e.getMessage();
            LogUtils.e("Recorder", "There was an error initializing Audio：" + es.msg);
            postMessage(0, es);
        }

    }

    /**
     * 初始化音视频合成生成器
     */
    private void initVideoRecorder() {
        videoRecorderListener = new VideoRecorderListener();
        // The same temp directory that clearDefaultCache() deletes, under the app's external files
        // directory.
        String directoryPath = VideoFileUtil.getExternalFilesDir(this.activity.getApplicationContext()).getAbsolutePath() + "/zenvelor_recorder/temp/";
        // The audio sample rate comes from the audio object when one exists, and is 0 otherwise.
        videoRecorder = new VideoRecorder(parameters, directoryPath, config, 0, audio == null ? 0 : audio.getAudioInfo().sampleRate, videoRecorderListener);

    }

    /**
     * 旋转角度监听
     */
    private void initOrientationListener() {

        orientationListener = new OrientationEventListener(this.activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds to the nearest multiple of 90, and the modulo turns 360 back into 0. For
                // example, 314 becomes 359/90*90 = 270, and 350 becomes 360, then 0. The -1
                // reported when the device lies flat becomes 44/90*90 = 0.
                orientation = (orientation + 45) / 90 * 90;
                orientation = orientation % 360;

                // Changes are accepted only when device orientation is encoded, no clip exists
                // yet, and the value actually changed. Once the first clip starts, later rotation
                // no longer affects recording.
                if (parameters.isEncodeDeviceOrient()
                        && videoRecorder.getClips() != null
                        && videoRecorder.getClips().size() < 1
                        && deviceOrient != orientation) {
                    deviceOrient = orientation;
                    cameraRenderer.updateDeviceOrient(orientation);
                }
            }
        };

        // The listener is enabled only when the device can sense orientation; otherwise
        // deviceOrient stays 0.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * 检测编码格式
     */
    private boolean checkEncoderFormat() {
        // Posts the error on every failing call, including the one made from
        // onPreviewSizeConfirmed. The listener therefore hears as soon as the size is known, and
        // again on each refused start.
        if (!encoderSupported) {
            ErrorStruct es = new ErrorStruct();
            es.code = 8454676;
            es.msg = "该分辨率不支持此编码格式，输出宽高：" + parameters.getWidth() + "*" + parameters.getHeight() + "，相机宽高：" + previewWidth + "*" + previewHeight;
            postMessage(0, es);
            LogUtils.e("Recorder", "checkEncoderFormat error：" + es.msg);
        }

        return encoderSupported;
    }

    /**
     * 分辨率兼容检测
     */
    private boolean isSizeSupported(int outputWidth, int outputHeight, int transSupportWidth, int transSupportHeight, int cameraDegree) {

        int oBackup = cameraDegree;
        // The preview size is swapped for 90 and 270 degree cameras so it can be compared with the
        // output size. For example, a 1280x720 preview at 90 degrees is compared as 720x1280.
        if (oBackup == 90 || oBackup == 270) {
            int tmp = transSupportHeight;
            transSupportHeight = transSupportWidth;
            transSupportWidth = tmp;
        }

        // Odd output dimensions are rejected before the codec type is even considered; for
        // example, 721x1280 fails.
        if (outputWidth % 2 != 0 || outputHeight % 2 != 0) {
            return false;
        }

        switch (RecorderCodecManager.getCurrentCodecType()) {
            case FFMPEG:
                return true;
            // Only the SIMPLE codec type needs the output to equal the rotated preview exactly.
            // With the example above, output 720x1280 passes and 540x960 fails.
            case SIMPLE:
                return outputWidth == transSupportWidth && outputHeight == transSupportHeight;
            case SOFT:
                return true;
            case HARD:
                return true;
            default:
                return false;
        }
    }

    /**
     * 录制状态判断
     */
    private boolean checkReady() {
        // Before initialize() each call posts an error. After release() it fails silently, since
        // initialized stays true once set.
        if (!initialized) {
            ErrorStruct es = new ErrorStruct();
            es.code = 8454675;
            es.msg = "Recorder未初始化，请先调用initialize()方法。";
            postMessage(0, es);
            LogUtils.e("Recorder", es.msg);
            return false;
        } else if (released) {
            return false;
        }
        return true;
    }

    /**
     * 发送信息
     */
    private void postMessage(int what, Object obj) {
        // Message.obtain() reuses a pooled message. Message 0 must always carry an ErrorStruct,
        // because both MainHandler and the report step below cast obj to one.
        Message message = Message.obtain();
        message.what = what;
        if (obj != null) {
            message.obj = obj;
        }

        handler.sendMessage(message);

        // Errors are sent to the report manager as well as the listener, but only once
        // initialize() has created that manager.
        if (what == 0) {
            if (reportManager != null) {
                ErrorStruct es = (ErrorStruct) message.obj;
                reportManager.reportError(es.code, es.msg);
            }
        }
    }

    protected static class MainHandler extends MemorySafetyHandler<Recorder> {
        MainHandler(Recorder recorder, Looper looper) {
            super(recorder, looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            try {
                // The base class's reference to the Recorder can come back null, in which case the
                // message is dropped.
                Recorder recorder = mOperatedEntityReference.get();
                if (recorder == null) {
                    return;
                }

                // Each code matches a postMessage call in the listeners below. Codes 256 to 262
                // are camera events, 512 to 514 recording, 768 to 772 clip changes, 1024 to 1026
                // composition, 1280 JSON loading, and 0 errors.
                switch (message.what) {
                    case 1:
                        if (recorder.listener != null) {
                            recorder.listener.onInitialized();
                        }
                        break;
                    case 2:
                        if (recorder.listener != null) {
                            recorder.listener.onReleased();
                        }
                        break;
                    case 0:
                        if (recorder.listener != null) {
                            ErrorStruct es = (ErrorStruct) message.obj;
                            recorder.listener.onError(es.code, es.msg);
                        }
                        break;
                    case 256:
                        if (recorder.listener != null) {
                            Boolean isFront = (Boolean) message.obj;
                            recorder.listener.onCameraOpened(isFront);
                        }
                        break;
                    case 261:
                        if (recorder.listener != null) {
                            Boolean isFront = (Boolean) message.obj;
                            recorder.listener.onCameraPreviewed(isFront);
                        }
                        break;
                    case 262:
                        if (recorder.listener != null) {
                            Boolean isFront = (Boolean) message.obj;
                            recorder.listener.onFocused(isFront);
                        }
                        break;
                    case 257:
                        if (recorder.listener != null) {
                            Boolean isFront = (Boolean) message.obj;
                            recorder.listener.onCameraClosed(isFront);
                        }
                        break;
                    case 258:
                        if (recorder.listener != null) {
                            Boolean isFront = (Boolean) message.obj;
                            recorder.listener.onCameraSwitched(isFront);
                        }
                        break;
                    case 259:
                        if (recorder.listener != null) {
                            recorder.listener.onFlashOpened();
                        }
                        break;
                    case 260:
                        if (recorder.listener != null) {
                            recorder.listener.onFlashClosed();
                        }
                        break;
                    case 512:
                        if (recorder.listener != null) {
                            Integer index = (Integer) message.obj;
                            recorder.listener.onRecordStarted(index);
                        }
                        break;
                    case 513:
                        if (recorder.listener != null) {
                            // Message 513 carries an Object array of the clip index and the
                            // duration, built in onRecording.
                            Object[] args = (Object[]) message.obj;
                            Integer index = (Integer) args[0];
                            Long duration = (Long) args[1];
                            recorder.listener.onRecording(index, duration);
                        }
                        break;
                    case 514:
                        if (recorder.listener != null) {
                            Integer index = (Integer) message.obj;
                            recorder.listener.onRecordStopped(index);
                        }
                        break;
                    case 768:
                        if (recorder.listener != null) {
                            Integer index = (Integer) message.obj;
                            recorder.listener.onClipAdded(index);
                        }
                        break;
                    case 769:
                        if (recorder.listener != null) {
                            // Message 769 carries an Integer array of the source and target
                            // positions, built in onClipMoved.
                            Integer[] args = (Integer[]) message.obj;
                            recorder.listener.onClipMoved(args[0], args[1]);
                        }
                        break;
                    case 770:
                        if (recorder.listener != null) {
                            Integer index = (Integer) message.obj;
                            recorder.listener.onClipDeleted(index);
                        }
                        break;
                    case 771:
                        if (recorder.listener != null) {
                            Integer index = (Integer) message.obj;
                            recorder.listener.onClipStateChanged(index);
                        }
                        break;
                    case 772:
                        if (recorder.listener != null) {
                            Object[] args = (Object[]) message.obj;
                            recorder.listener.onClipDataChanged((Integer) args[0], (String) args[1]);
                        }
                        break;
                    case 1025:
                        if (recorder.listener != null) {
                            Integer percentage = (Integer) message.obj;
                            recorder.listener.onComposing(percentage);
                        }
                        break;
                    case 1024:
                        if (recorder.listener != null) {
                            recorder.listener.onComposeBegin();
                        }
                        break;
                    case 1026:
                        if (recorder.listener != null) {
                            String resultJSON = (String) message.obj;
                            recorder.listener.onComposeFinished(resultJSON);
                        }
                        break;
                    case 1280:
                        if (recorder.listener != null) {
                            JSONObject jsonObject = null;
                            // onJsonLoaded may receive null; obj is cast only when present.
                            if (message.obj != null) {
                                jsonObject = (JSONObject) message.obj;
                            }
                            recorder.listener.onJsonLoaded(jsonObject);
                        }
                        break;
                    default:
                }
            } catch (Exception e) {
                // Catching here keeps an exception thrown by the app's listener from escaping
                // handleMessage on the main thread.
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives captured samples from Audio. Each overload forwards data only when audioType
     * matches its element type, so exactly one path feeds the recorder.
     */
    protected class AudioListener implements IAudioListener {
        @Override
        public void onAudioOutput(short[] data, int length) {
            if (videoRecorder != null && Audio.AUDIO_TYPE_SHORT == audioType) {
                videoRecorder.inputAudio(length, data);
            }
        }

        @Override
        public void onAudioOutput(byte[] data, int length) {
            if (videoRecorder != null && Audio.AUDIO_TYPE_BYTE == audioType) {
                videoRecorder.inputAudio(length, data);
            }
        }

        @Override
        public void onAudioError(int code, String msg) {
            ErrorStruct es = new ErrorStruct();
            es.code = code;
            es.msg = msg;
            postMessage(0, es);
        }
    }

    /**
     * Turns camera controller callbacks into handler messages and feeds preview data into the
     * recorder and renderer.
     */
    private class CameraListener implements ICameraListener {

        @Override
        public void onCameraPreOpen() {
        }

        @Override
        public void onCameraOpened(boolean front) {
            LogUtils.i("Recorder", "Open camera successfully:" + front);
            postMessage(256, front);

        }

        @Override
        public void onCameraPreviewed(boolean front) {
            LogUtils.i("Recorder", "Camera Previewed successfully:" + front);
            postMessage(261, front);
        }

        @Override
        public void onCameraClosed(boolean front) {
            LogUtils.i("Recorder", "Camera off successfully:" + front);
            postMessage(257, front);
        }

        @Override
        public void onCameraSwitched(boolean front) {
            LogUtils.i("Recorder", "Camera Switched successfully:" + front);
            postMessage(258, front);

        }

        @Override
        public void onFlashOpened() {
            LogUtils.i("Recorder", "Camera FlashOpened successfully");
            postMessage(259, null);
        }

        @Override
        public void onFlashClosed() {
            LogUtils.i("Recorder", "Camera FlashClosed successfully");
            postMessage(260, null);
        }

        @Override
        public void onAutoFocus(boolean success) {
            // The autofocus success flag travels as message 262 and becomes the argument of
            // onFocused.
            postMessage(262, success);

        }

        @Override
        public void onGetCameraOptimalSize(int width, int height) {

        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct es = new ErrorStruct();
            es.code = code;
            es.msg = msg;
            postMessage(0, es);
        }

        @Override
        public void onPreviewFrame(byte[] data, int width, int height, int degree, boolean front) {

            // Raw preview bytes reach the recorder only for input pixel format 21. Format 43 feeds
            // rendered textures through CameraRendererListener instead.
            if (videoRecorder != null && parameters.getInputPixelFormat() == 21) {
                videoRecorder.inputVideo(data, width, height, degree, front);
            }

        }

        @Override
        public void onPreviewSizeConfirmed(int width, int height, int degree) {
            // Stored first because isSizeSupported() below and the checkEncoderFormat() error text
            // both read these fields.
            previewWidth = width;
            previewHeight = height;
            if (cameraRenderer != null) {
                cameraRenderer.updateCaptureImageSize(width, height, degree, camera.isCameraFront());
            }

            if (videoRecorder != null) {
                videoRecorder.setPreviewSize(width, height);
            }

            // The only place encoderSupported is set, so a camera reopen triggered by
            // updateRecorderParams or switchCamera recomputes it here.
            encoderSupported = isSizeSupported(parameters.getWidth(), parameters.getHeight(), previewWidth, previewHeight, degree);
            checkEncoderFormat();
        }

        @Override
        public void onTakenPhoto(byte[] bytes, int degree) {
            if (cameraRenderer != null) {
                LogUtils.i("Recorder", " TakenPhoto successfully");
                // Hands the captured bytes back to the renderer to finish the capture that
                // takePhoto started.
                cameraRenderer.setTakePhotoData(bytes, degree);
            }

        }

    }

    protected class CameraRendererListener implements IRendererListener {

        @Override
        public void onRendering(int textureID, TextureBundle textureBundle) {

            // Rendered textures reach the recorder only for input pixel format 43, the counterpart
            // of the raw frame path in CameraListener.
            if (videoRecorder != null && parameters.getInputPixelFormat() == 43) {
                videoRecorder.inputVideo(textureID, textureBundle);
            }

        }

        @Override
        public void onJsonLoaded(JSONObject jsonObject) {
            LogUtils.i("Recorder", " JsonLoaded successfully");
            postMessage(1280, jsonObject);

        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct es = new ErrorStruct();
            es.code = code;
            es.msg = msg;
            postMessage(0, es);
        }
    }

    /**
     * Relays clip recorder events to the listener and records clip and composition details for the
     * report.
     */
    protected class VideoRecorderListener implements RecordEventListener {

        @Override
        public void onRecordStarted(int clipIndex) {
            postMessage(512, clipIndex);
        }

        @Override
        public void onRecordingFrame(BaseFrame baseFrame) {
            // Delivered directly on the recorder's calling thread, not through the handler like
            // the other events.
            if (listener != null) {
                listener.onRecordingFrame(baseFrame);
            }
        }

        @Override
        public void onRecording(int clipIndex, long clipDuration) {

            // The total includes the clip currently recording. For example, with maxTime 15000 and
            // clips of 10000 and 5000, the sum reaches 15000 and recording stops.
            long totalLength = (int) getRecordLength();

            if (totalLength >= maxTime) {
                stopRecord();
            }

            // The progress message is still posted on the callback that triggers the stop.
            Object[] args = new Object[2];
            args[0] = clipIndex;
            args[1] = clipDuration;
            postMessage(513, args);
        }

        @Override
        public void onRecordStopped(int clipIndex) {
            postMessage(514, clipIndex);
        }

        @Override
        public void onClipAdded(int clipsLength) {
            LogUtils.i("Recorder", " onClipAdded successfully:" + clipsLength);
            postMessage(768, clipsLength);

            // Starts the report entry for the new clip with its start time, current speed, facing
            // (1 front, 0 back), and the renderer's action messages as strings.
            VideoSection section = new VideoSection();
            section.composite_start_time = System.currentTimeMillis();
            section.speed = getRecordSpeed();
            section.camera_side = camera.isCameraFront() ? 1 : 0;
            List<String> actionList = new LinkedList<>();
            List<ActionMessage> actions = cameraRenderer.getActionMessage();
            if (actions != null) {

                for (int i = 0; i < actions.size(); i++) {
                    String json = actions.get(i).toString();
                    actionList.add(json);
                }
                section.actions = actionList;
            }
            // Updated later with end time, path and duration by onClipStateChanged when the clip
            // is composed.
            reportManager.addVideoSectionClip(clipsLength, section);
        }

        @Override
        public void onClipMoved(int from, int to) {
            LogUtils.i("Recorder", " onClipMoved successfully:-from:" + from + "-to:" + to);
            Integer[] args = new Integer[2];
            args[0] = from;
            args[1] = to;
            postMessage(769, args);
        }

        @Override
        public void onClipDeleted(int clipsLength) {
            LogUtils.i("Recorder", " onClipDeleted successfully:" + clipsLength);
            postMessage(770, clipsLength);
        }

        @Override
        public void onClipStateChanged(int index) {
            postMessage(771, index);
            // getClips() returns null when not ready, and then there is nothing to report.
            if (getClips() == null) {
                return;
            }
            Clip clip = getClips().get(index);
            if (clip == null) {
                return;
            }
            // Only a composed clip gets its end time, path and duration. The duration is
            // reported in seconds as a float, so 2500 ms becomes 2.5.
            if (index < getClips().size() && clip.getState() == Clip.STATE_COMPOSED) {
                VideoSection section = new VideoSection();
                section.composite_end_time = System.currentTimeMillis();
                section.url = clip.getPath();
                section.duration = (float) clip.getDuration() / 1000;
                reportManager.addVideoSectionClip(index, section);
            }
        }

        @Override
        public void onClipDataChanged(int index, String dataType) {
            Object[] args = new Object[2];
            args[0] = index;
            args[1] = dataType;
            postMessage(772, args);
        }

        @Override
        public void onComposeBegin() {
            LogUtils.i("Recorder", " onComposeBegin ");
            postMessage(1024, null);
        }

        @Override
        public void onComposing(int percentage) {
            postMessage(1025, percentage);
        }

        @Override
        public void onComposJointBegin() {
            // Marks the composition start; onComposeFinished subtracts this to get the elapsed
            // time.
            composeStartTime = System.currentTimeMillis();
        }

        @Override
        public void onComposeFinished(String paramObj) {
            LogUtils.i("Recorder", " onComposeFinished :" + paramObj);
            // The raw result string goes to the listener before parsing, so the listener receives
            // it even if the JSON below fails to parse.
            postMessage(1026, paramObj);
            try {
                JSONObject jsonObject = null;
                jsonObject = new JSONObject(paramObj);
                // On success, out_path and the elapsed time since onComposJointBegin are recorded,
                // then the whole report is sent. A failed result is only logged.
                if (jsonObject.getBoolean("success")) {
                    String path = jsonObject.getString("out_path");
                    reportManager.setVideoComposite(path, System.currentTimeMillis() - composeStartTime);
                    reportManager.report();
                } else {
                    LogUtils.e("Recorder", " onComposeFailed ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.e("Recorder", " onComposeFailed: " + e.getMessage());
            }
        }

        @Override
        public void onError(int code, String msg) {
            ErrorStruct es = new ErrorStruct();
            es.code = code;
            es.msg = msg;
            postMessage(0, es);
        }
    }
}
