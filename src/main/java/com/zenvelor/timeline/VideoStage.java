/*
 * Turns one video resource into per-render frame segments: the constructor reads the JSON config
 * and the file's metadata, picks a texture renderer and builds grabbers, and each render() maps
 * the render clock to a source timestamp, pulls video and audio frames, and draws the newest video
 * frame into the stage texture. Video comes either from a grabber polled inline on the render
 * thread or from a GrabberTask thread. Audio comes from a separate grabber and is cut into fixed
 * 2048-sample chunks. latestFrame is shared across threads under frameLock, and seeks, restarts
 * and release cross threads through volatile flags and CountDownLatches. The expected order is
 * constructor, onAdded, repeated render calls with pause, resume or seekTo in between, then
 * onRemoved and release. When realtime seeking is off, a SeekerTask prefetches reduced-size frames
 * into seekFrames while the stage is paused.
 */
package com.zenvelor.timeline;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.IStage;
import com.zenvelor.core.codec.PureSessiorTexture;
import com.zenvelor.core.codec.YUVToRGBTexture;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.ImageInfo;
import com.zenvelor.core.struct.MusicInfo;
import com.zenvelor.core.struct.PercentageStruct;
import com.zenvelor.core.struct.RecorderConfig;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderContextHelper;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.struct.VideoInfo;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.LogUtils;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * speed, absoluteStartPoint, degree, displayMode, volume, soundTouch, renderTimestamp and the
 * stage identity fields come from BaseStage. Every mapping between timeline time and source time
 * multiplies by speed * videoSpeed.
 */
public class VideoStage extends BaseStage {
    /**
     * Source duration in ms, read from metadata. seekTo clamps positions to this value minus 100.
     */
    private long videoDuration;
    /**
     * Holds the raw start_point value while parsing, then the resolved start in ms. updateSeek,
     * seekTo and the start setter all read it in ms.
     */
    private double videoStartPoint;
    /**
     * Source length to play, in ms once parseVideoSource has resolved percentages and clipped it
     * to the end of the file.
     */
    private double videoLength;
    private boolean videoFromEnd;
    private boolean videoStartIsPercentage;
    private boolean videoLengthIsPercentage;
    /**
     * Source-time window in ms. Audio, video and seeks are bounded by absoluteVideoStart and
     * absoluteVideoEnd. The end is only set by setAbsoluteLength or setAbsoluteVideoLength.
     */
    private long absoluteVideoStart;
    private long absoluteVideoEnd;
    private String videoPath;

    /**
     * Also selects image mode 2 on every video grabber and the pure-texture render path.
     */
    private boolean needsAlignment; // 视频尺寸未8对齐
    /**
     * Result of the "grabber_codec" generator. It enables pure rendering, taking texture ids from
     * frames, and downscaling in computeOutputSize.
     */
    private boolean codecAvailable;
    private double videoSpeed;
    private int videoDegree;
    private int videoOrient;
    private int videoWidth;
    private int videoHeight;
    /**
     * Reduced frame size chosen by SeekerTask.openSeekGrabber. The render paths use it whenever
     * useRawSize is false.
     */
    private int seekWidth;
    private int seekHeight;
    /**
     * Render target reused on every pass. applyRenderSize fills its size and orientation.
     */
    private final TextureBundle textureBundle = new TextureBundle(-1, 0, 0, 0);
    private int baseRotation;
    private PureSessiorTexture pureTexture;
    private YUVToRGBTexture yuvTexture;
    /**
     * Sized for 4 bytes per pixel on the pure path or 1.5 bytes per pixel on the YUV path. For
     * 640x360 that is 921600 or 345600 bytes.
     */
    private byte[] frameBuffer;
    /**
     * Written by whichever thread grabs (render thread, GrabberTask or seekTo) through
     * updateLatestFrame, and read by renderFrame, both under frameLock.
     */
    private BaseFrame latestFrame;
    private VideoInfo videoInfo;
    private FrameSegment frameSegment = new FrameSegment();
    /**
     * Source time for the current render pass. GrabberTask.grabFrames reads it from its own thread
     * as its decode target.
     */
    private long videoRenderTimestamp;
    private final Object frameLock = new Object();
    private GrabberTask grabberTask;
    private SeekerTask seekerTask;
    private IGrabber audioGrabber;
    private IGrabber videoGrabber;
    private CountDownLatch seekLatch; // Seek完成Latch，用于跨线程等待Seek完成
    private CountDownLatch stopLatch; // Grabber释放完成Latch，用于跨线程等待Grabber释放
    /**
     * A value of -1 means no seek is pending. seekTo sets these fields, and applyPendingSeeks or
     * the paused path consumes them.
     */
    private long seekAudioTimestamp = -1;
    private long seekVideoTimestamp = -1;
    private int frameCounter = 1;
    private int textureId = -1;
    private final FrameReleaser frameReleaser = FrameReleaser.getInstance();
    private final RenderContextHelper renderContextHelper = RenderContextHelper.getInstance(this);
    /**
     * Carries audio samples between calls to processAudioFrame until 2048 have collected.
     */
    private ShortBuffer audioBuffer = ShortBuffer.allocate(2048);
    private boolean hasAudio = true;    // 是否包含音频
    private boolean seekEnabled = false;    // 是否启用Seek预抓取
    private boolean useSeekRealtime = true;
    private boolean useVideoGrabber = false;

    private boolean playEnabled = true;
    private boolean needsTextureInit = true;
    private boolean needInitGrabber = true;
    private boolean absoluteChanged;    // 外部重新设置了 Start 或 Length
    private boolean bufferStale = false; // 帧数据已失效，渲染空纹理
    private boolean releaseRequested = false; // 待释放标记
    private boolean released = false;
    private boolean paused = false;
    private boolean removed = true;
    private boolean rendering = false; // 正在抓取帧
    private boolean updatingFrame = false; // 正在渲染帧纹理
    private boolean useRawSize = true; // 当前使用全帧尺寸（raw），否则使用seekWidth x seekHeight缩小尺寸
    /**
     * Keyed by timestamp / seekInterval, so each bucket holds at most one prefetched frame. Writes
     * come from the seeker thread and reads from seekTo.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long, BaseFrame> seekFrames = new ConcurrentHashMap<>();
    /**
     * Bucket width in ms for seekFrames. parseVideoSource retunes it from the clip length.
     */
    private long seekInterval = 500;
    /**
     * Source position where the last prefetch stopped, or -1 if none has run. The next updateSeek
     * resumes from there.
     */
    private long seekTimestampCache = -1;

    /**
     * Order matters here. codecAvailable must be set before parseConfig because computeOutputSize
     * reads it. Parsing must finish before initTexture, which needs the final size. initGrabbers
     * needs videoPath. isCodecAvailable is queried a second time for useSeekRealtime.
     */
    public VideoStage(JSONObject config, boolean useVideoGrabber, int outputWidth, int outputHeight) throws Exception {
        this.inputJson = config;
        this.videoSpeed = 1;
        this.videoDegree = 0;
        this.videoOrient = 0;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.seekWidth = 0;
        this.seekHeight = 0;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.videoDuration = 0;
        this.baseRotation = 0;
        this.videoFromEnd = false;
        this.videoStartIsPercentage = false;
        this.videoLengthIsPercentage = false;
        this.needsAlignment = false;
        this.codecAvailable = isCodecAvailable();
        this.useSeekRealtime = isCodecAvailable();
        this.useVideoGrabber = useVideoGrabber;

        parseConfig(config);
        initTexture();
        initGrabbers();
    }

    @Override
    public void release() {
        requestRelease();
    }

    public void setPlayEnabled(boolean playEnabled) {
        this.playEnabled = playEnabled;
    }

    public void enableSeek() {
        this.seekEnabled = true;
    }

