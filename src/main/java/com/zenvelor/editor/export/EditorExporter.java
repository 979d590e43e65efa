/*
 * Exports an edited video or re-encodes a plain video file into a new timestamp-named .mp4 in the
 * configured save directory, and reports progress, errors and the result to a listener on the main
 * looper. When startExport gets a timeline JSON it runs ProcessRunnable, which renders each
 * timeline frame on a FilterRenderThread and mixes the queued audio into a recorder. With no JSON
 * it runs CompressRunnable, which grabs the source file frame by frame and writes video and audio
 * through a recorder. Both runnables share the exporter's flags, output size, totalDuration and
 * report manager. Every state change goes through sendMessage, so the ExportHandler invokes each
 * listener callback on the main thread.
 */
package com.zenvelor.editor.export;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.codec.YUVToRGBTexture;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.other.ThreadPoolHelper;
import com.zenvelor.core.preview.Preview;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.recorder.BaseRecorder;
import com.zenvelor.core.struct.ErrorStruct;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.ImageInfo;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.struct.VideoInfo;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.VideoFileUtil;
import com.zenvelor.editor.EditorCodecManager;
import com.zenvelor.editor.ExportConfig;
import com.zenvelor.report.EditorReportManager;
import com.zenvelor.report.IEditorReportManager;
import com.zenvelor.report.ReportUtils;
import com.zenvelor.report.TrscodeReportManager;
import com.zenvelor.report.bean.ImageRaw;
import com.zenvelor.report.bean.VideoPreset;
import com.zenvelor.report.bean.VideoRaw;
import com.zenvelor.report.bean.VideoRawEditor;
import com.zenvelor.timeline.EmptyAudioFrame;
import com.zenvelor.timeline.FrameReleaser;
import com.zenvelor.timeline.Timeline;

import java.io.File;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Only one export can run at a time, guarded by isProcessing and isExporting. A cancel request is
 * only a flag that the worker loops poll between frames.
 */
public class EditorExporter {

    private static final String TAG = "EditorExporter";

    /**
     * Error codes carried in ErrorStruct.code. ET_PROCESSING is used for failures during the frame
     * loops, ET_PREPARE for setup failures, and ET_HANDLE for startExport rejections.
     */
    private final int ET_PROCESSING = 8520193;
    private final int ET_PREPARE = 8520194;
    private final int ET_HANDLE = 8520195;
    /**
     * Recorder-setup code. Because handleError keeps a CodeMessageException's own code, this value
     * reaches the listener even when the caller passes ET_PREPARE.
     */
    private final int ET_INIT_RECORDER = 8520196;

    /**
     * 导出状态回调
     */
    public interface ExportListener {
        /**
         * 开始合成
         */
        void onExportStart();

        /**
         * 合成进度中
         *
         * @param progress 进度百分比
         */
        void onExporting(int progress);

        /**
         * 合成错误信息
         */
        void onExportError(int code, String msg);

        /**
         * 合成完成
         *
         * @param result 合成结果
         */
        void onExportEnd(JSONObject result);

        /**
         * 合成取消
         */
        void onExportCancel();
    }

    /**
     * Message.what values that ExportHandler maps one-to-one onto the ExportListener callbacks.
     */
    private static final int MSG_START = 0;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_END = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_CANCEL = 4;

