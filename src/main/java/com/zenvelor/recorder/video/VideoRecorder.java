/*
 * Records camera video and audio as an ordered list of clips, then joins them into one MP4. Public
 * operations (start, stop, delete, move, compose, release) are serialized by an atomic operation
 * code and gated by the volatile record state, which moves from idle to recording and back, or
 * from idle to composing and back. Starting a clip builds a ClipComposer session with its own
 * BaseRecorder and registers it both in the clip list and in a map keyed by clip id. While
 * recording, the input methods timestamp frames and audio chunks by the current speed and queue
 * them on the current session. Composing runs on a pool thread, polls until every clip is
 * composed, then copies a single clip or joins them all.
 */
package com.zenvelor.recorder.video;

import android.hardware.Camera;
import android.util.Log;

import com.zenvelor.capture.CameraUtil;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ISoundTouch;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.ReadOnlyList;
import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.recorder.IRecorderMuxerApi;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.MediaSaveUtil;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.recorder.Recorder;
import com.zenvelor.recorder.RecorderCodecManager;
import com.zenvelor.recorder.RecorderParameters;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecorder implements ClipRecorder {

    private static final String TAG = "VideoRecorder";

    /**
     * Maps operation codes passed to beginOperation to method names, so the busy error can say
     * which operation holds the lock.
     */
    private static final HashMap<Integer, String> sOperateMap = new HashMap<>();

    static {
        sOperateMap.put(1, "startRecord");
        sOperateMap.put(2, "stopRecord");
        sOperateMap.put(17, "moveClip");
        sOperateMap.put(18, "deleteClip");
        sOperateMap.put(33, "compose");
        sOperateMap.put(49, "release");
    }

    // 0: 空闲, 1: 录制中, 2: 合成中
    private volatile int recordState = Recorder.RECORD_STATE_IDLE;
    /**
     * Code of the operation in progress, or -1 when none is running; set by beginOperation and
     * cleared by endOperation.
     */
    private final AtomicInteger operateCode = new AtomicInteger(-1);

    private Camera camera;
    private int previewDegree;

    /**
     * Only read in finishCurrentClip, where it is handed to the stopping session once and then
     * cleared.
     */
    private byte[] pendingBytes;

    private boolean cameraFront;

    private RecorderParameters recorderParameters;
    private RecorderConfig recorderConfig;

    private int previewWidth;
    private int previewHeight;

    private String clipDirectory;

    private String outputDirectory;

    private int sampleRate;

    private RecordEventListener listener;


    private ISoundTouch soundTouch;
    /**
     * Serializes both inputVideo paths, so the frame counter and the timestamp state in
     * enqueueFrame are updated by one frame at a time.
     */
    private final Object frameLock = new Object();
    /**
     * Wall-clock start of the current clip in milliseconds; lastElapsed and lastTimestamp carry
     * the previous frame's raw and speed-scaled times.
     */
    private long recordStartTime = 0;
    private long lastElapsed;
    private long lastTimestamp;
    private volatile float recordSpeed = (float) 1.0;

    /**
     * Counts frames offered during recording; -1 so the first frame after a start or a speed
     * change is counted as 0 and is kept.
     */
    private volatile int frameCounter = -1;
    private ClipComposer currentSession;
    /**
     * Clip id to session, in insertion order; the compose task sums composeTime over it and treats
     * a size of one as the single-clip case.
     */
    private final LinkedHashMap<String, ClipComposer> sessionsById;
    /**
     * Handed to callers by getClips, while internal code mutates clipList; both come from the same
     * generator in the constructor.
     */
    private final ReadOnlyList<Clip> readOnlyClips;
    private final LinkedList<Clip> clipList;

    private RecordingTask recordingTask;
    private volatile Thread recordThread;

    /**
     * Fed the queue size after each enqueued frame and consulted only by the texture input path.
     */
    private FrameDropStrategy frameThrottle;

    private int deviceRotation;

    private int firstOrientation;

    public VideoRecorder(RecorderParameters recorderParameters,
                         String clipDirectory,
                         RecorderConfig recorderConfig,
                         int deviceRotation,
                         int sampleRate,
                         RecordEventListener listener) {

        this.recorderParameters = recorderParameters;

        this.clipDirectory = clipDirectory;
        // The clip directory is created up front so every clip's output path under it can be
        // written.
        File f = new File(this.clipDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }

        this.recorderConfig = recorderConfig;
        this.deviceRotation = deviceRotation;
        this.sampleRate = sampleRate;
        this.listener = listener;

        ReadOnlyList.ReadOnlyListGenerator<Clip> generator = new ReadOnlyList.ReadOnlyListGenerator();
        readOnlyClips = generator.readOnlyList;
        clipList = generator.realList;
        sessionsById = new LinkedHashMap<>();
        recordingTask = new RecordingTask();
        frameThrottle = new FrameDropStrategy();

        // If the SoundTouch entity cannot be created, the error is reported with its own code, or
        // 8454416 otherwise, and recording goes on without tempo change.
        if(recorderParameters.isUseSoundTouch()){
            try {
                soundTouch = (ISoundTouch)EntityGeneratorProtocol.generateEntity(
                        "SoundTouch", new Object[]{this.sampleRate, this.recorderConfig.audioChannels});
            } catch (Exception e) {
                LogUtils.e(TAG,"soundTouch generate exception:" + e.getMessage());
                if (this.listener != null) {
                    this.listener.onError(e instanceof CodeMessageException ?
                            ((CodeMessageException) e).getCode() : 8454416, e.getMessage());
                }
            }
        }
    }

    @Override
    public void setCamera(android.hardware.Camera mCamera, int previewDegree, boolean front) {
        this.camera = mCamera;
        this.previewDegree = previewDegree;
        this.cameraFront = front;
    }

    @Override
    public void updateParameters(RecorderParameters recorderParameters, RecorderConfig config) {
        this.recorderParameters = recorderParameters;
        this.recorderConfig = config;
    }

    @Override
    public void setPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public boolean setRecordSpeed(float speed) {
        recordSpeed = speed;
        if (soundTouch != null) {
            soundTouch.setTempo(speed);
        }
        frameCounter = -1;
        return false;
    }

    @Override
    public float getRecordSpeed() {
        return recordSpeed;
    }

    @Override
    public int getRecordState() {
        return recordState;
    }

    @Override
    public void startRecord(int orientation) throws Exception {
        // Appends the new clip at the end of the list.
        startRecordAt(orientation,clipList.size());
    }

    @Override
    public void startRecordAt(int orientation,int index) throws Exception {
        // Every exit path after this must call endOperation, or the operation code stays set and
        // every later operation fails as busy.
        beginOperation(1);
        try {

            checkState("视频必须在空闲状态下才可以录制", Recorder.RECORD_STATE_IDLE);

            // With the SimpleRecorder muxer, only one clip may exist.
            if ("SimpleRecorder".equals(RecorderCodecManager.getCurrentMuxerName()) && clipList.size() > 0) {
                throw new CodeMessageException(8454403, "SimpleRecorder只可录制一段视频");
            }

            // Clamps the index into 0..size, for example with 3 clips index 7 becomes 3 and index
            // -2 becomes 0.
            if(index > (clipList.size() != 0 ? (clipList.size()) : 0)){
                index = (clipList.size() != 0 ? (clipList.size()) : 0);
            }
            index = index>=0 ? index : 0;

            // The orientation of the first clip, taken when no session exists, later decides the
            // rotation used when composing.
            if(sessionsById.size() < 1){
                firstOrientation = orientation;
            }
            // Creating the session and inserting it happen under the clip list lock, so getClip
            // and release never see a half-added clip.
            synchronized (clipList) {
                Log.d(TAG, "createClip index="+index+" orient="+orientation+" mFirstOrientation="+firstOrientation);
                createClip(orientation);
                addClip(index);
            }
            if(recordingTask != null){
                // Starts a fresh progress thread that reports the clip duration every 40 ms.
                recordingTask.setRecording(true);
            }
            if(frameThrottle != null){
                frameThrottle.reset();
            }

            // Timestamps restart at zero for each clip, measured from here.
            recordStartTime = System.currentTimeMillis();
            lastElapsed = 0;
            lastTimestamp = 0;
        } catch (Exception e) {
            LogUtils.e(TAG,"startRecordAt exception:" + e.getMessage());
            e.printStackTrace();
            endOperation();
            throw e;
        }
        // The state becomes recording only after the clip started successfully; a failure above
        // leaves it idle.
        recordState = Recorder.RECORD_STATE_RECORDING;

        if (currentSession != null) {
            currentSession.clip.state = Clip.STATE_RECORDING;
            if (listener != null) {
                listener.onClipStateChanged(indexOfClip(currentSession.clip.clipId));
            }
        }

        // The lock is released before the started callback, so the listener may call another
        // operation from inside it.
        endOperation();
        if (listener != null) {
            listener.onRecordStarted(index);
        }
    }

    @Override
    public void stopRecord(boolean islast) throws Exception {
        int index;
        beginOperation(2);
        try {

            // Only a recording clip can be stopped; the state check throws otherwise.
            checkState("视频必须在录制状态下才可以停止录制", Recorder.RECORD_STATE_RECORDING);

            index = finishCurrentClip(islast);

        } catch (Exception e) {
            LogUtils.e(TAG,"stopRecord exception:" + e.getMessage());
            endOperation();

            // A failure while recording still resets to idle; the failure path reports -1 instead of a clip index.
            if (recordState == Recorder.RECORD_STATE_RECORDING) {
                recordState = Recorder.RECORD_STATE_IDLE;
            }

            if (listener != null) {
                listener.onRecordStopped(-1);
            }

            throw e;
        }
        // A successful stop returns to idle, which makes the input methods ignore further frames
        // even though currentSession still points at the stopped clip.
        recordState = Recorder.RECORD_STATE_IDLE;

        endOperation();

        if (listener != null) {
            listener.onRecordStopped(index);
        }
    }

    @Override
    public void release() throws Exception {
        beginOperation(49);
        try {

            // Closes SoundTouch, releases every session, stops the progress loop and waits for its
            // thread to end before the state goes back to idle.
            releaseResources();
        } catch (Exception e) {
            LogUtils.e(TAG,"release exception:" + e.getMessage());
            endOperation();
            throw e;
        }
        recordState = Recorder.RECORD_STATE_IDLE;

        endOperation();
    }

    @Override
    public void inputVideo(byte[] data, int width, int height, int rotation, boolean flip) {
        // Reads the field once, so the checks and the enqueue below use the same session even if
        // another thread replaces it.
        ClipComposer currentSession = this.currentSession;
        if (recordState != Recorder.RECORD_STATE_RECORDING || currentSession == null) {
            return;
        }

        synchronized (frameLock) {
            frameCounter++;

            // Above 1x, only frames whose counter is a multiple of the speed are kept; at 2x
            // frames 0, 2, 4 pass, and at 1.5x frames 0, 3, 6 pass because 1 % 1.5 and 2 % 1.5 are
            // non-zero.
            if (recordSpeed > 1 && frameCounter % recordSpeed != 0) {
                Log.d(TAG, "inputVideo bytearray current speed=" + recordSpeed + " --drop!!! video frame");
                return;
            }

            BaseFrame frame;
            try {
                frame = RecorderCodecManager.getFrame();
                try {
                    // A copy failure is only logged; the frame is still queued below.
                    frame.copyYUVData(data, width, height, 26, rotation, flip);
                } catch (Exception e){
                    LogUtils.e(TAG,"frame copyYUVData exception:" + e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                LogUtils.e(TAG,"generate frame exception:" + e.getMessage());
                if (listener != null) {
                    listener.onError(e instanceof CodeMessageException ?
                            ((CodeMessageException) e).getCode() : 8454417,
                            "找不到Frame：" + e.getMessage());
                }
                return;
            }

            enqueueFrame(currentSession, frame, width, height, rotation);
        }

    }

    @Override
    public void inputVideo(int glFbo, TextureBundle bundle) {
        ClipComposer currentSession = this.currentSession;
        if (recordState != Recorder.RECORD_STATE_RECORDING || currentSession == null) {
            return;
        }

        synchronized (frameLock) {
            frameCounter++;

            if (recordSpeed > 1 && frameCounter % recordSpeed != 0) {
                Log.d(TAG, "inputVideo fbo currentSpeed=" + recordSpeed + " --drop!!! video frame");
                return;
            }

            // Unlike the byte-array path, texture frames can also be dropped by the throttle,
            // which decides from the queue sizes reported in enqueueFrame.
            if (frameThrottle != null && frameThrottle.shouldDrop()) {
                return;
            }

            BaseFrame frame;
            try {
                frame = RecorderCodecManager.getFrame();
                try {
                    // A gather failure is only logged; the frame is still queued.
                    frame.gatherFromGL(glFbo, bundle.textureId, bundle.width, bundle.height);
                } catch (Exception e) {
                    LogUtils.e(TAG,"frame gatherFromGl exception:" + e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                LogUtils.e(TAG,"generate frame exception:" + e.getMessage());
                if (listener != null) {
                    listener.onError(e instanceof CodeMessageException ?
                            ((CodeMessageException) e).getCode() : 8454417,
                            "找不到Frame：" + e.getMessage());
                }
                return;
            }

            enqueueFrame(currentSession, frame, bundle.width, bundle.height, bundle.orientation);
        }

    }

    /**
     * 构建 QueuedFrame 并按录制速度换算时间戳，入队。
     */
    private void enqueueFrame(ClipComposer currentSession, BaseFrame frame,
                              int width, int height, int orientation) {
        if (currentSession == null) {
            return;
        }
        // Time since the clip started, in milliseconds.
        long elapsed = System.currentTimeMillis() - recordStartTime;
        QueuedFrame qf = new QueuedFrame();
        qf.frame = frame;
        // Each frame adds the wall time since the previous frame divided by the speed; at 2x, a
        // gap of 40 ms between frames advances the timestamp by 20 ms, so the clip plays back
        // faster.
        long timestamp = (long) (lastTimestamp + (elapsed - lastElapsed) / recordSpeed);
        long duration = timestamp;
        qf.timestamp = timestamp;
        // The sequence field carries the frame orientation.
        qf.sequence = orientation;
        qf.width = width;
        qf.height = height;
        lastElapsed = elapsed;
        lastTimestamp = timestamp;
        qf.tag = currentSession.tag;
        if (currentSession.clip != null) {
            // The clip's duration is the latest scaled timestamp, which the progress thread and
            // compose progress read.
            currentSession.clip.duration = duration;
        }
        if (currentSession.frameQueue != null) {
            currentSession.frameQueue.add(qf);
        }
        if (frameThrottle != null) {
            frameThrottle.recordQueueSize(currentSession.frameQueue.size());
        }
        if (listener != null) {
            listener.onRecordingFrame(frame);
        }
    }

    @Override
    public void inputAudio(int length, short[] src) {
        ClipComposer currentSession = this.currentSession;
        // Empty or negative lengths are ignored before any state check.
        if (length <= 0) {
            return;
        }
        try {
            if (recordState != Recorder.RECORD_STATE_RECORDING || currentSession == null) {
                return;
            }
            short[] samples = src;
            //变速时需要将short数组变换一下
            if (soundTouch != null) {
                // In this short-array path, SoundTouch processes every chunk when present, even at
                // 1x, and the processed array length becomes the sample count.
                samples = soundTouch.processChunk(samples, samples.length);
            }
            AudioSample sample = new AudioSample();
            sample.label = currentSession.tag;
            sample.shortSamples = samples;
            sample.sampleCount = samples.length;
            currentSession.audioQueue.add(sample);
        } catch (Exception e) {
            LogUtils.e(TAG,"inputAudio short exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void inputAudio(int length, byte[] src) {
        ClipComposer currentSession = this.currentSession;
        if (length <= 0) {
            return;
        }
        try {
            if (recordState != Recorder.RECORD_STATE_RECORDING || currentSession == null) {
                return;
            }
            AudioSample sample = new AudioSample();
            sample.label = currentSession.tag;
            byte[] samples;
            //变速时需要将byte数组变换一下
            if (soundTouch != null && recordSpeed != 1.0F) {
                // Reads the bytes as little-endian 16-bit samples, so 4096 bytes become 2048
                // shorts; any odd trailing byte is not part of the short view.
                ByteBuffer byteBuffer = ByteBuffer.wrap(src);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
                int shortArrayLen = shortBuffer.remaining();
                short[] dest = new short[shortArrayLen];
                shortBuffer.get(dest);
                if (soundTouch != null) {
                    dest = soundTouch.processChunk(dest, shortArrayLen);
                }
                // Writes the processed samples back as little-endian bytes, two per sample; the
                // sample count here is a byte count.
                samples = new byte[dest.length * 2];
                ShortBuffer shortBufferForWrite = ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer();
                shortBufferForWrite.put(dest);
                sample.byteSamples = samples;
                sample.sampleCount = samples.length;
            } else {
                samples = src;
                sample.byteSamples = samples;
                sample.sampleCount = samples.length;
            }

            currentSession.audioQueue.add(sample);
        } catch (Exception e) {
            LogUtils.e(TAG,"inputAudio byte exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public ReadOnlyList<Clip> getClips() {
        return readOnlyClips;
    }

    @Override
    public Clip getClip(int index) {
        // Returns null for an out-of-range index instead of throwing.
        Clip clip = null;
        try {
            synchronized (clipList) {
                if (index >= 0 && index < readOnlyClips.size()) {
                    clip = readOnlyClips.get(index);
                } else {
                    LogUtils.e(TAG,"index 非法");
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"获取clip异常: " + e.toString());
        }
        return clip;
    }

    @Override
    public void deleteClip() throws Exception {
        // Removes the last clip; nothing happens when the list is empty.
        if (clipList.size() > 0) {
            deleteClip(clipList.size() - 1);
        }
    }

    @Override
    public void deleteClip(int index) throws Exception {
        beginOperation(18);
        try {

            checkState("视频必须在空闲状态下才可以进行删除", Recorder.RECORD_STATE_IDLE);

            // The index must point at an existing clip, or error 8454404 is raised.
            if (index < 0 || index >= clipList.size()) {
                throw new CodeMessageException(8454404, "删除失败，index非法");
            }
            synchronized (clipList) {
                // Removes the clip from the list and the map, releases its session, then notifies
                // the listener.
                removeClip(index);
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"delete Clip exception index:" + index + e.getMessage());
            endOperation();
            throw e;
        }

        endOperation();
    }

    @Override
    public void moveClip(int src, int dst) throws Exception {

        beginOperation(17);
        try {

            checkState("视频必须在空闲状态下才可以移动", Recorder.RECORD_STATE_IDLE);

            // Both indexes must name existing clips.
            if (src < 0 || src >= clipList.size() || dst < 0 || dst >= clipList.size()) {
                throw new CodeMessageException(8454404, "移动失败，index非法");
            }
            // The clip is removed, then inserted at dst in the shortened list; moving 0 to 2 in
            // [A, B, C] gives [B, C, A].
            Clip item = clipList.remove(src);
            clipList.add(dst, item);
            if (listener != null) {
                listener.onClipMoved(src, dst);
            }
        } catch (Exception e) {
            LogUtils.e(TAG,"moveClip exception from:" + src + " to:" + dst + e.getMessage());
            endOperation();
            throw e;
        }

        endOperation();
    }

    @Override
    public void compose(String targetDir) throws Exception {
        beginOperation(33);
        try {

            checkState("视频必须在空闲状态下才可以进行合成", Recorder.RECORD_STATE_IDLE);

            outputDirectory = targetDir;

            File f = new File(this.outputDirectory);
            // The target must already exist and be a directory; the compose task does not create
            // it at this point.
            if (!f.exists() || !f.isDirectory()) {
                throw new CodeMessageException(8454418, "文件路径不存在：" + outputDirectory);
            }

            // The composing state blocks every idle-only operation until the compose task's
            // finally block sets idle again.
            recordState = Recorder.RECORDER_STATE_COMPOSING;

            if (listener != null) {
                listener.onComposeBegin();
            }

            // Composing runs on a pool thread; the operation lock is released right after it is
            // queued.
            ThreadPoolHelper.getThreadPool().execute(new ComposeTask());

        } catch (Exception e) {
            LogUtils.e(TAG,"compose exception " + e.getMessage());
            endOperation();
            throw e;
        }
        endOperation();
    }


    private BaseRecorder createRecorder(String filePath,
                                        int width, int height, int channelCount,
                                 int frameRate, int bitrate, int videoQuality,
                                 int videoCodec, int audioCodec, int sampleRate, int videoOrientation, int deviceOrientation) throws Exception {
        int codecWidth = width, codecHeight = height;

        // Only the SIMPLE codec type fits the encoder size to a size the camera supports; other
        // codecs use the target size as given.
        if (RecorderCodecManager.CodecType.SIMPLE == RecorderCodecManager.getCurrentCodecType()) {
            Camera.Size size;
            // Falls back to preview sizes when the camera reports no separate video sizes.
            List<Camera.Size> supportedVideoSizes = camera.getParameters().getSupportedVideoSizes();
            if (supportedVideoSizes == null) {
                supportedVideoSizes = camera.getParameters().getSupportedPreviewSizes();
            }
            size = findOptimalSize(supportedVideoSizes, width, height, previewDegree);
            if (size == null) {
                throw new CodeMessageException(8454400, "recorder实例化失败，无法找到合适的相机尺寸");
            }
            Log.d(TAG, "createRecorder imageWidth=" + width + " imageHeight=" + height + " size.width=" + size.width + " size.height=" + size.height);
            // The size is looked up in sensor orientation and then turned back; with a 720x1280
            // target at 90 degrees, a 1280x720 camera size gives a 720x1280 encoder.
            if (previewDegree == 90 || previewDegree == 270) {
                codecWidth = size.height;
                codecHeight = size.width;
            } else {
                codecWidth = size.width;
                codecHeight = size.height;
            }
        }

        Log.d(TAG, "createRecorder " + codecWidth + " " + codecHeight);

        BaseRecorder recorder = (BaseRecorder)RecorderCodecManager.getRecorder(new BaseRecorder.InfoEvents() {
            @Override
            public void onState(int extra) {
                // When the recorder reports its maximum length, recording is stopped as the last
                // clip; failures there are only logged.
                if (BaseRecorder.INFO_STATE_MAX_RECORD == extra) {
                    try {
                        stopRecord(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new BaseRecorder.ErrorEvents() {
            @Override
            public void onError(int errorType, String errorDesc) {
                // Recorder errors go straight to the listener.
                if(listener != null){
                    listener.onError(errorType,errorDesc);
                }
            }
        }, filePath,
                codecWidth, codecHeight, channelCount,
                frameRate, bitrate, videoQuality,
                videoCodec, audioCodec, sampleRate, videoOrientation, deviceOrientation,recorderParameters.getInputPixelFormat());

        if (recorder == null) {
            LogUtils.e(TAG, "recorder 实例化失败");
            throw new CodeMessageException(8454400, "recorder实例化失败");
        } else {
            // Each recorder also receives the current camera and preview size through its muxer
            // interface.
            IRecorderMuxerApi recorderMuxerApi = (IRecorderMuxerApi) recorder;
            recorderMuxerApi.setCamera(camera,previewDegree,cameraFront);
            recorderMuxerApi.setPreviewSize(previewWidth,previewHeight);
        }
        return recorder;
    }


    private void createClip(int orientation) throws Exception{

        ClipComposer session = new ClipComposer(new ClipEventListener());

        // The clip id, made from the current time, doubles as the session tag and the output file
        // name.
        String clipId = VideoFileUtil.createName(System.currentTimeMillis());

        Clip clip = new Clip();
        clip.clipId = clipId;
        clip.state = Clip.STATE_IDLE;
        clip.width = recorderConfig.targetWidth;
        clip.height = recorderConfig.targetHeight;

        session.lastPath = clipDirectory;
        session.outputPath = clipDirectory + "/" + clipId + ".mp4";
        // Stores the wall-clock creation time in milliseconds.
        session.totalDuration = System.currentTimeMillis();
        session.tag = clipId;
        session.clip = clip;

        session.recorder = createRecorder(session.outputPath,
                recorderConfig.targetWidth, recorderConfig.targetHeight, recorderConfig.audioChannels,
                recorderConfig.frameRate, recorderConfig.videoBitrate, recorderConfig.videoQuality,
                recorderConfig.videoCodec, recorderConfig.audioCodec, recorderConfig.sampleAudioRateInHz, orientation, deviceRotation);

        // Creating the recorder fails the start before any thread or list entry exists.
        if (session.recorder == null) {
            throw new CodeMessageException(8454400, "recorder实例化失败！");
        }
        this.currentSession = session;
    }

    private void addClip(int index) throws Exception{
        if(this.currentSession == null){
            throw new CodeMessageException(8454405, "找不到当前正在录制的片段");
        }
        try {
            // Initialize, start the recorder, then start the session; any failure releases the
            // session and clears currentSession, so no half-started clip stays active.
            this.currentSession.recorder.initialize();
            this.currentSession.recorder.startRecording();
            this.currentSession.start();
        } catch (Exception e) {
            this.currentSession.release();
            this.currentSession = null;
            throw e;
        }

        // The clip is registered only after a successful start, so the map and the list hold the
        // same clips.
        sessionsById.put(currentSession.tag, currentSession);
        clipList.add(index, currentSession.clip);
        if (listener != null) {
            listener.onClipAdded(index);
        }
    }

    private int finishCurrentClip(boolean islast) throws Exception{
        if(this.currentSession == null){
            throw new CodeMessageException(8454405, "找不到当前正在录制的片段");
        }

        // Hands any pending bytes to the session once, as a copy, only if it has none yet.
        if (pendingBytes != null && currentSession.scratchB == null) {
            currentSession.scratchB = pendingBytes.clone();
            pendingBytes = null;
        }

        // Ends the progress thread's loop before the session is stopped.
        recordingTask.setRecording(false);

        // The stop is passed the flag that marks the last clip; the clip then stays composing
        // until the session reports it finished.
        currentSession.stop(islast);
        currentSession.clip.state = Clip.STATE_COMPOSING;

        int index = indexOfClip(currentSession.tag);

        if (listener != null) {
            listener.onClipStateChanged(index);
        }
        return index;
    }

    private void removeClip(int index){
        // The session is found through the clip's id before the clip is removed from the list.
        ClipComposer session = sessionsById.remove(clipList.get(index).clipId);
        clipList.remove(index);
        session.release();
        if(listener != null){
            listener.onClipDeleted(index);
        }
    }

    private void releaseResources() throws Exception{
        if (soundTouch != null) {
            soundTouch.close();
            soundTouch = null;
        }

        synchronized (clipList) {
            // Sessions are released in clip order, looked up by each clip's id.
            for (int i = 0; i < clipList.size(); i++) {
                Clip clip = clipList.get(i);
                ClipComposer session = sessionsById.get(clip.clipId);
                session.release();
            }
            sessionsById.clear();
        }

        if(recordingTask != null){
            recordingTask.setRecording(false);
        }
        if(recordThread != null){
            // The interrupt wakes the loop from its sleep; since recording was cleared just above,
            // the loop then ends and join returns.
            recordThread.interrupt();
            recordThread.join();
            recordThread = null;
        }
    }

    private class ClipEventListener implements ClipComposer.ClipFinishListener{

        @Override
        public void onClipFinished(Clip clip) {
            int index = indexOfClip(clip.clipId);
            if (listener != null) {
                listener.onClipDataChanged(index, "duration");
                listener.onClipDataChanged(index, "path");
                listener.onClipStateChanged(index);
            }
        }

    }


    /**
     * True when every clip is composed, and also for an empty list.
     */
    private boolean allClipsFinished(){
        for(Clip clip : clipList){
            if(clip.state != Clip.STATE_COMPOSED){
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the speed-scaled durations of all clips in milliseconds; compose progress is measured
     * against it.
     */
    private long totalDuration(){
        long result = 0;
        for(Clip clip : clipList){
            result += clip.duration;
        }
        return result;
    }

    private class RecordingTask implements Runnable {

        private volatile boolean recording;

        /**
         * Each call with true starts a new thread and makes it the current record thread; an older
         * thread leaves its loop because it no longer matches recordThread.
         */
        void setRecording(boolean recording) {
            this.recording = recording;
            if(recording){
                recordThread = new Thread(recordingTask,"video_record");
                recordThread.start();
            }
        }

        @Override
        public void run() {
            // The loop runs until recording is cleared or another thread takes over, reporting
            // about 25 times per second.
            while (recording && recordThread == Thread.currentThread()) {
                if (listener != null) {
                    if(currentSession != null){
                        int index = indexOfClip(currentSession.clip.clipId);
                        listener.onClipDataChanged(index, "duration");
                        listener.onRecording(index, currentSession.clip.duration);
                    }
                }
                try {
                    // An interrupt here is only printed; the loop condition decides whether to go
                    // on.
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear search by clip id; it returns 0 when no clip matches, so callbacks then report the
     * first index.
     */
    private int indexOfClip(String clipId){
        for(int i=0; i < clipList.size(); i++){
            if(clipList.get(i).clipId.equals(clipId)){
                return i;
            }
        }
        return 0;
    }

    private class ComposeTask implements Runnable{

        @Override
        public void run() {
            int lastProgress = 0;
            boolean success = false;
            String destPath = null;
            try {

                File exportDir = new File(outputDirectory);
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }

                // Waits until every clip's session has finished, checking every 50 ms.
                while (!allClipsFinished()) {

                    long encodedTime = 0;
                    long totalDuration = totalDuration();
                    for (Map.Entry<String, ClipComposer> entry : sessionsById.entrySet()) {
                        encodedTime += entry.getValue().composeTime;
                    }
                    if (listener != null) {
                        // Progress is capped at 99 until the join ends; 3000 ms encoded of 6000 ms
                        // total gives 49, and a zero total gives 0.
                        int progress = totalDuration > 0 ? (int) (encodedTime * 99 / totalDuration) : 0;
                        listener.onComposing(progress);
                        lastProgress = progress;
                    }

                    Thread.sleep(50);
                }

                // If no progress above 0 was reported, 99 is sent before the join starts.
                if (lastProgress == 0) {
                    if(listener != null){
                        listener.onComposing(99);
                    }
                }
                if (listener != null) {
                    listener.onComposJointBegin();
                }

                destPath = exportDir.getAbsolutePath() + "/"
                        + VideoFileUtil.createName(System.currentTimeMillis()) + ".mp4";

                // A single clip is copied as is when no rotation is needed, that is when the first
                // orientation is 0 or device orientation is not encoded.
                if(sessionsById.size() == 1
                        && (firstOrientation == 0 || !recorderParameters.isEncodeDeviceOrient())){
                    File srcFile = new File(clipList.getFirst().path);
                    if (!srcFile.exists()) {
                        // The copy needs the recorded file, and error 8454406 is raised if it is
                        // missing.
                        throw new CodeMessageException(8454406,
                                "找不到录制的文件。");
                    }
                    File destFile = new File(destPath);
                    MediaSaveUtil.copyVideoFile(srcFile, destFile);

                } else {
                    // Clips are joined in list order, so moveClip changes the order of the output.
                    String[] files = new String[clipList.size()];
                    for(int i=0; i<clipList.size(); i++){
                        files[i] = clipList.get(i).path;
                    }

                    // The rotation applied is the first clip's orientation only when device
                    // orientation is encoded, else 0.
                    RecorderCodecManager.getComposer(files,destPath,(recorderParameters.isEncodeDeviceOrient() ? firstOrientation : 0))
                            .compose();
                }

                success = true;

            } catch (Exception e){
                // The error code is taken from a CodeMessageException, or 8454408 for any other
                // failure.
                if(listener != null){
                    int eCode = e instanceof CodeMessageException ?
                            ((CodeMessageException) e).getCode() : 8454408;
                    LogUtils.e(TAG,"Video composition error:" + e.getMessage());
                    listener.onError(eCode, e.getMessage());
                }
            } finally {
                // On success and on failure alike, progress ends at 100 and the listener gets JSON
                // with a success flag, plus out_path on success.
                if(listener != null){
                    listener.onComposing(100);

                    JSONObject info = new JSONObject();
                    try {
                        info.put("success", success);
                        if (success) {
                            info.put("out_path", destPath);
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG,"The video output has been synthesized incorrectly:" + e.getMessage());

                        if(listener != null){
                            listener.onError(8454409, "视频输出结果合成出错");
                        }
                    }

                    listener.onComposeFinished(info.toString());
                }

                // Idle is restored even when there is no listener, which unblocks the other
                // operations.
                recordState = Recorder.RECORD_STATE_IDLE;
            }
        }
    }

    private Camera.Size findOptimalSize(List<Camera.Size> supportedVideos, int imageWidth, int imageHeight, int previewDegree) {
        // An empty list or a non-positive size yields null, which createRecorder turns into error
        // 8454400.
        if (supportedVideos.isEmpty() || imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        // The target is swapped for rotated previews so it is compared with sizes in camera
        // orientation.
        if (previewDegree == 90 || previewDegree == 270) {
            int temp = imageWidth;
            imageWidth = imageHeight;
            imageHeight = temp;
        }
        return CameraUtil.getOptimalSize(supportedVideos, imageWidth, imageHeight);
    }


    /**
     * Passes when the current state equals any of the given states; otherwise error 8454402
     * carries the message and the current state.
     */
    private void checkState(String msg, int... requestStates) throws Exception {
        int contains = 0;
        for (int state : requestStates) {
            if (state == recordState) {
                contains++;
            }
        }
        if (contains <= 0) {
            throw new CodeMessageException(8454402, msg + "\n状态值不符合条件，当前状态值：" + recordState);
        }
    }

    private void beginOperation(int code) throws Exception {
        // Only one operation can hold the code at a time; a second caller fails at once rather
        // than waiting.
        boolean success = operateCode.compareAndSet(-1, code);
        if (!success) {
            int ocN = operateCode.get();
            // A negative code here means the lock was freed between the failed swap and this read;
            // the generic busy message is used.
            if (ocN < 0) {
                throw new CodeMessageException(8454401, "Timeline正忙，请稍后重试");
            } else {
                String name = sOperateMap.get(ocN);
                throw new CodeMessageException(8454401, "Timeline正在执行：" + name + "方法，请稍后重试");
            }
        }
    }

    private void endOperation() {
        // Frees the lock unconditionally, so callers must pair it with their own beginOperation.
        operateCode.set(-1);
    }
}