    /**
     * Runs only when seek prefetch is enabled and realtime seeking is off. For example, with start
     * 1000 and length 4000 the end is 5000. A first call starts at 1000, and 1000/500 = 2 <
     * 5000/500 = 10, so a grab is needed.
     */
    public void updateSeek(boolean force, boolean seek) {
        if (!seekEnabled || useSeekRealtime) {
            return;
        }
        double startPoint = videoStartPoint;
        long end = (long) (videoLength + startPoint);
        long current = (seekTimestampCache == -1) ? (long) startPoint : seekTimestampCache;
        boolean needGrab = current / 500 < end / 500;
        // A forced call cancels the running seeker through getSeekPosition and remembers where it
        // got to, so the next prefetch resumes there.
        if (force) {
            if (seekerTask != null) {
                seekTimestampCache = seekerTask.getSeekPosition();
            }
        } else if (seek && needGrab) {
            try {
                seekerTask = new SeekerTask();
                seekerTask.seek(videoPath, current, end);
                new Thread(seekerTask, "seeker_thread").start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a timeline position to source time. With videoStartPoint 2000, absoluteStartPoint
     * 10000, position 13000 and speed * videoSpeed = 1.5, the result is 2000 + 3000 * 1.5 = 6500.
     */
    @Override
    public void seekTo(long position, IStage.SeekGrabCallback callback) {
        double totalSpeed = speed * videoSpeed;
        long videoPosition = (long) (videoStartPoint + (position - absoluteStartPoint) * totalSpeed);
        // 越界情况同步处理为最小值与最大值
        if (videoPosition < 0) {
            videoPosition = 0;
        } else if (videoPosition > videoDuration - 100) {
            videoPosition = videoDuration - 100;
        }
        // If a prefetched frame exists in this bucket, it is shown at once as a reduced-size
        // frame, and the seek snaps to that frame's own timestamp.
        if (seekFrames != null && seekFrames.size() != 0) {
            BaseFrame baseFrame = seekFrames.get(videoPosition / seekInterval);
            if (baseFrame != null) {
                try {
                    updateLatestFrame(baseFrame, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                videoPosition = baseFrame.getTimeStamp();
            }
        }

        // 无音频时不Seek音频
        seekAudioTimestamp = hasAudio ? videoPosition : -1;
        seekVideoTimestamp = videoPosition;
        // 设置Seek起始位置
        videoRenderTimestamp = videoPosition;
        // Both segment clocks restart from the seek point, so the next grab continues from here
        // instead of from the old position.
        frameSegment.lastAudioTimeStamp = frameSegment.lastVideoTimeStamp = videoPosition;
        if (callback != null) {
            callback.onSeekGrabPrepared(videoPosition);
        }
    }

    public long getAbsoluteVideoStartPoint() {
        return absoluteVideoStart;
    }

    public long getAbsoluteVideoLength() {
        return absoluteVideoEnd - absoluteVideoStart;
    }

    /**
     * Shifts the source start by the timeline delta scaled by speed. absoluteChanged makes the
     * next grabFrameForRender skip one pass so the new window takes effect first.
     */
    public void setAbsoluteVideoStartPoint(long startPoint) {
        absoluteChanged = true;
        long startPoint_delta = startPoint - this.absoluteStartPoint;
        double totalSpeed = speed * videoSpeed;
        absoluteVideoStart = (long) (videoStartPoint + startPoint_delta * totalSpeed);
    }

    /**
     * Converts a timeline length into a source end. For example, length 4000 at total speed 0.5
     * covers 2000 ms of source after absoluteVideoStart.
     */
    public void setAbsoluteVideoLength(long length) {
        absoluteChanged = true;
        double totalSpeed = speed * videoSpeed;
        absoluteVideoEnd = absoluteVideoStart + (long) (length * totalSpeed);
    }

    /**
     * This is only the configured speed. Time mapping uses speed multiplied by videoSpeed.
     */
    public double getSpeed() {
        return videoSpeed;
    }

    public int getDegree() {
        return videoDegree;
    }

    @Override
    public long getFrameDeltaTime() {
        return frameSegment.lastGap;
    }

    @Override
    public AudioInfo getAudioInfo() {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.stageId = this.stageId;
        if (audioGrabber != null) {
            audioInfo.sampleRate = audioGrabber.getSampleRate();
            audioInfo.audioChannels = audioGrabber.getAudioChannels();
            audioInfo.audioFormat = audioGrabber.getSampleFormat();
        }
        return audioInfo;
    }

    @Override
    public ImageInfo getImageInfo() {
        return null;
    }

    @Override
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public MusicInfo getMusicInfo() {
        return null;
    }

    @Override
    public ExportInfo getExportInfo() {
        ExportInfo info = new ExportInfo();
        if (useVideoGrabber && videoGrabber != null) {
            info.videoOutputWidth = videoGrabber.getImageWidth();
            info.videoOutputHeight = videoGrabber.getImageHeight();
            info.frameRate = videoGrabber.getFrameRate();
        } else if (grabberTask != null && grabberTask.grabber != null) {
            info.videoOutputWidth = grabberTask.grabber.getImageWidth();
            info.videoOutputHeight = grabberTask.grabber.getImageHeight();
            info.frameRate = grabberTask.grabber.getFrameRate();
        }
        if (audioGrabber != null) {
            info.sampleAudioRateInHz = audioGrabber.getSampleRate();
            info.audioChannels = audioGrabber.getAudioChannels();
        }
        return info;
    }

    @Override
    public double getFrameRate() {
        double frameRate = 25;
        if (useVideoGrabber && videoGrabber != null) {
            frameRate = videoGrabber.getFrameRate();
        } else if (grabberTask != null && grabberTask.grabber != null) {
            frameRate = grabberTask.grabber.getFrameRate();
        }
        if (frameRate < 1) {
            frameRate = 25;
        }
        return frameRate;
    }

    @Override
    public void setAbsoluteStartPoint(long absoluteStartPoint) {
        super.setAbsoluteStartPoint(absoluteStartPoint);
        this.frameSegment.stageAbsoluteStartPoint = absoluteStartPoint;
    }

    @Override
    public void setAbsoluteLength(long absoluteLength) {
        super.setAbsoluteLength(absoluteLength);
        double totalSpeed = speed * videoSpeed;
        this.frameSegment.stageAbsoluteLength = absoluteLength;
        absoluteVideoEnd = (long) (absoluteVideoStart + absoluteLength * totalSpeed);
    }

    private boolean isCodecAvailable() throws Exception {
        // Asks the "grabber_codec" generator. Its boolean result switches on the codec path across
        // the whole stage.
        EntityGeneratorProtocol.EntityGenerator generator = EntityGeneratorProtocol.getGenerator("grabber_codec");
        return generator.generateEntity(null);
    }

    private void parseConfig(JSONObject config) throws Exception {
        // A config without a timeline object is rejected before anything else is parsed.
        if (!JsonUtil.hasParameter(config, "timeline")) {
            throw new CodeMessageException(197135, "Stage没有timeline属性");
        }
        // parseResource sets the resourceId that parseVideoSource looks up.
        parseStageName(config);
        parseResource(config);
        // This must run before parseLength, which reads videoLength, videoSpeed and videoInfo set
        // here.
        parseVideoSource(config);
        // parseBase and parseStartPoint are BaseStage parsers. They run after the video source so
        // the timeline values can rely on the source data.
        parseBase(config);
        parseStartPoint(config);
        parseLength(config);
    }

    private void initTexture() {
        // The pure renderer takes RGBA data or a texture id. The YUV renderer takes planar data
        // and applies baseRotation itself.
        boolean usePureRender = needsAlignment || codecAvailable;
        if (usePureRender) {
            pureTexture = new PureSessiorTexture(true);
            pureTexture.setSourceWidthAndHeight(videoWidth, videoHeight);
            pureTexture.setViewportWidthAndHeight(videoWidth, videoHeight);
            // The buffer is only allocated if none exists yet. Its size follows the renderer
            // chosen above.
            if (frameBuffer == null) {
                frameBuffer = new byte[videoWidth * videoHeight * 4];
            }
        } else {
            yuvTexture = new YUVToRGBTexture(true, baseRotation);
            yuvTexture.setSourceWidthAndHeight(videoWidth, videoHeight);
            yuvTexture.setViewportWidthAndHeight(videoWidth, videoHeight);
            if (frameBuffer == null) {
                frameBuffer = new byte[videoWidth * videoHeight * 3 / 2];
            }
        }

        // The segment is labelled with this stage's name and id so consumers can tell segments
        // apart.
        frameSegment.stageName = stageName;
        frameSegment.stageId = stageId;
    }

    private void initGrabbers() throws Exception {
        // A missing "grabber" generator is a hard failure, because neither the video path nor the
        // audio path can run without it.
        EntityGeneratorProtocol.EntityGenerator generator = EntityGeneratorProtocol.getGenerator("grabber");
        if (generator == null) {
            throw new CodeMessageException(197130,
                "无法找到FFmpegGrabber，请确认已经引用了codec库，并进行了注册");
        }
        // Clearing the segment marks the buffer stale, so nothing is drawn until the first real
        // frame arrives.
        clearSegment();
        createAudioGrabber(generator);
        createGrabbers(generator);
        startGrabbers();
        resetTimestamps();
    }

    private void createAudioGrabber(EntityGeneratorProtocol.EntityGenerator generator) throws Exception {
        // 音频
        if (audioGrabber == null && hasAudio) {
            audioGrabber = generator.generateEntity(new Object[] {
                videoPath
            });
            if (audioGrabber == null) {
                throw new CodeMessageException(197131, "无法生成FFmpegGrabber对象");
            }
            audioGrabber.setImageMode(2);
            audioGrabber.setAudioChannels(2);
            audioGrabber.setSampleRate(44100);
            audioGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            // false 表示stage禁用视频抓取
            audioGrabber.setGrabEnable(false, true);
        }
    }

    private void createGrabbers(EntityGeneratorProtocol.EntityGenerator generator) throws Exception {
        // Chooses between a grabber polled inline during render and a background thread that
        // decodes ahead.
        if (useVideoGrabber) {
            createVideoGrabber(generator);
        } else {
            startGrabberThread();
        }
    }

    private void startGrabberThread() throws Exception {
        // The thread starts at once, but its grabber is only initialised once start() sets
        // initPending, and that happens on the task thread.
        grabberTask = new GrabberTask();
        grabberTask.openGrabber(videoPath);
        new Thread(grabberTask, "grabber_thread").start();
    }

    private void createVideoGrabber(EntityGeneratorProtocol.EntityGenerator generator) throws Exception {
        // 视频
        if (videoGrabber == null) {
            // The grabber is built at the output size from computeOutputSize, not necessarily the
            // file's native size.
            videoGrabber = generator.generateEntity(new Object[] {
                videoPath, videoWidth, videoHeight
            });
            if (videoGrabber == null) {
                throw new CodeMessageException(197131, "无法生成FFmpegGrabber对象");
            }
            if (needsAlignment) {
                videoGrabber.setImageMode(2);
            } else {
                videoGrabber.setImageMode(0);
            }
            videoGrabber.setAudioChannels(2);
            videoGrabber.setImageWidth(videoWidth);
            videoGrabber.setImageHeight(videoHeight);
            videoGrabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            videoGrabber.setGrabEnable(true, false);
        }
    }

    @Override
    protected void parseResource(JSONObject config) {
        // The resource id defaults to an empty string. parseVideoSource rejects the entry if its
        // path is empty.
        resourceType = "video";
        String resourceId = JsonUtil.getParameterFromJson(config, "resource_id", "");
        this.resourceId = resourceId;
    }

    private void parseVideoSource(JSONObject config) throws Exception {
        // The stage cannot exist without a resolvable file path, so a missing entry throws at
        // construction.
        ResourceEntry resourceEntry = ResourceManager.getInstance().getVideo(resourceId);
        if (resourceEntry == null || TextUtils.isEmpty(resourceEntry.path)) {
            throw new CodeMessageException(197122,
                "Video资源或输入路径为空，请检查Json。");
        }

        // 解析speed
        PercentageStruct percentageStruct = JsonUtil.parsePercentage(
            JsonUtil.getParameterFromJson(config, "speed", "1"));

        // A speed of "50%" becomes 0.5, and a plain "2" stays 2.
        videoSpeed = percentageStruct.isPercentage ? percentageStruct.value / 100 : percentageStruct.value;
        videoDegree = JsonUtil.getParameterFromJson(config, "degree", 0);

        videoInfo = new VideoInfo();
        videoInfo.preset_orient = videoDegree;
        videoInfo.preset_speed = videoSpeed;

        videoPath = resourceEntry.path;
        // If the data source is rejected, the retriever is released before the stage error is
        // thrown.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
        } catch (IllegalArgumentException e) {
            mediaMetadataRetriever.release();
            throw new CodeMessageException(197123,
                "视频输入原路径解析出错：" + videoPath);
        }
        // A missing metadata key makes valueOf throw NumberFormatException, which ends
        // construction.
        videoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        videoDuration = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        videoOrient = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // Any non-empty HAS_AUDIO value counts as having audio, and that value decides whether an
        // audio grabber is created.
        hasAudio = !TextUtils.isEmpty(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));

        // videoInfo keeps the file's native size. The fields below are then replaced with the
        // scaled output size.
        videoInfo.url = videoPath;
        videoInfo.duration = videoDuration;
        videoInfo.orient = videoOrient;
        videoInfo.width = videoWidth;
        videoInfo.height = videoHeight;
        mediaMetadataRetriever.release();

        // 计算输出尺寸
        int[] size = computeOutputSize(videoWidth, videoHeight, false);
        videoWidth = size[0];
        videoHeight = size[1];
        // Adding 360 keeps the result non-negative. For example, degree -90 with orient 0 gives
        // 270, and degree 90 with orient 270 gives 720 % 360 = 0.
        baseRotation = (videoDegree + videoOrient + 360) % 360;
        if (videoDuration <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            throw new CodeMessageException(197124, "Video资源解析出错，Duration：" + videoDuration
                + "，Width：" + videoWidth + "，Height：" + videoHeight);
        }
        // 视频尺寸未8对齐
        if (videoWidth % 8 != 0 || videoHeight % 8 != 0) {
            needsAlignment = true;
        }
        duration = videoDuration;
        videoFromEnd =  JsonUtil.getParameterFromJson(config, "from_end", false);
        percentageStruct = JsonUtil.parsePercentage(
            JsonUtil.getParameterFromJson(config, "start_point", "0"));
        videoStartPoint = percentageStruct.value;
        videoStartIsPercentage = percentageStruct.isPercentage;
        // A percentage start must fall in [0, 100). For example, 25% of a 10000 ms file starts at
        // 2500.
        if (videoStartIsPercentage) {
            if (videoStartPoint < 0 || videoStartPoint >= 100) {
                throw new CodeMessageException(197125, "videoStartPoint不合法，videoStartPoint："
                    + videoStartPoint + "%");
            }
            this.absoluteVideoStart = (long) (videoDuration * videoStartPoint / 100);
        } else {
            if (videoStartPoint < 0 || videoStartPoint > videoDuration) {
                throw new CodeMessageException(197125, "videoStartPoint不合法，videoStartPoint："
                    + videoStartPoint + "，videoDuration：" + videoDuration);
            }
            this.absoluteVideoStart = (long) videoStartPoint;
        }
        // From here on videoStartPoint is in ms, whichever form the config used.
        videoStartPoint = absoluteVideoStart;

        percentageStruct = JsonUtil.parsePercentage(
            JsonUtil.getParameterFromJson(config, "length", "0"));
        videoLength =  percentageStruct.value;
        videoLengthIsPercentage = percentageStruct.isPercentage;

        // Zero or a negative value is rejected before any percentage is resolved.
        if (videoLength <= 0) {
            throw new CodeMessageException(197126, "videoLength = " + videoLength
                + "，无效，videoLength长度或百分比必须大于零。");
        }
        if (videoLengthIsPercentage) {
            if (videoLength > 100) {
                throw new CodeMessageException(197126, "videoLength = " + videoLength
                    + "%，无效，videoLength百分比不可超过100%");
            }
            // For example, 50% of a 10000 ms file gives 5000. Absolute values are truncated to
            // whole ms.
            videoLength = (long) (videoDuration * videoLength / 100);
        } else {
            videoLength = (long) videoLength;
        }

        // 截取长度不超过视频结尾
        if (videoLength + videoStartPoint > videoDuration) {
            videoLength = (videoDuration - videoStartPoint);
        }

        // Seek缓存帧数控制在20到60之间
        long tmp = (int) (videoLength / seekInterval * videoSpeed);
        if (tmp < 20) {
            seekInterval = (long) (videoLength / 20);
        } else if (tmp > 60) {
            seekInterval = (long) (videoLength / 60);
        }

    }

    @Override
    protected void parseLength(JSONObject config) throws Exception {
        // The timeline length is separate from the source length in the top-level config.
        String lengthConfig = JsonUtil.getParameterFromJson(config.getJSONObject("timeline"), "length", "");
        // Length为空或为空值，使用videoLength计算
        if (TextUtils.isEmpty(lengthConfig)) {
            // Without a timeline length, the stage lasts as long as the source clip takes to play
            // at videoSpeed. For example, 6000 ms at speed 2 lasts 3000 ms.
            length =  videoLength / videoSpeed;
            lengthIsPercentage = false;
        } else {
            PercentageStruct percentageStruct = JsonUtil.parsePercentage(lengthConfig);
            length = percentageStruct.value;
            lengthIsPercentage = percentageStruct.isPercentage;
            if (length <= 0) {
                throw new CodeMessageException(131333,
                    "Length非法，length = " + length + "无效，其长度或百分比必须大于零。");
            }
            // crop_duration is recorded only when the timeline length is given explicitly.
            videoInfo.crop_duration = (float) length;
        }
    }

    @Override
    public void onAdded(RenderContext rContext) {
        super.onAdded(rContext);
        LogUtils.i("VideoStage", "onAdded needInitGrabber " + needInitGrabber + " useSeekRealtime " + useSeekRealtime);
        // Added后重新进行构建
        removed = false;
        resetSegment(rContext);
        // The non-short-circuit & still evaluates both flags. Grabbers are restarted from
        // absoluteVideoStart only in realtime mode after a removal, and they catch up when the
        // stage is not paused.
        if (needInitGrabber & useSeekRealtime) {
            restartGrabbers(!paused);
            resetTimestamps();
        }
        // Inside GrabberTask, true means keep decoding, so playEnabled decides whether the thread
        // grabs frames after being added.
        setGrabberPaused(playEnabled, rContext);
    }

    @Override
    public void beforeRender(RenderContext rContext) {

    }

    @Override
    public void afterRender(RenderContext rContext) {

    }

    @Override
    public void pausedRender() {
        LogUtils.i("VideoStage", "pauseRender");
        paused = true;
        // 停止Grabber线程
        pauseGrabbers();
        // 启动Seek帧预抓取
        updateSeek(false, true);
    }

    @Override
    public void resumedRender() {
        LogUtils.i("VideoStage", "resumedRender");
        paused = false;
        // 继续Grabber线程
        resumeGrabbers();
        // 停止Seek帧预抓取并记录进度
        updateSeek(true, true);
    }

    @Override
    public void onRemoved(RenderContext rContext) {
        super.onRemoved(rContext);
        LogUtils.i("VideoStage", "onRemoved");
        // 清除render相关数据
        needInitGrabber = true;
        paused = true;
        removed = true;
        // 停止Grabber线程
        stopGrabbers();
        updateSeek(false, false);

        clearSegment();
    }

    @Override
    public void repreparedRender(boolean force) {
        LogUtils.i("VideoStage", "repreparedRender useSeekRealtime " + useSeekRealtime);
        // codec接口采用seek实时解码
        if (!useSeekRealtime) {
            needInitGrabber = false;
            restartGrabbers(force);
            resetTimestamps();
        }
    }

    private void resetSegment(RenderContext rContext) {
        // Both segment clocks start at absoluteVideoStart so the first grab after being added
        // begins at the clip start.
        frameSegment.reset();
        frameSegment.lastAudioTimeStamp = frameSegment.lastVideoTimeStamp = absoluteVideoStart;
    }

    private void setGrabberPaused(boolean paused, RenderContext rContext) {
        // The render size is published before the task's running state changes.
        applyRenderSize(rContext);
        if (grabberTask != null) {
            grabberTask.setPaused(paused);
        }
    }

    private void applyRenderSize(RenderContext rContext) {
        // Publishes the output size and the combined rotation to the render context. The bundle's
        // texture id is left for the renderer to fill.
        TextureBundle bundle = this.textureBundle;
        bundle.width = this.outputWidth;
        bundle.height =  this.outputHeight;
        bundle.orientation = baseRotation;
        renderContextHelper.setRawWidth(rContext, bundle.width);
        renderContextHelper.setRawHeight(rContext, textureBundle.height);
        renderContextHelper.setRawDegree(rContext, textureBundle.orientation);
    }

    private void clearSegment() {
        // Queued audio frames are handed back to the releaser before the reset drops the
        // references to them.
        if (frameSegment != null) {
            for (BaseFrame audioFrame : frameSegment.audioQueue) {
                frameReleaser.release(audioFrame);
            }
            frameSegment.reset();
        }
        // 标记帧数据失效
        bufferStale = true;
    }

    private void resetTimestamps() {
        seekAudioTimestamp = -1;
        seekVideoTimestamp = -1;
        frameCounter = 1;
        // renderTimestamp is also the clock for the silent frames generated when there is no audio
        // track.
        videoRenderTimestamp = 0;
        renderTimestamp = 0;
    }

    private void startGrabbers() throws Exception {
        if (audioGrabber != null) {
            audioGrabber.init();
        }
        if (useVideoGrabber) {
            videoGrabber.init();
        } else {
            // For the threaded path this only flags initialisation. The grabber is actually
            // initialised on the task thread.
            grabberTask.start();
        }
    }

    private void restartGrabbers(boolean seek) {
        // Failures are printed and swallowed, so a failed restart leaves the previous grabber
        // state in place.
        try {
            if (audioGrabber != null) {
                // Each restart refreshes the audio details in videoInfo from the grabber's own
                // reported values.
                audioGrabber.restart(absoluteVideoStart);
                videoInfo.audio_sample_rate = audioGrabber.getSelfSampleRate();
                videoInfo.audio_bitrate = audioGrabber.getAudioBitrate();
                videoInfo.audio_mine = audioGrabber.getAudioMime();
            }
            if (useVideoGrabber) {
                videoGrabber.restart(absoluteVideoStart);
                videoInfo.video_bitrate = videoGrabber.getVideoBitrate();
                videoInfo.fps = videoGrabber.getFrameRate();
                videoInfo.video_mine = videoGrabber.getVideoMime();
            } else {
                // In realtime mode this blocks the caller on the seek latch until the task thread
                // has restarted. Otherwise no latch is created and it returns immediately.
                grabberTask.restartAt(absoluteVideoStart, seek);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseGrabbers() {
        if (grabberTask != null) {
            grabberTask.setPaused(false);
        }
    }

    private void resumeGrabbers() {
        if (grabberTask != null) {
            grabberTask.setPaused(true);
        }
    }

    private void stopGrabbers() {
        if (grabberTask != null) {
            grabberTask.setPaused(false);
            grabberTask.requestStop();
        }
        if (videoGrabber != null) {
            videoGrabber.stop();
        }
        if (audioGrabber != null) {
            audioGrabber.stop();
        }
    }

    @Override
    public FrameSegment render(RenderContext rContext) {
        initRenderTextures();
        if (removed) {
            return frameSegment;
        }
        // 检查挂起的释放请求
        if (checkPendingRelease()) {
            return frameSegment;
        }
        // 尝试在seek状态直接渲染数据帧
        if (renderSeekFrame()) {
            return renderFrame(rContext);
        }
        // 处理挂起的Seek
        boolean doSeek = applyPendingSeeks();
        if (!removed && doSeek) {
            return frameSegment;
        }
        // 处理帧
        boolean doRender = grabFrameForRender(rContext);
        if (!removed && doRender) {
            return renderFrame(rContext);
        }
        return frameSegment;
    }

    private void initRenderTextures() {
        // Texture setup is deferred to the first render and skipped once release has begun.
        if (needsTextureInit && !released && !releaseRequested) {
            needsTextureInit = false;
            if (pureTexture != null) {
                pureTexture.onAdded(videoWidth, videoHeight);
            }
            if (yuvTexture != null) {
                yuvTexture.onAdded(videoWidth, videoHeight);
            }
        }
    }

    private boolean renderSeekFrame() {
        // This path runs only when paused, seek-enabled and both seek targets are pending.
        if (!seekEnabled || !paused || seekVideoTimestamp == -1 || seekAudioTimestamp == -1) {
            return false;
        }
        // These pending seek values stay set, so every paused render repeats the request.
        // GrabberTask.seekGrab returns early when its last timestamp already equals the target.
        if (useSeekRealtime) {
            long videoTimestamp = Math.max(0, seekVideoTimestamp);
            long audioTimestamp = Math.max(0, seekAudioTimestamp);
            frameSegment.lastVideoTimeStamp = videoTimestamp;
            frameSegment.lastAudioTimeStamp = audioTimestamp;
            try {
                if (useVideoGrabber) {
                    videoGrabber.setTimestamp(videoTimestamp);
                } else {
                    // In realtime mode this blocks until the task thread has decoded one frame at
                    // the target, so the frame is ready to draw when this returns.
                    grabberTask.seekAsync(videoTimestamp);
                }
            } catch (Exception e) {
                LogUtils.e("VideoGrabberTask", e.getMessage());
            }
        } else {
            // Otherwise the last frame is shown again, which seekTo may have just replaced with a
            // prefetched thumbnail.
            if (latestFrame != null) {
                long deltaTime = (long) (1000 / getFrameRate());
                long timestamp = latestFrame.getTimeStamp();
                frameSegment.videoFrame = latestFrame;
                frameSegment.lastGap = deltaTime;
                frameSegment.lastVideoTimeStamp = timestamp;
            }
        }
        return true;
    }

    private boolean applyPendingSeeks() {
        // Pending seeks wait until playback resumes, so while paused they are left to
        // renderSeekFrame.
        if (paused) {
            return false;
        }
        boolean seeked = false;
        // 更新视频Seek
        boolean seekVideo = false;
        if (seekVideoTimestamp != -1) {
            // Targets are clamped below at the clip start, so a seek to 0 on a clip starting at
            // 2000 restarts at 2000.
            long timestamp = Math.max(absoluteVideoStart, seekVideoTimestamp);
            frameSegment.lastVideoTimeStamp = timestamp;
            try {
                if (useVideoGrabber) {
                    videoGrabber.restart(timestamp);
                } else {
                    grabberTask.seekTo(timestamp);
                }
                // The pending value is cleared only on success, so a seek that throws is retried
                // on the next render.
                seekVideoTimestamp = -1;
            } catch (Exception e) {
                LogUtils.e("VideoGrabberTask", e.getMessage());
            }
            seekVideo = true;
        }

        // 更新音频Seek
        boolean seekAudio = false;
        if (seekAudioTimestamp != -1) {
            long timestamp = Math.max(absoluteVideoStart, seekAudioTimestamp);
            frameSegment.lastAudioTimeStamp = timestamp;
            try {
                audioGrabber.restart(timestamp);
                seekAudioTimestamp = -1;
            } catch (Exception e) {
                LogUtils.e("AudioGrabber", e.getMessage());
            }
            seekAudio = true;
        }
        // 音频视频均完成Seek后再走正常流程
        if (seekVideo && seekAudio) {
            seeked = true;
        }
        return seeked;
    }

    private synchronized boolean grabFrameForRender(RenderContext rContext) {
        // The rendering flag also tells requestRelease to defer teardown until this method has
        // finished.
        if (rendering) {
            return false;
        }
        rendering = true;
        BaseFrame frame = null;
        try {
            // A scratch frame is created each pass and always released in finally, even on early
            // return.
            frame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame", null);
            if (frame == null) {
                return false;
            }
            if (absoluteChanged) {
                // The first pass after the window moves returns without grabbing, so the grab
                // after it uses the new bounds.
                absoluteChanged = false;
                return false;
            }
            // 计算当前渲染对应的视频时间
            double totalSpeed = speed * videoSpeed;
            // For example, absoluteVideoStart 2000, render time 11000, absoluteStartPoint 10000
            // and total speed 2 give a source target of 2000 + 1000 * 2 = 4000.
            videoRenderTimestamp = (long) (absoluteVideoStart + (rContext.getRenderAbsoluteDur() - absoluteStartPoint) * totalSpeed);
            // 处理视频抓取
            if (seekVideoTimestamp != -1) {
                // Grabbing waits while a video seek is pending, because applyPendingSeeks must
                // move the decoder first.
                return false;
            }
            long baseTimeStamp = frameSegment.lastVideoTimeStamp;
            long deltaTime = (long) (1000 / getFrameRate());
            if (useVideoGrabber) {
                // 抓取到当前渲染时间点的视频帧
                long grabberEndTime = Math.min(videoRenderTimestamp, absoluteVideoEnd);
                while (baseTimeStamp <= grabberEndTime && !videoGrabber.isAlreadyAtEnd()) {
                    if (videoGrabber.grabFrame(frame)) {
                        baseTimeStamp = frame.getTimeStamp();
                        updateLatestFrame(frame, true);
                    }
                }
            }
            // On the threaded path, latestFrame was filled by GrabberTask. Here the segment only
            // points at it and records its timestamp.
            if (latestFrame != null) {
                long timestamp = latestFrame.getTimeStamp();
                frameSegment.videoFrame = latestFrame;
                frameSegment.lastGap = deltaTime;
                frameSegment.lastVideoTimeStamp = timestamp;
            }
            // 处理音频抓取
            if (seekAudioTimestamp != -1) {
                return false;
            }
            long lastTimeStamp = frameSegment.lastAudioTimeStamp;
            // Starting from the smaller value keeps a clock that ran past the target from skipping
            // the loop wrongly.
            long timestamp = Math.min(lastTimeStamp, videoRenderTimestamp);
            while (timestamp < videoRenderTimestamp && timestamp <= absoluteVideoEnd) {
                // With no audio track, silent frames are queued at a fixed 23.22 step of
                // renderTimestamp until the stage-relative video time. A video frame at 2100 with
                // start 2000 produces frames at 0, 23.22, 46.44, 69.66 and 92.88.
                if (!hasAudio && frameSegment.videoFrame != null) {
                    // 无音轨时按视频进度补充空音频帧
                    while (renderTimestamp <= frameSegment.videoFrame.getTimeStamp() - absoluteVideoStart) {
                        EmptyAudioFrame frame1 = new EmptyAudioFrame();
                        frame1.setTimeStamp((long) (renderTimestamp));
                        frame1.setAbsoluteTimeStamp((long) (renderTimestamp));
                        frameSegment.audioQueue.offer(frame1);
                        renderTimestamp += 23.22F;
                    }
                    break;
                }
                // A failed grab ends the audio loop, but the pass still returns true and the video
                // frame is still drawn.
                if (!audioGrabber.grabFrame(frame)) {
                    Log.e("audioGrab", "Stage 抓取音频失败");
                    break;
                }
                long frameTimeStamp = frame.getTimeStamp();
                // A timestamp that moves backwards, for example after a restart, abandons the pass
                // without counting a frame.
                if (frameTimeStamp < lastTimeStamp) {
                    return false;
                }
                // Only frames that carry audio move the loop's clock forward. Other frames just
                // loop again.
                if (frame.hasAudioFrame()) {
                    processAudioFrame(frame, frameTimeStamp);
                    timestamp = frameTimeStamp;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            frameReleaser.release(frame);
            rendering = false;
        }
        frameCounter++;
        return true;
    }

    private void processAudioFrame(BaseFrame frame, long timeStamp) throws Exception {
        // When the combined speed is not 1, samples first go through soundTouch at that tempo, so
        // the output length changes.
        double totalSpeed = speed * videoSpeed;
        short[] data = frame.getAudioData();
        if (soundTouch != null && totalSpeed != 1) {
            soundTouch.setTempo((float) totalSpeed);
            data = soundTouch.processChunk(data, data.length);
        }
        short[] buffer = data;
        int sum = 0;
        int eachLength = 2048;
        // Leftover samples from the previous call sit at the front of audioBuffer. This call's
        // data is appended until the buffer holds 2048.
        int offset = audioBuffer.position();
        int copyLength = Math.min(eachLength - offset, buffer.length - sum);

        if (audioBuffer.position() <= eachLength) {
            audioBuffer.put(buffer, sum, copyLength);
            sum += copyLength;
        }

        long curTime = timeStamp;
        int offset_index = 0;
        // 每凑满2048个采样输出一个音频帧
        while (audioBuffer.position() >= eachLength) {
            // A chunk past the clip end is dropped, but the buffer is still cleared and refilled.
            if (curTime <= absoluteVideoEnd) {
                BaseFrame cFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame", new Object[] {
                    frame
                });
                if (cFrame != null) {
                    // Maps source time to timeline time and adds the chunk index so chunks from
                    // one input frame stay ordered. With curTime 5000, start 2000 and stage start
                    // 10000, the chunks are stamped 13000, 13001 and so on.
                    cFrame.setAbsoluteTimeStamp(curTime - absoluteVideoStart + absoluteStartPoint + offset_index);
                    cFrame.setType(2);
                    cFrame.setVolume(this.volume);
                    // The copy covers the whole 2048-sample backing array, which the next clear
                    // and put will overwrite.
                    short[] bufferCopy = Arrays.copyOf(audioBuffer.array(), audioBuffer.array().length);

                    cFrame.copyAudio(bufferCopy);
                    frameSegment.audioQueue.offer(cFrame);
                    frameSegment.lastAudioTimeStamp = curTime;
                }
            }
            ((Buffer) audioBuffer).clear();
            if (sum < buffer.length) {
                copyLength = Math.min(eachLength, buffer.length - sum);
                audioBuffer.put(buffer, sum, copyLength);
                sum += copyLength;
            }
            offset_index++;
        }
    }

    private FrameSegment renderFrame(RenderContext rContext) {
        // Holding frameLock keeps grabber threads from swapping latestFrame while it is being
        // copied. updatingFrame drops passes that overlap.
        synchronized (frameLock) {
            if (updatingFrame) {
                return frameSegment;
            }
            updatingFrame = true;
            if (latestFrame != null) {
                // The pixel data is copied on every pass. The codec path also takes the frame's
                // texture id, and the unaligned path turns the frame into a texture.
                latestFrame.copyDataToParam(this.frameBuffer);
                if (codecAvailable) {
                    textureId = latestFrame.getTextureId();
                }
                if (needsAlignment) {
                    textureId = latestFrame.toTexture(textureId);
                }
                if (!bufferStale) {
                    boolean usePureRender = needsAlignment || codecAvailable;
                    // Raw-size or unaligned frames are drawn from textureId. Reduced seek frames
                    // on the pure path are uploaded from frameBuffer instead.
                    boolean useTexture = (useRawSize || needsAlignment);
                    if (usePureRender) {
                        renderPureTexture(useTexture);
                    } else {
                        renderYuvTexture();
                    }
                    renderContextHelper.setTexture(rContext, "stage", stageId, textureBundle);
                } else {
                    // A stale buffer publishes texture -1, so no old picture is drawn after a
                    // clear.
                    TextureBundle bundle = new TextureBundle(-1, 0, 0, 0);
                    renderContextHelper.setTexture(rContext, "stage", stageId, bundle);
                }
            }
            updatingFrame = false;
            // The segment timestamp is set even when there is no frame yet, so callers can still
            // advance.
            frameSegment.frameAbsoluteTimestamp = rContext.getRenderAbsoluteDur();
            return frameSegment;
        }
    }

    private void renderPureTexture(boolean useTexture) {
        if (pureTexture != null) {
            // Source size follows the last frame: the native size for raw frames, or seekWidth x
            // seekHeight for prefetched thumbnails.
            pureTexture.setSourceWidthAndHeight(useRawSize ? videoWidth : seekWidth, useRawSize ? videoHeight : seekHeight);
            pureTexture.setViewportWidthAndHeight(videoWidth, videoHeight);
            pureTexture.setPreviewDegree(baseRotation + degree);
            pureTexture.setDisplayMode(displayMode);
            if (useTexture) {
                pureTexture.onTextureInput(textureId);
            } else {
                pureTexture.setData(frameBuffer);
            }
            // For 90 or 270 degree previews the output axes swap. A 1280x720 output with degree 90
            // renders at 720x1280.
            pureTexture.onRender(textureBundle, degree % 180 == 0 ? outputWidth : outputHeight,
                degree % 180 == 0 ? outputHeight : outputWidth);
        }
    }

    private void renderYuvTexture() {
        if (yuvTexture != null) {
            // Same size and rotation rules as the pure path, but the data always comes from
            // frameBuffer.
            yuvTexture.setSourceWidthAndHeight(useRawSize ? videoWidth : seekWidth, useRawSize ? videoHeight : seekHeight);
            yuvTexture.setViewportWidthAndHeight(videoWidth, videoHeight);
            yuvTexture.setPreviewDegree(baseRotation + degree);
            yuvTexture.setDisplayMode(displayMode);
            yuvTexture.setData(frameBuffer);
            yuvTexture.onRender(textureBundle, degree % 180 == 0 ? outputWidth : outputHeight,
                degree % 180 == 0 ? outputHeight : outputWidth);
        }
    }

    private void updateLatestFrame(BaseFrame otherFrame, boolean useRawSize) throws Exception {
        // The first call creates latestFrame at the output size and image mode. Later calls copy
        // into that same object, so readers keep one stable reference.
        synchronized (frameLock) {
            if (latestFrame == null) {
                latestFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame",
                    new Object[] {
                        otherFrame, videoWidth, videoHeight, needsAlignment ? 2 : 0
                    });
            } else {
                latestFrame.copyFrame(otherFrame, false);
            }
            // Records whether this frame came from a full-size grabber or from the seek cache, and
            // the render paths pick source dimensions from it.
            this.useRawSize = useRawSize;
            bufferStale = false;
        }
    }

    private void requestRelease() {
        // If a grab is in progress, teardown is deferred to the next render through
        // checkPendingRelease.
        if (!rendering) {
            doRelease();
        } else {
            releaseRequested = true;
        }
    }

    private boolean checkPendingRelease() {
        // A pending release consumes the render pass and returns the segment without drawing.
        if (releaseRequested) {
            doRelease();
            return true;
        }
        return false;
    }

    private void doRelease() {
        // The released flag makes repeat calls do nothing.
        if (released) {
            return;
        }
        released = true;
        LogUtils.i("VideoStage", "doRelease");
        // seek 缓存清除
        clearSeekFrames();
        // 清除渲染
        if (pureTexture != null) {
            pureTexture.release();
        }
        if (yuvTexture != null) {
            yuvTexture.release();
        }
        // 关闭Grabber
        if (grabberTask != null) {
            grabberTask.setPaused(false);
            // Blocks until the task thread has left its loop and released its grabber, using the
            // stop latch.
            grabberTask.requestRelease();
            grabberTask = null;
        }
        if (seekerTask != null) {
            // This only cancels the seeker. Its own thread releases its grabber when the loop
            // ends.
            seekerTask.getSeekPosition();
            seekerTask = null;
        }
        if (videoGrabber != null) {
            videoGrabber.release();
            videoGrabber = null;
        }
        if (audioGrabber != null) {
            audioGrabber.release();
            audioGrabber = null;
        }
        if (latestFrame != null) {
            frameReleaser.release(latestFrame);
        }
        frameBuffer = null;
        // playEnabled returns to its initial value.
        playEnabled = true;
    }

    private void clearSeekFrames() {
        // Every cached thumbnail is handed back to the releaser before the map is emptied.
        if (seekFrames != null && seekFrames.size() > 0) {
            for (Map.Entry<Long, BaseFrame> entry : seekFrames.entrySet()) {
                BaseFrame frame = entry == null ? null : entry.getValue();
                frameReleaser.release(frame);
            }
            seekFrames.clear();
        }
    }

    private int[] computeOutputSize(int width, int height, boolean limitSize) {
        // The size is reduced only on the codec path, and only when both dimensions exceed the
        // output. Axes are swapped for 90 and 270 degree orientation, and the smaller ratio keeps
        // the result covering the output. For example, 1920x1080 into 1280x720 has ratios of 1.5
        // and 1.5, giving 1280x720.
        boolean scale = false;
        float scaleX;
        float scaleY;
        float ratio;
        if (videoOrient == 90 || videoOrient == 270) {
            if (height > outputWidth && width > outputHeight) {
                scale = true;
            }
            scaleX = (float) height / outputWidth;
            scaleY = (float) width / outputHeight;
            ratio = Math.min(scaleX, scaleY);
        } else {
            if (width > outputWidth && height > outputHeight) {
                scale = true;
            }
            scaleX = (float) width / outputWidth;
            scaleY = (float) height / outputHeight;
            ratio = Math.min(scaleX, scaleY);
        }
        scale = codecAvailable && scale;
        int renWidth = scale ? (int) (width / ratio) : width;
        int renHeight = scale ? (int) (height / ratio) : height;
        // The seek path tries dividing by 4 and then by 2, keeping the first result at least 360
        // on each side and a multiple of 8. For example, 1280x720 fails at 320x180 and becomes
        // 640x360. The raw size is tested but the scaled size is divided.
        if (limitSize && width >= 720 && width % 2 == 0 && height >= 720 && height % 2 == 0) {
            int[] divisors = new int[] {
                4, 2
            };
            for (int div : divisors) {
                int compareWidth = renWidth / div;
                int compareHeight = renHeight / div;
                if (compareWidth >= 360 && compareWidth % 8 == 0 && compareHeight >= 360 && compareHeight % 8 == 0) {
                    renWidth = compareWidth;
                    renHeight = compareHeight;
                    break;
                }
            }
        }
        Log.w("WT", "updateFrameSegment: outputWidth " + outputWidth + " outputHeight " + outputHeight);
        Log.w("WT", "getSutifiedSize: sutifiedWidth " + renWidth + " sutifiedHeight " + renHeight);
        return new int[] {
            renWidth, renHeight
        };
    }

    private void openSeekLatch() {
        // A latch is created only in realtime mode. Without it, awaitSeekLatch returns
        // immediately.
        if (seekLatch == null && useSeekRealtime) {
            seekLatch = new CountDownLatch(1);
        }
    }

    private void awaitSeekLatch() {
        // Blocks the caller until the task thread counts down. The field is then cleared, so the
        // next request gets a new latch.
        try {
            if (seekLatch != null) {
                seekLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            seekLatch = null;
        }
    }

    private void releaseSeekLatch() {
        if (seekLatch != null) {
            seekLatch.countDown();
        }
    }

    private void openStopLatch() {
        // Only requestRelease uses this latch, to wait for the task thread to finish.
        if (stopLatch == null) {
            stopLatch = new CountDownLatch(1);
        }
    }

    private void awaitStopLatch() {
        // Also cleared after waiting, including when the wait is interrupted.
        try {
            if (stopLatch != null) {
                stopLatch.await();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            stopLatch = null;
        }
    }

    private void releaseStopLatch() {
        if (stopLatch != null) {
            stopLatch.countDown();
        }
    }

    /**
     * Decodes a reduced-size copy of the clip from start to end on its own thread and stores one
     * frame per seekInterval bucket. getSeekPosition cancels it.
     */
    private class SeekerTask implements Runnable {
        private long seekStart = 0;
        private long seekEnd = 0;
        private long seekPosition = 0;
        private boolean cancelled = false;
        private IGrabber seekGrabber;

        /**
         * The grabber is opened on the calling thread, so seekWidth and seekHeight are set before
         * the thread starts.
         */
        void seek(String url, long start, long end) throws Exception {
            this.seekStart = start;
            this.seekEnd = end;
            openSeekGrabber(url);
        }

        // 停止预抓取并返回已抓取到的位置
        long getSeekPosition() {
            cancelled = true;
            return seekPosition;
        }

        @Override
        public void run() {
            try {
                startSeekGrabber();
                BaseFrame frame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame", new Object[0]);
                boolean ret = true;
                while (!cancelled && ret) {
                    ret = grabNextFrame(frame);
                }
                FrameReleaser.getInstance().release(frame);
            } catch (Exception e) {
                LogUtils.e("VideoSeeker", "graber ERROR: " + e.getMessage());
            } finally {
                releaseSeekGrabber();
            }
        }

        private void openSeekGrabber(String url) throws Exception {
            // Uses the size-limited variant, and the chosen size is written to the stage fields
            // the render paths read.
            int[] size = computeOutputSize(videoWidth, videoHeight, true);
            seekWidth = size[0];
            seekHeight = size[1];
            EntityGeneratorProtocol.EntityGenerator generator = EntityGeneratorProtocol.getGenerator("grabber");
            seekGrabber = generator.generateEntity(new Object[] {
                url, seekWidth, seekHeight
            });
            if (seekGrabber == null) {
                throw new CodeMessageException(197131, "无法生成FFmpegGrabber对象");
            }
            if (needsAlignment) {
                seekGrabber.setImageMode(2);
            } else {
                seekGrabber.setImageMode(0);
            }
            Log.d("VideoStage", "seek size w=" + seekWidth + " h=" + seekHeight + " raw w=" + videoWidth + " h="
                + videoHeight);
            // Texture mode is turned off so thumbnails keep their pixel data, which renderFrame
            // uploads from frameBuffer.
            seekGrabber.useTextureMode(false);
            seekGrabber.setImageWidth(seekWidth);
            seekGrabber.setImageHeight(seekHeight);
            seekGrabber.setSampleFormat(5);
            seekGrabber.setGrabEnable(true, false);
        }

        private void startSeekGrabber() throws Exception {
            seekGrabber.start();
            // A start of 0 plays from the beginning without an explicit seek.
            if (seekStart != 0) {
                seekGrabber.setTimestamp(seekStart);
            }
        }

        private boolean grabNextFrame(BaseFrame frame) throws Exception {
            boolean ret = seekGrabber.grabFrame(frame);
            if (ret) {
                long pts = frame.getTimeStamp();
                // Only the first frame in each bucket is copied, and bucket 0 is never cached.
                // With a 500 ms interval, pts 1730 lands in bucket 3.
                if (seekFrames.get(pts / seekInterval) == null && pts / seekInterval != 0) {
                    BaseFrame cFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame",
                        new Object[] {
                            frame
                        });
                    seekFrames.put(pts / seekInterval, cFrame);
                }
                long alignedPts = pts / seekInterval * seekInterval;
                // The position moves to the bucket start only when the frame is past the current
                // position. For example, pts 1730 moves it to 1500.
                seekPosition = seekPosition >= pts ? seekPosition : alignedPts;
            }
            return seekPosition < seekEnd;
        }

        private void releaseSeekGrabber() {
            if (seekGrabber != null) {
                seekGrabber.release();
            }
        }

    }

    private class GrabberTask implements Runnable {
        /**
         * Polls the flags set from other threads in a fixed priority: stop, async seek, seek,
         * restart, decode (when paused is true), and otherwise a 10 ms sleep. The seek latch
         * releases callers once each request is handled.
         */
        private IGrabber grabber;
        private volatile boolean paused;
        private volatile boolean stopRequested;
        private volatile boolean releaseRequested;
        private volatile boolean restartRequested;
        private volatile boolean catchUpOnRestart;
        private volatile boolean pendingRestart;
        private volatile boolean seekPending;
        private long lastTimestamp;
        private volatile boolean initPending = false;
        private long seekTarget = -1;
        private volatile boolean exited = false;

        void openGrabber(String url) throws Exception {
            // Builds the grabber on the caller's thread, but initialisation waits for the loop.
            createStreamGrabber(url);
            paused = false;
        }

        public void start() {
            // Initialisation is picked up by the next loop iteration on the task thread.
            initPending = true;
        }

        void setPaused(boolean paused) {
            this.paused = paused;
        }

        void restartAt(long start, boolean seek) {
            // Blocks the caller until the loop has restarted and, if seek is true, decoded up to
            // the start point.
            openSeekLatch();
            paused = false;
            stopRequested = false;
            releaseRequested = false;
            restartRequested = true;
            catchUpOnRestart = seek;
            seekTarget = start;
            lastTimestamp = -1;
            awaitSeekLatch();
        }

        void seekTo(long start) {
            // Like restartAt but without catching up. It is served before restartRequested.
            openSeekLatch();
            stopRequested = false;
            pendingRestart = true;
            seekTarget = start;
            awaitSeekLatch();
        }

        void seekAsync(long start) {
            // Waits like seekTo when a seek latch exists. It returns after the loop has decoded
            // one frame at the target.
            openSeekLatch();
            stopRequested = false;
            seekPending = true;
            seekTarget = start;
            awaitSeekLatch();
        }

        void requestStop() {
            stopRequested = true;
            paused = false;
            lastTimestamp = -1;
        }

        void requestRelease() {
            // If the thread has already exited, the latch is counted down here so the wait cannot
            // block. Otherwise the loop's finally counts it down.
            openStopLatch();
            releaseRequested = true;
            paused = false;
            lastTimestamp = -1;
            if (exited) {
                releaseStopLatch();
            }
            awaitStopLatch();
        }

        @Override
        public void run() {
            BaseFrame frame = null;
            try {
                frame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame", new Object[0]);
                while (!releaseRequested) {
                    if (initPending) {
                        initPending = false;
                        // Grabber initialisation and the videoInfo stream details run on this
                        // thread.
                        grabber.init();
                        videoInfo.video_bitrate = grabber.getVideoBitrate();
                        videoInfo.fps = grabber.getFrameRate();
                        videoInfo.video_mine = grabber.getVideoMime();
                    }
                    if (stopRequested) {
                        stopGrabber();
                        stopRequested = false;
                    } else if (seekPending) {
                        seekGrab(frame);
                        seekPending = false;
                        releaseSeekLatch();
                    } else if (pendingRestart) {
                        restartGrabber();
                        pendingRestart = false;
                        releaseSeekLatch();
                    } else if (restartRequested) {
                        restartGrabber();
                        if (catchUpOnRestart) {
                            catchUpTo(frame);
                            catchUpOnRestart = false;
                        }
                        restartRequested = false;
                        releaseSeekLatch();
                    } else if (paused) {
                        grabFrames(frame);
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                releaseGrabber();
                if (frame != null) {
                    frameReleaser.release(frame);
                }
                exited = true;
                releaseSeekLatch();
                releaseStopLatch();
            }
        }

        private void createStreamGrabber(String url) throws Exception {
            // Configured like the inline video grabber: output size, image mode from alignment,
            // and video-only grabbing.
            EntityGeneratorProtocol.EntityGenerator generator = EntityGeneratorProtocol.getGenerator("grabber");
            if (generator == null) {
                throw new CodeMessageException(197130,
                    "无法找到FFmpegGrabber，请确认已经引用了codec库，并进行了注册");
            }
            grabber = generator.generateEntity(new Object[] {
                url, videoWidth, videoHeight
            });
            if (grabber == null) {
                throw new CodeMessageException(197131, "无法生成FFmpegGrabber对象");
            }
            if (needsAlignment) {
                grabber.setImageMode(2);
            } else {
                grabber.setImageMode(0);
            }

            grabber.setAudioChannels(2);
            grabber.setImageWidth(videoWidth);
            grabber.setImageHeight(videoHeight);
            grabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            grabber.setGrabEnable(true, false);
        }

        private void stopGrabber() {
            grabber.stop();
        }

        private void restartGrabber() throws Exception {
            // Uses a pending seek target once and then clears it. Without a target it restarts at
            // the clip start, and the start is kept as the catch-up goal.
            long start = absoluteVideoStart;
            if (seekTarget != -1) {
                start = seekTarget;
                seekTarget = -1;
            }
            grabber.restart(start);
            lastTimestamp = start;
        }

        private void catchUpTo(BaseFrame frame) {
            // Decodes and discards frames until the restart point is reached, without publishing
            // them. A release request ends the loop early.
            long ts;
            long lastTs = -1;
            while (!releaseRequested && lastTs < lastTimestamp) {
                if (grabber.grabFrame(frame)) {
                    ts = frame.getTimeStamp();
                    lastTs = ts;
                }
            }
        }

        private void releaseGrabber() {
            if (grabber != null) {
                grabber.release();
                grabber = null;
            }
        }

        private void seekGrab(BaseFrame frame) throws Exception{
            // Repeating a request for the frame already shown does nothing.
            if (lastTimestamp == seekTarget) {
                return;
            }
            long t = System.currentTimeMillis();
            long ts;
            lastTimestamp = 0;
            // Jumps the decoder to the target and publishes the first frame it decodes. Any
            // competing request aborts the wait early.
            grabber.setTimestamp(seekTarget);
            while (seekPending && !paused && !pendingRestart && !restartRequested && !releaseRequested &&
                lastTimestamp < seekTarget) {
                if (grabber.grabFrame(frame)) {
                    ts = frame.getTimeStamp();
                    updateLatestFrame(frame, true);
                    lastTimestamp = ts;
                    break;
                }
            }
            seekTarget = -1;
            Log.e("MediaVideoDecoder", "seekGrab: cost " + (System.currentTimeMillis() - t));
        }

        private void grabFrames(BaseFrame frame) throws Exception {
            // Decodes up to the render target and publishes only frames within one scaled frame
            // interval of it. At 25 fps and speed 1 the interval is 40 ms, so with a target of
            // 4000 only timestamps above 3960 are shown.
            double totalSpeed = speed * videoSpeed;
            long targetTs = videoRenderTimestamp;
            long deltaTs = (long) (1000 / getFrameRate() * totalSpeed);
            boolean first = true;
            boolean ret = false;
            // The loop also stops after a failed grab, when it is paused, or when any seek or
            // restart request arrives.
            while ((ret || first) && paused && !seekPending && !pendingRestart && !restartRequested && lastTimestamp < targetTs) {
                ret = grabber.grabFrame(frame);
                long ts = !ret ? 0 : frame.getTimeStamp();
                lastTimestamp = ts;
                if (ts > targetTs - deltaTs) {
                    updateLatestFrame(frame, true);
                }
                first = false;
            }
        }
    }

    public static class VideoStageGenerator implements EntityGeneratorProtocol.EntityGenerator {
        /**
         * Expects args in the order config, useVideoGrabber, output width, output height, and
         * casts each without checking.
         */
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new VideoStage((JSONObject) args[0], (Boolean)args[1], (Integer) args[2], (Integer) args[3]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