    private final FrameReleaser frameReleaser = FrameReleaser.getInstance();
    private ExportListener listener;
    /**
     * Both handlers are bound to the main looper, so listener callbacks and the task hand-off run
     * on the UI thread whatever thread sends the message.
     */
    private final ExportHandler handler = new ExportHandler(this, Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by CompressRunnable.initGrabber and cleared in its releaseResources; ProcessRunnable
     * takes its frames from the timeline and does not use it.
     */
    private IGrabber grabber = null;
    /**
     * Fields written by one thread and polled by another (caller, render thread, pool thread) are
     * volatile so each loop sees changes such as cancel() without locking.
     */
    private volatile boolean isJsonMode = false;
    private volatile boolean isProcessing = false;
    private volatile boolean hasError = false;
    private volatile boolean isExporting = false;
    private volatile boolean isFinishedEarly = false;
    private volatile boolean isCancelled = false;
    private String inputPath;
    private JSONObject timelineJson;
    private JSONObject textJson;
    private String outputPath;
    /**
     * Wall-clock milliseconds. startTime is set in notifyStart and endTime only on success, so the
     * reported cost covers scheduling and the whole export.
     */
    private long startTime, endTime;//合成开始/结束时间，用于计算合成消耗时间
    /**
     * Divisor for progress percentages. It holds the source duration from the file metadata in
     * compress mode, and the timeline length in JSON mode.
     */
    private long totalDuration;
    private Timeline timeline;

    /**
     * Written by each runnable's computeOutputSize and read by createRecorder, so the size must be
     * computed before the recorder is created.
     */
    private int outputWidth;
    private int outputHeight;

    /**
     * Audio queue for JSON mode: renderFrame submits each render result to it and mixAudio drains
     * packs from it.
     */
    private ExportAudioSequencer frameQueue;
    private ExportConfig exportConfig;
    private IEditorReportManager reportManager;

    public EditorExporter() {
    }

    /**
     * 开始合成
     *
     * @param videoPath    待合成的视频路径
     * @param timelineJson 特效json
     * @param config       导出配置
     * @return 是否成功开始合成
     */
    synchronized public boolean startExport(String videoPath, JSONObject timelineJson, ExportConfig config) {
        // The busy check comes before anything else, so a rejected call leaves the running
        // export's report manager and paths untouched and only posts an ET_HANDLE error.
        try {
            //合成中，不能重复合成 (answered before the running export's report manager is replaced)
            if (isProcessing || isExporting) {
                LogUtils.e(TAG, " export is running, cannot reExport");
                ErrorStruct busy = new ErrorStruct();
                busy.code = ET_HANDLE;
                busy.msg = "目前正在进行导出，请稍后再试";
                sendMessage(MSG_ERROR, busy);
                return false;
            }
            // A timeline JSON selects the editor report manager, and a null one selects the
            // transcode report manager. This same null test later picks the runnable.
            if(timelineJson != null){
                reportManager = new EditorReportManager();
            }else{
                reportManager = new TrscodeReportManager();
            }
            // The report manager is created before validation, so the config and path errors below
            // can still be sent through reportError.
            reportManager.init("3.2.0.9");
            //特效或是视频文件
            if (config == null) {
                LogUtils.e(TAG, " exportConfig is null");
                throw new Exception("输入的特效或配置为空");
            }

            //输出文件路径存在
            File checkPath = new File(config.getVideoSavePath());
            // The save path must be an existing directory; createRecorder later builds the output
            // file name inside it.
            if (!checkPath.exists() || !checkPath.isDirectory()) {
                LogUtils.e(TAG, "file is not exist/directory");
                throw new Exception("文件路径不存在：" + config.getVideoSavePath());
            }

            //开始合成
            inputPath = videoPath;
            // These fields are read by the runnables on other threads after this method returns.
            this.timelineJson = timelineJson;
            exportConfig = config;
            isJsonMode = this.timelineJson != null;

            //如果是compress，要检查合成文件
            if(!isJsonMode){
                // Only compress mode reads inputPath as a file. In JSON mode the sources come from
                // the timeline JSON, so no file check is made.
                File input = new File(inputPath);
                if(!input.exists()){
                    LogUtils.e(TAG, " export file not exist");
                    throw new Exception("输入视频不存在：" + inputPath);
                }
            }
            // Sets isExporting before the task is scheduled, so a second startExport arriving now
            // is rejected as busy.
            notifyStart();
            final Runnable task =
                    isJsonMode ? new ProcessRunnable() : new CompressRunnable();
            //在主线程投递，交由线程池执行合成任务
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The task runs on a pool thread once the main looper processes this post;
                    // returning true only means it was scheduled, not that it finished.
                    ThreadPoolHelper.getThreadPool().execute(task);
                }
            });
            // Any exception above is turned into an ET_HANDLE error (or the exception's own code)
            // and a false return; no task is scheduled in that case.
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, " export is exception:" + e.getMessage());
            handleError(ET_HANDLE, e);
            return false;
        }
    }

    /**
     * 取消合成任务
     * Cancel the synthesis task
     */
    public void cancel() {
        LogUtils.i(TAG, "cancel");
        // Only sets the flag. The frame loops exit at their next check, and sendExportResult then
        // deletes the partial file and posts MSG_CANCEL.
        isCancelled = true;
    }

    /**
     * 设置本地字幕
     */
    public boolean setTextJson(JSONObject info) {
        // A null argument is rejected and leaves any earlier subtitle JSON in place. The stored
        // JSON is only applied in JSON mode, during initTimeline.
        if (null != info) {
            textJson = info;
            return true;
        }
        return false;
    }

    /**
     * Builds the output file path and the recorder. It must run after computeOutputSize, because
     * it passes outputWidth and outputHeight to the recorder and the report preset.
     */
    private BaseRecorder createRecorder(ExportInfo exportInfo, boolean isGrabVideo, boolean isGrabAudio) throws Exception {
        outputPath = exportConfig.getVideoSavePath();
        int channel = exportInfo.audioChannels;
        int fps = (int) exportInfo.frameRate;
        int bpf = exportConfig.getBitRate();
        int audioSample = exportInfo.sampleAudioRateInHz;

        // Frame rates outside 15–30 are replaced, e.g. a 60 fps source is encoded at 24, while 25
        // is kept.
        if (fps > 30 || fps < 15) {
            fps = 24;
        }

        //检验输出文件路径
        File outputDir = new File(outputPath);
        // Checked again because the directory could have been removed between startExport and the
        // worker thread reaching this point.
        if(!outputDir.exists()){
            throw new CodeMessageException(
                    ET_INIT_RECORDER,"文件路径不存在：" + outputPath);
        }

        // outputPath changes from the save directory to the full file path, built from the current
        // time plus .mp4. sendExportResult deletes this file when the export fails.
        outputPath =
                outputDir.getAbsolutePath() + "/"
                + VideoFileUtil.createName(System.currentTimeMillis()) + ".mp4";

        //创建recorder
        RecorderConfig recorderConfig =
                exportConfig.getEncoderFormat() == 1
                        ? RecorderConfig.createH264Config()
                        : RecorderConfig.createMPEG4Config();
        // Fills the report preset from the chosen RecorderConfig. The codec numbers are mapped to
        // the labels shown, and any other audio codec is reported as an empty string.
        if (reportManager != null) {
            VideoPreset presetModel = new VideoPreset();
            presetModel.resolution = outputWidth + "*" + outputHeight;
            presetModel.video_bitrate = recorderConfig.videoBitrate;
            presetModel.audio_bitrate = recorderConfig.audioBitrate;
            presetModel.fps = recorderConfig.frameRate;
            presetModel.audio_simple_rate = recorderConfig.sampleAudioRateInHz;
            presetModel.video_mime = recorderConfig.videoCodec == 28 ? "h264" : "mpeg4";
            presetModel.audio_mime = recorderConfig.audioCodec == 86018 ? "aac" : "";
            presetModel.code_type = EditorCodecManager.getCurrentCodecType() == EditorCodecManager.CodecType.FFMPEG ? 0 : 1;
            reportManager.setVideoPreset(presetModel);
        }

        LogUtils.i(TAG, "createRecorder " + outputPath
                +  " " + outputWidth + "*" + outputHeight
                + " " + channel + " " + fps + " " +  bpf + " " + audioSample);
        // The recorder receives the clamped fps and the configured bit rate together with the
        // codec settings from recorderConfig.
        return (BaseRecorder) EditorCodecManager.getRecorder(outputPath,
                outputWidth, outputHeight, channel,fps,bpf,
                recorderConfig.videoQuality,
                recorderConfig.videoCodec,
                recorderConfig.audioCodec,
                audioSample, isGrabVideo, isGrabAudio);
    }

    /**
     * 合成开始
     */
    private void notifyStart() {
        // Also marks the export busy; each runnable clears isExporting when it finishes.
        isExporting = true;
        startTime = System.currentTimeMillis();
        sendMessage(MSG_START, null);
    }

    /**
     * Runs at the start of each runnable so a previous export's error, early-finish or cancel
     * state cannot end the new one at once. It posts MSG_START a second time, after the one from
     * notifyStart.
     */
    private void resetFlags() {
        hasError = false;
        isFinishedEarly = false;
        isCancelled = false;
        sendMessage(MSG_START, null);
    }

    /**
     * 合成进度中
     *
     * @param progress 当前帧时间戳
     * @param total    视频总时长
     */
    private void notifyProgress(long progress, long total) {
        // The clamp caps the percentage at 100. For example, 4500 of 9000 gives 50, and 9500 of
        // 9000 is clamped to 9000 and gives 100. Total must be positive because it is the divisor.
        int per = (int) (Math.min(progress, total) * 100 / total);
        sendMessage(MSG_PROGRESS, per);
    }

    /**
     * 合成结束
     */
    private void sendExportResult() {
        // Builds the result and posts MSG_CANCEL or MSG_END. Both runnables call it only after
        // their recorder is released, so the file on disk is complete or removed.
        JSONObject result = new JSONObject();
        try {
            // An error, an early finish or a cancel all count as failure, and the partly written
            // output file is deleted.
            if ( hasError || isFinishedEarly || isCancelled) {
                result.put("success", false);
                //如果存在合成错误、未正常合成完成，都需要删除已经输出的错误文件
                if (outputPath != null) {
                    File temp = new File(outputPath);
                    if (temp.exists()) temp.delete();
                }

            } else {
                // The timing and the composite report are only sent for a successful export.
                endTime = System.currentTimeMillis();
                result.put("success", true);
                result.put("videoSavePath", outputPath);
                reportComposite();
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "sendExportResult exception:" + e.getMessage());
            e.printStackTrace();
        }
        // Cancel takes priority over end. ExportHandler ignores the result object for MSG_CANCEL
        // and calls onExportCancel without it.
        sendMessage(isCancelled ? MSG_CANCEL : MSG_END, result);
    }

    /**
     * Posts the error to the listener and sends it to the report manager. errorCode is used only
     * when the exception carries no code of its own.
     */
    private void handleError(int errorCode, Exception e) {
        ErrorStruct exception = new ErrorStruct();

        if (e instanceof CodeMessageException) {
            exception.code = ((CodeMessageException) e).getCode();
        } else {
            exception.code = errorCode;
        }

        exception.msg = e.getMessage();
        sendMessage(MSG_ERROR, exception);
        reportError(exception);
    }

    /**
     * Reports the output path and the elapsed milliseconds between startTime and endTime.
     */
    private void reportComposite() {
        if (reportManager != null) {
            reportManager.setVideoComposite(outputPath, endTime - startTime);
            reportManager.report();
        }
    }

    private void reportError(ErrorStruct exception) {
        if (reportManager != null) {
            reportManager.reportError(exception.code, exception.msg);
        }
    }

    /**
     * Copies the timeline's inputs into the report. Only the first music entry is reported, and
     * times are divided by 1000, e.g. a start of 15000 is reported as 15.0.
     */
    private void reportTimeline(Timeline timeline) {
        if (timeline == null) {
            return;
        }
        if (timeline.getMusicMessage().size() >= 1) {
            reportManager.setMusics(timeline.getMusicMessage().get(0).url, timeline.getMusicMessage().get(0).music_start / 1000f);
        }
        // Volumes and display mode come from the timeline after parsing, which may differ from the
        // values initTimeline set from exportConfig.
        reportManager.setEditorVolume(timeline.getVideoVolume(), timeline.getMusicVolume());
        reportManager.setEditorDisplayMode(timeline.getDisplayMode());
        for (int i = 0; i < timeline.getActionMessage().size(); i++) {
            reportManager.setActions(timeline.getActionMessage().get(i).name, timeline.getActionMessage().get(i).extend_json);
        }
        for (int i = 0; i < timeline.getImageMessage().size(); i++) {
            ImageInfo info = timeline.getImageMessage().get(i);
            ImageRaw imageRaw = new ImageRaw(info.width + "*" + info.height, info.size, info.url);
            reportManager.addImageRaw(imageRaw);
        }
        // Each source video adds one VideoRawEditor entry. Orientation and MIME values are
        // converted by ReportUtils before being stored.
        for (int i = 0; i < timeline.getVideoMessage().size(); i++) {
            VideoInfo info = timeline.getVideoMessage().get(i);
            VideoRawEditor videoRaw = new VideoRawEditor();
            videoRaw.resolution = info.width + "*" + info.height;
            videoRaw.url = info.url;
            videoRaw.orient = ReportUtils.getInterpretOrient(info.orient);
            videoRaw.duration = info.duration / 1000f;
            videoRaw.video_bitrate = info.video_bitrate;
            videoRaw.audio_bitrate = info.audio_bitrate;
            videoRaw.fps = (int) info.fps;
            videoRaw.audio_sample_rate = info.audio_sample_rate;
            videoRaw.video_mine = ReportUtils.getInterpretVideoMime(info.video_mine);
            videoRaw.audio_mine = ReportUtils.getInterpretAudioMime(info.audio_mine);
            videoRaw.preset_speed = info.preset_speed;
            videoRaw.preset_orient = ReportUtils.getInterpretOrient(info.preset_orient);
            videoRaw.crop_duration = info.crop_duration / 1000f;
            reportManager.addVideoRaw(videoRaw);
        }
    }

    /**
     * Called from the worker and render threads as well as the caller's; the message is delivered
     * to ExportHandler on the main looper.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * The listener can be set or replaced at any time; messages handled while it is null are
     * dropped.
     */
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * 合成编译状态Handler
     */
    private static class ExportHandler extends MemorySafetyHandler<EditorExporter> {
        /**
         * Holds the exporter through MemorySafetyHandler; get() returning null means no exporter
         * is available and the message is discarded.
         */
        ExportHandler(EditorExporter holderEntity, Looper looper) {
            super(holderEntity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EditorExporter workHandler = mOperatedEntityReference.get();
            if (workHandler == null || workHandler.listener == null) {
                return;
            }
            // Each case casts msg.obj to the type that sendMessage was given for that what value:
            // an Integer percentage, a JSONObject or an ErrorStruct.
            switch (msg.what) {
                case MSG_START:
                    workHandler.listener.onExportStart();
                    break;
                case MSG_PROGRESS:
                    Integer progress = (Integer) msg.obj;
                    workHandler.listener.onExporting(progress);
                    break;
                case MSG_END:
                    JSONObject json = (JSONObject) msg.obj;
                    workHandler.listener.onExportEnd(json);
                    break;
                case MSG_ERROR:
                    ErrorStruct error = (ErrorStruct) msg.obj;
                    workHandler.listener.onExportError(error.code, error.msg);
                    break;
                case MSG_CANCEL:
                    workHandler.listener.onExportCancel();
                    break;
            }
        }
    }

    /**
     * Compress mode: reads the source metadata, sets up a grabber and a recorder, then copies
     * frames until the grabber reaches the end, an error occurs or cancel is requested. The
     * software path passes non-YUV420P video through a GL renderer, while the hardware path writes
     * frames as grabbed.
     */
    private class CompressRunnable implements Runnable {
        /**
         * Audio is sent to the recorder in chunks of exactly this many shorts; see
         * writeAudioFrame.
         */
        private final int bufferSize = 2048;
        private FilterRenderThread worker;
        private BaseRecorder recorder = null;
        private YUVToRGBTexture textureRenderer;
        private int videoWidth;
        private int videoHeight;
        /**
         * Holds leftover samples between writeAudioFrame calls, so audio is written in fixed-size
         * blocks whatever the incoming frame sizes are.
         */
        private ShortBuffer audioBuffer = ShortBuffer.allocate(bufferSize);
        /**
         * Set by initGrabber. When true, no GL renderer is created and frames go straight from the
         * grabber to the recorder.
         */
        private boolean useHardwareCodec = false;
        /**
         * Set when the probe grabber reports pixel format 0. Such frames are written directly,
         * without the YUV-to-RGB texture pass.
         */
        private boolean isYuv420p = false;

        @Override
        public void run() {
            // The flags are reset before anything can fail, so an earlier run's cancel or error
            // does not stop this run's loops immediately.
            resetFlags();

            try {
                // The retriever is released in the inner finally whether or not parsing succeeds;
                // a missing key makes the number parsing throw, which the outer catch reports as
                // ET_PREPARE.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                final int degree;
                long duration;
                String hasAudio;
                String hasVideo;
                try {
                    mmr.setDataSource(inputPath);
                    // Adding 360 before the modulo maps any rotation value into 0–359, e.g. 90
                    // gives 450 % 360 = 90, and -90 would give 270.
                    degree = (Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) + 360) % 360;
                    videoWidth = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoHeight = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    // Duration is read into both totalDuration and the local duration. The local
                    // copy is only used for the source report in setupExport.
                    totalDuration = Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    duration = Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    hasAudio = String.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));//是否存在音频流 yes
                    hasVideo = String.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));//是否存在视频流 yes
                } finally {
                    mmr.release();
                }
                LogUtils.i(TAG, "video info:" + videoWidth + "*" + videoHeight
                        + " " + degree + " " + totalDuration + " " + hasVideo + " " + hasAudio);

                //开始合成
                isProcessing = true;

                //初始化grabber和recorder
                setupExport(duration, degree, "yes".equals(hasVideo), "yes".equals(hasAudio));

                // Sends 0% before the first frame, so the listener sees progress begin even if no
                // frame is written.
                notifyProgress(0, totalDuration);
                // The software path has to run on a FilterRenderThread because it needs a GL
                // context for the texture renderer and the pixel read-back.
                if (!useHardwareCodec) {
                    // Keeps this pool thread waiting until the render-thread loop finishes, so
                    // releaseResources and sendExportResult in finally run only after the last
                    // frame.
                    final CountDownLatch finishSyncLock = new CountDownLatch(1);
                    //软件编解码，要分为YUV、RGBA图像的帧循环写入。
                    worker = new FilterRenderThread("CompressProcessThread");
                    // All of the software frame loop runs inside onReady on the render thread;
                    // this thread only waits on the latch.
                    worker.initialize(new FilterRenderThread.RenderInitCallback() {
                        @Override
                        public void onReady(FilterRenderThread manager) {
                            //初始化RGBA渲染器
                            try {
                                TextureBundle inputFrame = null;
                                byte[] frame = null;
                                // The flag is 1 for a quarter-turn rotation, in which case the
                                // render surface uses the output size with width and height
                                // swapped, e.g. a 1920x1088 output renders on a 1088x1920 screen.
                                int width = degree == 90 || degree == 270 ? 1 : 0;
                                int screenW = width == 1 ? outputHeight : outputWidth;
                                int screenH = width == 1 ? outputWidth : outputHeight;
                                if(!isYuv420p){
                                    textureRenderer = new YUVToRGBTexture(true,degree);
                                    textureRenderer.setDisplayMode(0);
                                    // Sized as a YUV 4:2:0 frame: width times height times 1.5
                                    // bytes, e.g. 1280x720 needs 1,382,400 bytes. It is reused for
                                    // every frame.
                                    frame = new byte[videoWidth * videoHeight * 3 / 2];
                                    textureRenderer.setSourceWidthAndHeight(videoWidth,videoHeight);
                                    textureRenderer.onAdded(screenW,screenH);

                                    // The texture id -1 describes the render target's size and
                                    // degree; the texture actually read back is taken from this
                                    // bundle after onRender.
                                    inputFrame = new TextureBundle(-1,screenW, screenH,degree);
                                }

                                // grabFrame clears isProcessing once the grabber is at the end, so
                                // the loop stops after the last frame; an error or cancel also
                                // stops it.
                                while (isProcessing && !hasError && !isCancelled) {
                                    BaseFrame temp = EditorCodecManager.getFrame();
                                    grabFrame(temp);
                                    //这里对yuv和rgba合成做了分离处理，避免合成时的数组操作的判断损耗。
                                    if (temp == null) {
                                        // A null frame from the pool ends the loop.
                                        frameReleaser.release(temp);
                                        break;
                                    } else {
                                        Log.e(TAG, "合成循环，mIsProcessing：" + isProcessing + "，PTS：" + temp.getTimeStamp());
                                        // A video frame is written only if it is not earlier than
                                        // the recorder's current timestamp. Older frames are
                                        // dropped, and if they also carry audio they go to
                                        // writeAudioFrame.
                                        if (temp.hasVideoFrame()
                                                && recorder.getTimeStamp() <= temp.getTimeStamp()
                                        ) {
                                            if(!isYuv420p){
                                                // The decoded frame is copied into the reused YUV
                                                // buffer, uploaded and rendered, and the buffers are
                                                // swapped before the pixels are read back.
                                                temp.copyDataToParam(frame);
                                                if (textureRenderer != null) {
                                                    textureRenderer.setViewportWidthAndHeight(screenW, screenH);
                                                    textureRenderer.setPreviewDegree(degree);
                                                    textureRenderer.setData(frame);
                                                    textureRenderer.onRender(inputFrame, screenW, screenH);
                                                    worker.swapBuffers();
                                                }

                                                BaseFrame copy = null;
                                                try {
                                                    // The rendered pixels go into a new pooled frame
                                                    // that keeps the source timestamp. If the read-back
                                                    // fails, that one frame is skipped and the loop
                                                    // continues.
                                                    copy = EditorCodecManager.getFrame();
                                                    copy.gatherFromGL(textureRenderer.getFboId(), inputFrame.textureId, screenW, screenH);
                                                    copy.setTimeStamp(temp.getTimeStamp());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    frameReleaser.release(copy);
                                                    copy = null;
                                                }

                                                if (copy != null) {
                                                    writeVideoFrame(copy);
                                                    frameReleaser.release(copy);
                                                }
                                            }else{
                                                // YUV420P frames were already sized to the output by
                                                // the grabber, so they are written unchanged.
                                                writeVideoFrame(temp);
                                            }
                                        } else if (temp.hasAudioFrame()) {
                                            writeAudioFrame(temp);
                                        } else if (temp instanceof EmptyAudioFrame) {
                                            Log.e(TAG, "合成 音频帧，空音频帧");
                                        }
                                        // Every frame taken from the pool is returned here,
                                        // whether it was written or not.
                                        frameReleaser.release(temp);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                hasError = true;
                                handleError(ET_PROCESSING, e);
                            } finally {
                                // Counting down in finally wakes the waiting thread even when the
                                // loop throws, so the export always reaches sendExportResult.
                                finishSyncLock.countDown();
                            }
                        }
                    });
                    //等待渲染线程中的合成循环执行完成
                    try {
                        finishSyncLock.await();
                    } catch (InterruptedException e) {
                        LogUtils.e(TAG, "finishSyncLock err:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    //硬解码，不需要渲染器，直接过帧即可
                    while (isProcessing && !hasError && !isCancelled) {
                        // The hardware path runs on this pool thread itself. It has the same stop
                        // conditions as the software loop, with each frame handled by
                        // processFrame.
                        BaseFrame temp = EditorCodecManager.getFrame();
                        grabFrame(temp);
                        processFrame(temp);
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "CompressSynchronizeRunnable run exception:" + e.getMessage());
                isProcessing = false;
                isFinishedEarly = true;
                handleError(ET_PREPARE, e);
            } finally {
                // Runs on success, on failure and after a cancel: it clears the busy flags,
                // releases codecs and GL objects, then posts the result.
                isProcessing = false;
                isExporting = false;
                releaseResources();
                sendExportResult();
            }
        }

        /**
         * Asks the registered "grabber_codec" generator whether hardware codecs are available. Any
         * exception, including a failed cast, counts as no.
         */
        private boolean hasHardwareCodec() {
            EntityGeneratorProtocol.EntityGenerator grabber
                    = EntityGeneratorProtocol.getGenerator("grabber_codec");
            try {
                return (Boolean)grabber.generateEntity(null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Order matters: the output size feeds both the grabber and the recorder, and the grabber
         * must exist before buildExportInfo reads its audio and frame-rate values.
         */
        private void setupExport(long duration,
                                 int degree,
                                 boolean isGrabVideo,
                                 boolean isGrabAudio) throws Exception {
            computeOutputSize(degree);

            initGrabber(outputWidth, outputHeight, degree);

            ExportInfo info = buildExportInfo();
            startRecorder(degree, info, isGrabVideo, isGrabAudio);

            //设置视频合成的报告
            if (reportManager != null) {
                VideoRaw videoRaw = new VideoRaw();
                videoRaw.resolution = videoWidth + "*" + videoHeight;
                videoRaw.orient = degree;
                videoRaw.duration = duration / 1000f;
                videoRaw.url = inputPath;
                // The grabber's bit rates are multiplied by 1000 for the report, and its frame
                // rate is truncated to an int.
                videoRaw.video_bitrate = grabber.getVideoBitrate() * 1000;
                videoRaw.audio_bitrate = grabber.getAudioBitrate() * 1000;
                videoRaw.fps = (int) grabber.getFrameRate();
                videoRaw.audio_sample_rate = grabber.getSelfSampleRate();
                videoRaw.video_mine = ReportUtils.getInterpretVideoMime(grabber.getVideoMime());
                videoRaw.audio_mine = ReportUtils.getInterpretAudioMime(grabber.getAudioMime());
                reportManager.setVideoRaw(videoRaw);
            }
        }

        /**
         * Uses the source size when adaptive resolution is on, otherwise the configured size, with
         * width and height swapped for 90 or 270 degrees. Both are rounded up to a multiple of 16,
         * e.g. a 1080x1920 source at 90 degrees gives 1920x1088, since (1080+15)/16*16 = 1088.
         */
        private void computeOutputSize(int degree) {
            boolean isSourceSize = exportConfig.isAdaptiveResolution();
            if (degree == 90 || degree == 270) {
                outputWidth = isSourceSize ? videoHeight : exportConfig.getHeight();
                outputHeight = isSourceSize ? videoWidth : exportConfig.getWidth();
            } else {
                outputWidth = isSourceSize ? videoWidth : exportConfig.getWidth();
                outputHeight = isSourceSize ? videoHeight : exportConfig.getHeight();
            }
            //对齐到16的倍数
            outputWidth = (outputWidth + 15) / 16 * 16;
            outputHeight = (outputHeight + 15) / 16 * 16;
        }

        /**
         * Takes the audio sample rate, channel count and frame rate from the grabber;
         * createRecorder reads them from here.
         */
        private ExportInfo buildExportInfo() {
            ExportInfo info = new ExportInfo();
            info.videoOutputWidth = outputWidth;
            info.videoOutputHeight = outputHeight;
            info.sampleAudioRateInHz = grabber.getSampleRate();
            info.audioChannels = grabber.getAudioChannels();
            info.frameRate = grabber.getFrameRate();
            return info;
        }

        /**
         * On the software path a throwaway grabber is opened first to learn the pixel format and
         * the decoded frame size. A second grabber is then opened for the real export.
         */
        private void initGrabber(int w, int h, int degree) throws Exception {
            //判断是否支持硬编解码
            if(hasHardwareCodec()){
                useHardwareCodec = true;
                LogUtils.i(TAG, "initComGrab hardcodec");
            }else{
                //非硬解码时，先用临时grabber获取像素格式和源画面尺寸
                IGrabber temp_grabber = EditorCodecManager.getGrabber(inputPath, w, h,
                        true, true);
                // The probe grabber gets the same audio and orientation settings as the real one,
                // so it reports the same frame geometry.
                temp_grabber.setAudioChannels(2);
                temp_grabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
                temp_grabber.setGrabEnable(true, true);
                temp_grabber.setOrientation(degree);
                temp_grabber.restart(0);
                boolean isOrient = degree == 90 || degree == 270;
                if (temp_grabber != null) {
                    // The source width and height are replaced by the decoded size, swapped for 90
                    // or 270 degrees. This happens after computeOutputSize, so it affects the
                    // render and the report but not the output size.
                    videoWidth = isOrient ? temp_grabber.getImageHeight() : temp_grabber.getImageWidth();
                    videoHeight = isOrient ? temp_grabber.getImageWidth() : temp_grabber.getImageHeight();
                }

                //判断是否是YUV420P格式
                if (temp_grabber.getPixelFormat() == 0) {
                    // When this is set, the real grabber is asked to scale frames to the output
                    // size and startRecorder applies the rotation.
                    isYuv420p = true;
                }
                temp_grabber.release();
            }
            //实例化grabber
            grabber = EditorCodecManager.getGrabber(inputPath, w, h,true, true);
            // Audio is always requested as two channels in the planar 16-bit sample format.
            grabber.setAudioChannels(2);
            grabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            grabber.setGrabEnable(true, true);

            if(isYuv420p){
                grabber.setImageWidth(outputWidth);
                grabber.setImageHeight(outputHeight);
            }
            grabber.setOrientation(degree);
            grabber.setImageMode(0);
            // restart(0) starts grabbing from the beginning of the file.
            grabber.restart(0);
            LogUtils.i(TAG, "initComGrab softcodec yuv420p:" + isYuv420p + " " + videoWidth + "*" + videoHeight);
        }

        /**
         * Rotation handling depends on the path: hardware applies both setRotate and swapWAndH,
         * software YUV420P only setRotate, and software RGBA only swapWAndH, since the texture
         * renderer already applies the degree.
         */
        private void startRecorder(int degree, ExportInfo info,
                                   boolean isGrabVideo,
                                   boolean isGrabAudio) throws Exception {
            recorder = createRecorder(info, isGrabVideo, isGrabAudio);
            recorder.setTimeTotal(totalDuration);
            if(hasHardwareCodec() || isYuv420p){
                recorder.setRotate(degree);
            }
            if(hasHardwareCodec() || !isYuv420p){
                recorder.swapWAndH(degree);
            }
            // initialize must come before startRecording; both throw to run(), which reports
            // ET_PREPARE.
            recorder.initialize();
            recorder.startRecording();
        }

        /**
         * A failed grab is only logged and the frame still goes on; an exception sets hasError,
         * which stops the loop after this frame.
         */
        private void grabFrame(BaseFrame temp) {
            try {
                if (!grabber.grabFrame(temp)) {
                    Log.d(TAG, "抓取失败");
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "doUpdateFrame exception:" + e.getMessage());
                hasError = true;
                handleError(ET_PROCESSING, e);
            } finally {
                // Updating isProcessing in finally stops the calling loop once the grabber reaches
                // the end, even if this grab threw.
                isProcessing = !grabber.isAlreadyAtEnd();
            }
        }

        /**
         * Frame handling for the hardware path, with the same timestamp rule and release as the
         * software loop but without the GL pass.
         */
        private void processFrame(BaseFrame temp) {
            if (temp == null) {
                frameReleaser.release(temp);
            } else {
                Log.e(TAG, "合成循环，mIsProcessing：" + isProcessing + "，PTS：" + temp.getTimeStamp());
                if (temp.hasVideoFrame()
                        && recorder.getTimeStamp() <= temp.getTimeStamp()
                ) {
                    writeVideoFrame(temp);
                } else if (temp.hasAudioFrame()) {
                    writeAudioFrame(temp);
                } else if (temp instanceof EmptyAudioFrame) {
                    Log.e(TAG, "合成 音频帧，空音频帧");
                }
                frameReleaser.release(temp);
            }
        }

        /**
         * Progress is based on each written video frame's timestamp against totalDuration; audio
         * frames do not change it.
         */
        private void writeVideoFrame(BaseFrame temp) {
            long startTime = System.currentTimeMillis();
            if (recorder != null) {
                recorder.recordFrameNoException(temp);
            }
            Log.e(TAG, "合成 视频帧，时间戳：" + temp.getTimeStamp() + " cost = " + (System.currentTimeMillis() - startTime));
            notifyProgress(temp.getTimeStamp(), totalDuration);
        }

        /**
         * Re-blocks audio into chunks of bufferSize shorts. For example, with 1500 held and 3000
         * arriving: 548 fill the buffer, 2048 are written, the next 2048 fill and are written, and
         * 404 stay for the next call.
         */
        private void writeAudioFrame(BaseFrame temp) {
            Log.e(TAG, "合成 音频帧，时间戳：" + temp.getTimeStamp());
            BaseRecorder encoder = recorder;
            if (encoder != null) {
                short[] cacheBuffer = temp.getAudioData();
                int cacheBufferLen = cacheBuffer.length;
                // The current position is the number of samples held from earlier calls.
                int hasCopied = audioBuffer.position();
                int canCopied = bufferSize - hasCopied;
                int streamCopied = Math.min(cacheBufferLen,canCopied);
                int nextCopyIndex = 0;
                // Always true, because a buffer's position never exceeds its capacity; the first
                // copy tops the buffer up without overflowing it.
                if (hasCopied <= bufferSize) {
                    audioBuffer.put(cacheBuffer,0,streamCopied);
                    cacheBufferLen = cacheBufferLen - streamCopied;
                    nextCopyIndex = nextCopyIndex + streamCopied;
                    hasCopied = audioBuffer.position();
                }

                while (hasCopied >= bufferSize) {
                    short[] target = audioBuffer.array();
                    //复制一份，audioBuffer会被循环使用
                    short[] ret = Arrays.copyOf(target,target.length);
                    // A copy is sent because the buffer's backing array is cleared and refilled
                    // right after this call.
                    encoder.recordAndMixAudioSample(ret,1,ret.length);
                    ((Buffer) audioBuffer).clear();

                    // Refills from the part of the incoming samples not yet copied; the loop
                    // continues while a full block is available.
                    if (cacheBufferLen > 0) {
                        int wouldCopy = Math.min(bufferSize,cacheBufferLen);
                        audioBuffer.put(cacheBuffer, nextCopyIndex, wouldCopy);
                        nextCopyIndex = nextCopyIndex + wouldCopy;
                        cacheBufferLen = cacheBufferLen - wouldCopy;
                    }
                    hasCopied = audioBuffer.position();
                }
            }
        }

        /**
         * Stops and releases in this order: recorder, grabber, render thread, texture renderer. A
         * failure in stopRecording is logged so the release calls still run.
         */
        private void releaseResources() {
            if (recorder != null) {
                try {
                    recorder.stopRecording();
                } catch (Exception e) {
                    LogUtils.e(TAG, "doCompressRecRelease exception:" + e.getMessage());
                    e.printStackTrace();
                }

                // The recorder is released even when stopping it threw.
                recorder.release();
            }
            if (grabber != null) {
                grabber.release();
                grabber = null;
            }
            if (worker != null) {
                worker.release();
                worker = null;
            }
            if (textureRenderer != null) {
                textureRenderer.release();
                textureRenderer = null;
            }
        }
    }

    /**
     * JSON mode: builds a Timeline from the JSON and runs the render loop on a FilterRenderThread.
     * Each rendered frame is read back, and the audio collected up to that point is mixed in
     * before the frame is recorded. The pool thread waits on a latch until the render thread has
     * finished and released everything.
     */
    private class ProcessRunnable implements Runnable {
        private BaseRecorder recorder = null;
        private FilterRenderThread worker;

        @Override
        public void run() {
            // The flags are cleared so this run is not stopped by an earlier error or cancel.
            resetFlags();

            // A new audio sequencer per run, stored in the shared field that renderFrame, mixAudio
            // and releaseResources use.
            frameQueue = new ExportAudioSequencer();
            frameQueue.clear();

            // Counted down exactly once on each path: after the posted render task, or in the
            // setup catch.
            final CountDownLatch finishSyncLock = new CountDownLatch(1);
            worker = new FilterRenderThread("ProcessThread");
            // onReady runs on the render thread, so the timeline and recorder are built there with
            // the GL context available.
            worker.initialize(
                    new FilterRenderThread.RenderInitCallback() {
                        @Override
                        public void onReady(FilterRenderThread manager) {
                            try {
                                //解析EditInfo导入模板解析器
                                initTimeline();
                                //初始化编码器
                                startRecorder(timeline.getExportInfo());

                                //开始进入处理循环
                                manager.postTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs as a separate posted task after onReady returns.
                                        // The timeline report and resource release follow the loop
                                        // on the same thread.
                                        renderLoop();
                                        reportTimeline(timeline);
                                        releaseResources();
                                        finishSyncLock.countDown();
                                    }
                                });
                            } catch (Exception e) {
                                // A setup failure marks the export as finished early, so
                                // sendExportResult reports failure and deletes any file. Resources
                                // are released here because the render task was never posted.
                                LogUtils.e(TAG, "onGLInitialized err:" + e.getMessage());
                                isFinishedEarly = true;
                                handleError(ET_PREPARE, e);
                                releaseResources();
                                finishSyncLock.countDown();
                            }
                        }
                    }
            );
            // Waits on the pool thread until the render thread finishes, so the result is sent
            // only after the recorder has been stopped and released.
            try {
                finishSyncLock.await();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "finishSyncLock err:" + e.getMessage());
                e.printStackTrace();
            }

            // Cleared only after the wait, so startExport stays busy for the whole export.
            isExporting = false;
            sendExportResult();
        }

        /**
         * Volumes, display mode and output size are set on the timeline before parsing; parseJson
         * may override them.
         */
        private void initTimeline() throws Exception {
            timeline = new Timeline();
            timeline.setExport(true);
            timeline.setOutputSize(exportConfig.getWidth(), exportConfig.getHeight());
            timeline.setVideoVolume(exportConfig.getVideoVolume());
            timeline.setMusicVolume(exportConfig.getMusicVolume());
            timeline.setDisplayMode(exportConfig.getDisplayMode());
            // Subtitle textures are applied after parsing, so the parsed timeline exists when they
            // are added.
            timeline.parseJson(timelineJson, "export");
            //解析字幕
            if (textJson != null)
                timeline.updateTextTexture(textJson, false);
            // The timeline length becomes the progress divisor in writeFrame.
            totalDuration = timeline.getLength();
        }

        /**
         * The timeline's export info supplies the source size, which is rotated and aligned before
         * createRecorder reads outputWidth and outputHeight.
         */
        private void startRecorder(ExportInfo exportInfo) throws Exception {
            computeOutputSize(exportConfig.getDegree(),
                    exportInfo.videoOutputWidth,
                    exportInfo.videoOutputHeight);

            recorder = createRecorder(exportInfo, true, true);
            recorder.setTimeTotal(totalDuration);
            recorder.initialize();
            recorder.startRecording();
        }

        /**
         * Same rule as the compress version, but the degree comes from the export config and the
         * size from the timeline. For example, 720x1280 at 0 degrees is already aligned and stays
         * 720x1280.
         */
        private void computeOutputSize(int degree, int width, int height) {
            boolean isSourceSize = exportConfig.isAdaptiveResolution();
            if (degree == 90 || degree == 270) {
                outputWidth = isSourceSize ? height : exportConfig.getHeight();
                outputHeight = isSourceSize ? width : exportConfig.getWidth();
            } else {
                outputWidth = isSourceSize ? width : exportConfig.getWidth();
                outputHeight = isSourceSize ? height : exportConfig.getHeight();
            }
            //对齐到16的倍数
            outputWidth = (outputWidth + 15) / 16 * 16;
            outputHeight = (outputHeight + 15) / 16 * 16;
        }

        /**
         * Renders timeline frames until the state leaves 17 or cancel is set. Any exception
         * becomes an ET_PROCESSING error, and finally flushes the audio queue and releases the
         * preview pipeline.
         */
        private void renderLoop() {
            Preview pipeline = new Preview(true);
            // The preview pipeline renders at the aligned output size, so the read-back frames
            // match the recorder's dimensions.
            pipeline.onAdded(outputWidth, outputHeight);

            try {
                long startTime = System.nanoTime();
                // prepare, renderStart and an optional resource load all happen before the first
                // state check.
                timeline.prepare();
                timeline.renderStart();
                if(timeline.needLoadResource()){
                    timeline.loadResource();
                }

                // A timeline that is not in state 17 after preparation renders no frames at all.
                int renderCode = timeline.getState();
                while (!isCancelled && renderCode == 17) {
                    long frameStartTime = System.nanoTime();

                    timeline.beforeRender();
                    RenderResult temp = timeline.render();
                    // The state is read after each render. A frame is still written when the state
                    // has just changed to 20 or 21, and the loop ends after that iteration.
                    renderCode = timeline.getState();
                    //本次渲染后的状态允许输出帧
                    boolean normalState = renderCode == 17
                            || renderCode == 21
                            || renderCode == 20;
                    //本次的绘制结果是成功的
                    boolean everyDrawSuccess = temp.resultCode == 1;
                    // A frame is emitted only when the state allows it and the render result code
                    // is 1; otherwise afterRender still runs and the loop continues.
                    if (normalState && everyDrawSuccess) {
                        renderFrame(pipeline, temp);
                        Log.e(TAG, "ProcessRunnable time onRender:" + (System.nanoTime() - frameStartTime) / 1000000);
                    }
                    timeline.afterRender();
                    // afterRender and the timestamp refresh run every iteration, including those
                    // that wrote no frame.
                    timeline.refreshAdaptiveTimestamp();
                    Log.e(TAG, "ProcessRunnable time :" + (System.nanoTime() - frameStartTime) / 1000000);
                }
                Log.e(TAG, "ProcessRunnable total cost :" + (System.nanoTime() - startTime) / 1000000 + " sec: " + (System.nanoTime() - startTime) / 1000000000);

                // Reached only when the loop ends without an exception.
                timeline.stopClear();
            } catch (Exception e) {
                LogUtils.e(TAG, "renderLoop exception:" + e.getMessage());
                hasError = true;
                handleError(ET_PROCESSING, e);
            } finally {
                // Flushing in finally lets the audio queue finish even after an error or cancel.
                isProcessing = false;
                frameQueue.flush();
                pipeline.release();
            }
        }


        /**
         * Throws when the render produced no segments or no context, which renderLoop reports as
         * ET_PROCESSING and which ends the export.
         */
        private void renderFrame(Preview pipeline, RenderResult captureResult) throws Exception {
            LinkedHashMap<String, FrameSegment> segments = captureResult.frameSegments;
            if (segments == null || segments.size() < 1 || captureResult.renderContext == null) {
                throw new Exception("处理失败，RenderResult无内容");
            }

            // The result is queued for audio before the video render, so mixAudio can drain this
            // frame's audio right after the read-back.
            frameQueue.submitResult(captureResult);

            TextureBundle inputFrame = captureResult.renderContext.getDefaultTexture();
            pipeline.onRenderPrepare(captureResult.renderContext);
            pipeline.onRender(inputFrame, outputWidth, outputHeight);
            worker.swapBuffers();
            // An FBO id of 0 or less means nothing can be read back; this frame's video is
            // skipped, and its audio stays queued for the next mixAudio call.
            if (pipeline.getFboId() > 0) {
                BaseFrame copy = EditorCodecManager.getFrame();
                copy.gatherFromGL(pipeline.getFboId(),
                        pipeline.getTextureBundle().textureId,
                        outputWidth, outputHeight);
                // The copy takes the render context's timestamp; writeFrame compares it with the
                // recorder to drop late frames.
                copy.setTimeStamp(captureResult.renderContext.getTimestamp());
                // Queued audio is written before the video frame that triggered it.
                mixAudio();
                writeFrame(copy);
            }
        }

        /**
         * The frame is returned to the pool whether it was recorded, rejected as late, or null.
         */
        private void writeFrame(BaseFrame temp) {
            if (temp != null) {
                if (temp.hasVideoFrame()
                        && recorder.getTimeStamp() <= temp.getTimeStamp()
                ) {
                    Log.d(TAG, "合成 视频帧，时间戳：" + temp.getTimeStamp() + " total=" + totalDuration);
                    recorder.recordFrameNoException(temp);
                    notifyProgress(temp.getTimeStamp(), totalDuration);
                }
            }
            frameReleaser.release(temp);
        }

        /**
         * Drains all buffered audio packs. A pack with one stream is scaled by its volume, or
         * recorded as silence when it is an empty frame. A pack with two streams is scaled and
         * mixed into one buffer.
         */
        private void mixAudio() {
            while (frameQueue.hasBufferedPacks()) {
                FramePack pack = frameQueue.pollNextPack();
                // A null pack ends the drain even if hasBufferedPacks still reports data.
                if (pack == null) {
                    //已经读取了所有的音频，准备结束；
                    break;
                } else {
                    ArrayList<BaseFrame> audioStream = pack.drainFrames();
                    int streamCount = audioStream.size();
                    switch (streamCount) {
                        case 1:
                            BaseFrame frame = audioStream.get(0);
                            if(frame instanceof EmptyAudioFrame){
                                // Empty frames record silence at their timestamp instead of sample
                                // data.
                                recorder.recordEmptyFrame(frame.getTimeStamp());
                            }else{
                                short[] data = AudioSampleMixer.scaleVolume(frame.getVolume(),frame.getAudioData());
                                recorder.recordAndMixAudioSample(data, 1, data.length);
                            }
                            frameReleaser.release(frame);
                            audioStream.clear();
                            break;
                        case 2:
                            BaseFrame frameLeft = audioStream.get(0);
                            BaseFrame frameRight = audioStream.get(1);
                            short[] dataLeft = AudioSampleMixer.scaleVolume(frameLeft.getVolume(),frameLeft.getAudioData());
                            short[] dataRight = AudioSampleMixer.scaleVolume(frameRight.getVolume(),frameRight.getAudioData());
                            // Both streams are volume-scaled before mixing, so each source keeps
                            // its own level in the mix.
                            short[] mixedData = AudioSampleMixer.mix(new short[][]{dataLeft,dataRight});
                            recorder.recordAndMixAudioSample(mixedData, 1, mixedData.length);
                            frameReleaser.release(frameLeft);
                            frameReleaser.release(frameRight);
                            audioStream.clear();
                            break;
                        // Packs with zero or more than two streams are only logged, and their
                        // frames are returned to the pool unrecorded.
                        default:
                            LogUtils.d(TAG, "合成音频异常");
                            for (BaseFrame temp:audioStream){
                                frameReleaser.release(temp);
                            }
                    }
                    // The pack is cleared after its frames are handled, so nothing from it is
                    // written twice.
                    pack.clear();
                }
            }
        }

        /**
         * Stops and releases the recorder, then the audio queue, render thread and timeline. The
         * shared timeline field is set to null afterwards.
         */
        private void releaseResources() {
            if (recorder != null) {
                try {
                    recorder.stopRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recorder.release();
            }
            frameQueue.release();
            if (worker != null) {
                worker.release();
                worker = null;
            }
            // Runs after reportTimeline on the normal path, so the report reads the timeline
            // before it is released.
            if (timeline != null) {
                timeline.release();
                timeline = null;
            }
        }
    }
}
