/*
 * A timeline stage that plays a window of an audio file and feeds it to the renderer as queued
 * audio frames. The constructor parses the JSON stage config, resolves the file path through
 * ResourceManager, reads its duration, and creates an audio-only grabber through
 * EntityGeneratorProtocol. It then restarts the grabber at musicStartPoint and waits for that
 * restart to finish. Each render call applies any pending seek by restarting the grabber, or else
 * decodes up to the audio time that matches the render time. The decoded samples are cut into
 * 2048-short chunks and queued on the shared FrameSegment. The boolean flags coordinate the render
 * thread, the restart thread and callers of onRemoved and release: while a decode or restart is
 * running, removal, restart and release are deferred and run later. Spent frames go to
 * FrameReleaser.
 */
package com.zenvelor.timeline;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IGrabber;
import com.zenvelor.core.ISoundTouch;
import com.zenvelor.core.IStage;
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
import com.zenvelor.core.struct.VideoInfo;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.LogUtils;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class MusicStage extends BaseStage {
    private MusicInfo musicInfo;
    private String audioPath;
    /**
     * The raw start_point value from the JSON, either a percentage or an absolute audio time;
     * musicStartPoint holds the resolved position.
     */
    private double audioStartPoint;
    private boolean musicFromEnd = false;
    private boolean musicStartIsPercentage = false;
    private boolean musicLengthIsPercentage = false;
    /**
     * After parsing, holds the window length in audio time, truncated to a whole number.
     */
    private double audioLength;
    /**
     * Multiplied with the inherited speed to get the rate used by every timeline-to-audio time
     * mapping in this class.
     */
    private double audioSpeed = 1d;

    /**
     * File duration in milliseconds from the metadata. It also serves as the modulus when decoding
     * wraps around for looping.
     */
    private long audioDuration = 0;
    private long musicStartPoint;
    private long musicEndPoint;
    /**
     * The audio position the current render needs to reach, recomputed on each decode and set
     * directly by seekTo.
     */
    private long musicRenderTimestamp;
    private long renderOffset;

    private IGrabber grabber;
    private boolean startPending = true;
    private boolean stopPending = false;
    private long seekTarget = -1; // seek的目标位置，-1表示无seek
    private Thread decodeThread;
    /**
     * Incremented on each restart, so the first restart makes it 0. decodeAudioFrames compares it
     * against how many times the render has passed the end of the file.
     */
    private int loopIndex = -1;
    /**
     * The one segment object returned by every render call; decoded and silent frames are queued
     * on its audioQueue.
     */
    private final FrameSegment frameSegment = new FrameSegment();
    private final FrameReleaser frameReleaser = FrameReleaser.getInstance();

    // 音频重采样buffer
    private ShortBuffer sampleBuffer = ShortBuffer.allocate(2048);

    // @ 控制线程相关
    private boolean initialized = false; // 初始化
    private boolean grabberReleased = true; // 解码器是否已释放
    private boolean releaseRequested = false; // 是否请求释放
    private boolean restartPending = false; // 是否等待重启
    private boolean restarting = false; // 正在重启中
    private boolean released = false; // 是否已经释放
    private boolean paused = false; // 渲染是否暂停
    private boolean removed = false; // Stage是否从轨道移除
    private boolean copyingFrame = false;
    private boolean pendingRemove = false; // 等待移除
    /**
     * The first decode after construction only records the starting audio position and queues
     * nothing.
     */
    boolean firstFrame = true; // 第一帧标记
    private boolean inRestarting = false; // 正将要重启Grabber
    private boolean stoppingGrabber = false; // 正在停止Grabber
    // @ end

    public MusicStage(JSONObject wholeJson) throws Exception {
        // parseConfig must run first, because bindSegment needs stageId and initGrabber needs
        // audioPath. The synchronous restart returns only after the grabber has been positioned at
        // musicStartPoint.
        inputJson = wholeJson;
        parseConfig(wholeJson);
        bindSegment();
        initGrabber();
        restartGrabber(true);
    }

    // 只请求释放操作
    @Override
    public void release() {
        // Release is deferred while a decode is copying frames; the next render then completes it
        // through checkPendingRelease.
        requestRelease();
    }

    @Override
    public void seekTo(long seekUs, IStage.SeekGrabCallback finishListener) {
        // Maps timeline time to audio time. With musicStartPoint 1000, seekUs 5000,
        // absoluteStartPoint 1000 and combined speed 2, the result is 1000 + 4000 * 2 = 9000.
        double renderSpeed = speed * audioSpeed;
        long renderAudioStart = (long) (musicStartPoint + (seekUs - absoluteStartPoint) * renderSpeed);
        // Clamps the position into [0, audioDuration - 100]. For example, with a duration of 60000
        // a computed 70000 becomes 59900.
        if (renderAudioStart < 0) {
            renderAudioStart = 0;
        } else if (renderAudioStart > audioDuration - 100) {
            renderAudioStart = audioDuration - 100;
        }
        // Only records the target. The grabber is restarted on the next render by restartFromSeek,
        // and lastAudioTimeStamp is moved so decoding resumes from the new position.
        seekTarget = renderAudioStart;
        musicRenderTimestamp = renderAudioStart;
        frameSegment.lastAudioTimeStamp = renderAudioStart;
        if (finishListener != null) {
            // The listener receives the clamped audio position before any decoding has happened at
            // it.
            finishListener.onSeekGrabPrepared(renderAudioStart);
        }
    }



    public long getAbsoluteMusicStartPoint() {
        return musicStartPoint;
    }

    public long getAbsoluteMusicLength() {
        // The window length in audio time, already scaled by speed through setAbsoluteVideoLength
        // or parseAudioSource.
        return musicEndPoint - musicStartPoint;
    }

    public void setAbsoluteVideoStartPoint(long curAbsoluteStartPoint) {
        // Uses the same speed mapping as seekTo, starting from audioStartPoint.
        musicStartPoint = (long) (audioStartPoint + (curAbsoluteStartPoint - absoluteStartPoint) * (speed * audioSpeed));
    }

    public void setAbsoluteVideoLength(long absoluteLength) {
        // Scales timeline length into audio length; for example, an absoluteLength of 3000 at a
        // combined speed of 2 puts the end 6000 after musicStartPoint.
        musicEndPoint = musicStartPoint + (long) (absoluteLength * (speed * audioSpeed));
    }

    public double getAudioSpeed() {
        return audioSpeed;
    }

    public String getAudioPath(){
        return audioPath;
    }


    @Override
    public long getFrameDeltaTime() {
        return 0;
    }

    @Override
    public double getFrameRate() {
        return 25.0;
    }

    @Override
    public AudioInfo getAudioInfo() {
        AudioInfo audioInfo = new AudioInfo();
        // Sample rate and channel count are copied only while a grabber exists; after release the
        // AudioInfo keeps its default values.
        audioInfo.stageId = "music:" + stageId;
        if (grabber != null) {
            audioInfo.sampleRate = grabber.getSampleRate();
            audioInfo.audioChannels = grabber.getAudioChannels();
        }
        return audioInfo;
    }

    @Override
    public ExportInfo getExportInfo() {
        return null;
    }

    @Override
    public ImageInfo getImageInfo() {
        return null;
    }

    @Override
    public VideoInfo getVideoInfo() {
        return null;
    }

    @Override
    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    @Override
    public void setAbsoluteStartPoint(long absoluteStartPoint) {
        super.setAbsoluteStartPoint(absoluteStartPoint);
        // Mirrors the stage bounds onto the segment so its consumers see the same values.
        frameSegment.stageAbsoluteStartPoint = absoluteStartPoint;
    }

    @Override
    public void setAbsoluteLength(long absoluteLength) {
        super.setAbsoluteLength(absoluteLength);
        frameSegment.stageAbsoluteLength = absoluteLength;
    }

    private void parseConfig(JSONObject wholeJson) throws Exception {
        // parseResource must run before parseAudioSource, which looks up the audio by resourceId.
        parseStageName(wholeJson);
        parseResource(wholeJson);
        parseAudioSource(wholeJson);
        parseBase(wholeJson);
        parseStartPoint(wholeJson);
        parseLength(wholeJson);
    }

    private void bindSegment() {
        frameSegment.stageName = stageName;
        frameSegment.stageId = stageId;
    }

    private void initGrabber() throws Exception {
        EntityGeneratorProtocol.EntityGenerator entityGenerator = EntityGeneratorProtocol.getGenerator("grabber");
        if (entityGenerator == null) {
            throw new CodeMessageException(197130, "无法找到FFmpegGrabber，请确认已经引用了codec库，并进行了注册");
        }
        // Creates the grabber only when none exists, so a repeated call leaves the current grabber
        // untouched.
        if (grabber == null) {
            grabber = (IGrabber) entityGenerator.generateEntity(new Object[]{audioPath});
            if (grabber == null) {
                throw new CodeMessageException(197131, "无法生成FFmpegGrabber对象");
            }
            // The output format is fixed at 2 channels, 44100 Hz and planar 16-bit samples, and
            // must be set before start().
            grabber.setAudioChannels(2);
            grabber.setSampleRate(44100);
            grabber.setSampleFormat(RecorderConfig.AV_SAMPLE_FMT_S16P);
            grabber.setGrabEnable(false, true);
            grabber.start();
        }
    }

    @Override
    protected void parseStageName(JSONObject wholeJson) throws Exception {
        stageName = "MusicStage";
        stageId = JsonUtil.getParameterFromJson(wholeJson, "id", "");
        if (TextUtils.isEmpty(stageId)) {
            throw new CodeMessageException(197121, "StageId为空，请检查Json。");
        }
    }

    @Override
    protected void parseResource(JSONObject wholeJson) throws Exception {
        resourceId = JsonUtil.getParameterFromJson(wholeJson, "resource_id", "");
    }

    @Override
    protected void parseLength(JSONObject wholeJson) throws Exception {
        JSONObject timeline = JsonUtil.getParameterFromJson(wholeJson, "timeline", new JSONObject());
        // timeline.length defaults to "100%" and must be positive, whether it is given as a
        // percentage or an absolute value.
        PercentageStruct percentageStruct = JsonUtil.parsePercentage(JsonUtil.getParameterFromJson(timeline, "length", "100%"));
        length = percentageStruct.value;
        lengthIsPercentage = percentageStruct.isPercentage;
        if (length <= 0) {
            throw new CodeMessageException(131333, "Length非法，length = " + length + "无效，其长度或百分比必须大于零。");
        }
    }

    private void parseAudioSource(JSONObject wholeJson) throws Exception {
        ResourceEntry entry = ResourceManager.getInstance().getAudio(resourceId);
        if (entry == null || TextUtils.isEmpty(entry.path)) {
            throw new CodeMessageException(197122, "Audio资源或输入路径为空，请检查Json。");
        }

        audioPath = entry.path;
        musicInfo = new MusicInfo();
        musicInfo.url = audioPath;
        // The retriever is released both when setDataSource fails and after the duration is read.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(audioPath);
        } catch (IllegalArgumentException e) {
            mediaMetadataRetriever.release();
            throw new CodeMessageException(197123, "音频输入原路径解析出错：" + audioPath);
        }

        try {
            // If the duration metadata is missing, Long.valueOf throws a NumberFormatException,
            // which propagates to the constructor.
            audioDuration = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            mediaMetadataRetriever.release();
        }

        if (audioDuration <= 0) {
            throw new CodeMessageException(197124, "Audio资源解析出错，Duration：" + audioDuration);
        }
        cachedTimestamp = audioDuration;

        musicFromEnd = JsonUtil.getParameterFromJson(wholeJson, "from_end", false);
        PercentageStruct audioStartPointStruct = JsonUtil.parsePercentage(JsonUtil.getParameterFromJson(wholeJson, "start_point", "0"));
        audioStartPoint = audioStartPointStruct.value;
        musicStartIsPercentage = audioStartPointStruct.isPercentage;
        // Worked case: with a duration of 60000 and a start_point of "25%", musicStartPoint is
        // 15000. A percentage must lie in [0, 100), and an absolute value in [0, audioDuration].
        if (musicStartIsPercentage) {
            if (audioStartPoint < 0 || audioStartPoint >= 100) {
                throw new CodeMessageException(197125, "audioStartPoint不合法，audioStartPoint：" + audioStartPoint + "%");
            } else {
                musicStartPoint = (long) (audioStartPoint * audioDuration / 100);
            }
        } else {
            if (audioStartPoint < 0 || audioStartPoint > audioDuration) {
                throw new CodeMessageException(197125, "audioStartPoint不合法，audioStartPoint：" + audioStartPoint + "，audioDuration：" + audioDuration);
            }
            musicStartPoint = (long) audioStartPoint;
        }
        musicInfo.music_start = musicStartPoint;

        PercentageStruct audioLengthStruct = JsonUtil.parsePercentage(JsonUtil.getParameterFromJson(wholeJson, "length", "100%"));
        audioLength = audioLengthStruct.value;
        musicLengthIsPercentage = audioLengthStruct.isPercentage;
        if (audioLength <= 0) {
            throw new CodeMessageException(197126, "audioLength = " + audioLength + "，无效，audioLength长度或百分比必须大于零。");
        } else if (musicLengthIsPercentage) {
            if (audioLength > 100) {
                throw new CodeMessageException(197126, "audioLength = " + audioLength + "%，无效，audioLength百分比不可超过100%");
            } else {
                // Continuing the example, a length of "50%" gives an audioLength of 30000, so
                // musicEndPoint on the next step is 45000.
                audioLength = (long) (audioDuration * (audioLength / 100));
            }
        } else {
            audioLength = (long) audioLength;
        }

        musicEndPoint = (long) (musicStartPoint + audioLength);
    }

    @Override
    public void onAdded(RenderContext context) {
        LogUtils.i("MusicStage","onAdded");
        // Clearing removed lets render decode again, and resetSegment rewinds the segment to
        // musicStartPoint.
        removed = false;
        renderOffset = 0;
        resetSegment();
    }


    @Override
    public void beforeRender(RenderContext context) {
    }


    @Override
    public void afterRender(RenderContext context) {
    }

    @Override
    public void pausedRender() {
        LogUtils.i("MusicStage","pauseRender");
        // While paused, restartFromSeek leaves a pending seek unapplied, but render still calls
        // decodeAudioFrames.
        paused = true;
    }

    @Override
    public void resumedRender() {
        LogUtils.i("MusicStage","resumedRender");
        paused = false;
    }

    @Override
    public void onRemoved(RenderContext context) {
        LogUtils.i("MusicStage", "onRemove isCopyingFrame " + copyingFrame
                + " isInRestarting " + inRestarting + " inRestarting " + restarting);
        // A running decode or restart finishes by checking pendingRemove and calls onRemoved(null)
        // again at that point.
        if (copyingFrame || inRestarting || restarting) {
            // 其他线程正在读取，等待
            pendingRemove = true;
        } else {
            removed = true;
            if (grabber != null) {
                // stoppingGrabber makes a restart thread that starts meanwhile skip
                // grabber.restart.
                stoppingGrabber = true;
                grabber.stop();
                stoppingGrabber = false;
                pendingRemove = false;
            }
            // Queued frames that were never consumed are passed to FrameReleaser.
            drainAudioQueue();
        }
    }


    @Override
    public void repreparedRender(boolean noVolumeChange) {
        LogUtils.i("MusicStage","repreparedRender");
        // Resetting to -1 makes the restart below set loopIndex to 0, the first pass through the
        // file.
        loopIndex = -1;
        restartGrabber(true);
    }

    private void resetSegment() {
        frameSegment.reset();
        // Decoding after a reset resumes from the start of the window.
        frameSegment.lastAudioTimeStamp = musicStartPoint;
    }

    private void restartGrabber(final boolean sync) {
        // During a decode, the restart is deferred: decodeAudioFrames sees restartPending when it
        // finishes and calls restartGrabber(true).
        if (copyingFrame) {
            restartPending = true;
        } else {
            // restarting stays true until the thread's finally block runs, which makes
            // decodeAudioFrames return early and onRemoved defer.
            restarting = true;
            loopIndex++;
            // 同步重启，等待grabber.restart完成再返回
            final CountDownLatch done = sync ? new CountDownLatch(1) : null;
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the restart when a stop is in progress or the stage has been
                        // released, but still clears the flags and counts down the latch.
                        if (!stoppingGrabber && !released && grabber != null) {
                            grabber.restart(musicStartPoint);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        decodeThread = null;
                        restarting = false;
                        restartPending = false;
                        if (done != null) {
                            done.countDown();
                        }
                    }
                }
            });
            decodeThread.start();
            if (done != null) {
                try {
                    done.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // In the asynchronous case, restarting may still be set here, so onRemoved only
            // re-arms pendingRemove until a later decode handles it.
            if (pendingRemove) {
                onRemoved(null);
            }
        }
    }

    @Override
    public FrameSegment render(RenderContext renderContext) {
        if (removed) return frameSegment;
        if (checkPendingRelease()) {
            return frameSegment;
        }

        // A pending seek takes priority: the render that applies it returns without decoding.
        boolean restarted = restartFromSeek();

        if (!removed && restarted) {
            return frameSegment;
        }

        boolean read = decodeAudioFrames(renderContext);
        if (!removed && read) {
            // The segment's absolute timestamp is only advanced when a decode actually ran.
            frameSegment.frameAbsoluteTimestamp = renderContext.getRenderAbsoluteDur();
            return frameSegment;
        }

        return frameSegment;
    }

    private boolean restartFromSeek() {
        if (paused) return false;

        inRestarting = true;
        if (seekTarget != -1) {
            // Seeking never goes before the window start, and the modulus keeps the position
            // inside the file; for example, a target of 65000 with a duration of 60000 restarts at
            // 5000.
            long pos = Math.max(musicStartPoint, seekTarget);
            frameSegment.lastAudioTimeStamp = pos;
            try {
                grabber.restart(pos % audioDuration);
                // seekTarget is cleared only after a successful restart, so a failed restart is
                // retried on the next render.
                seekTarget = -1;
            } catch (Exception e) {
                LogUtils.e("AudioGrabber",e.getMessage());
            } finally {
                inRestarting = false;
                if (pendingRemove) {
                    onRemoved(null);
                }
                // 在finally中返回，任何异常都不向外抛出
                return true;
            }
        }
        inRestarting = false;
        return false;
    }

    /**
     * 连续读取音频包，直到时间戳满足渲染要求
     */
    private synchronized boolean decodeAudioFrames(RenderContext context) {
        // Guards against a second decode starting while one is copying frames, and against
        // decoding while the restart thread is still running.
        if (copyingFrame || restarting) return false;
        BaseFrame grabberFrame = null;
        copyingFrame = true;
        try {
            // One working frame is filled by each grabFrame call and is handed to FrameReleaser in
            // the finally block.
            grabberFrame = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame", null);
            if (grabberFrame == null) {
                return false;
            }
            double renderSpeed = speed * audioSpeed;
            musicRenderTimestamp = (long) (musicStartPoint + (context.getRenderAbsoluteDur() - absoluteStartPoint) * renderSpeed);
            // The first call only anchors lastAudioTimeStamp at the current audio position, so the
            // next call does not decode from an older point.
            if (firstFrame) {
                firstFrame = false;
                frameSegment.lastAudioTimeStamp = musicRenderTimestamp;
                return false;
            }
            // 从循环一次与当前循环整数区不同时，动态结束当前循环重新开始
            if (Math.floor((long) (musicStartPoint * (loopIndex + 1) + (context.getRenderAbsoluteDur() - absoluteStartPoint) * renderSpeed) / (audioDuration * 1.0f)) > loopIndex) {
                copyingFrame = false;
                restartGrabber(false);
                frameSegment.lastAudioTimeStamp = musicStartPoint;
                return false;
            }
            // A seek arrived during this call, so decoding stops and the next render applies the
            // seek.
            if (seekTarget != -1) {
                return true;
            }
            long lastAudioStamp = frameSegment.lastAudioTimeStamp;
            // Starting from the smaller of the two positions, reduced modulo the duration, keeps
            // the loop start inside the file after a wrap.
            long frameTimestamp = Math.min(lastAudioStamp, musicRenderTimestamp) % audioDuration;
            while (frameTimestamp < musicRenderTimestamp
                    && frameTimestamp <= musicEndPoint) {
                // When there is no audio stream, silent EmptyAudioFrames are queued instead,
                // advancing the inherited renderTimestamp by a fixed step until it passes the
                // video frame time minus musicStartPoint. Grabbing then stops for this render.
                if (!grabber.hasAudioStream() && frameSegment.videoFrame != null) {
                    while (renderTimestamp <= frameSegment.videoFrame.getTimeStamp() - musicStartPoint) {
                        EmptyAudioFrame emptyAudioFrame = new EmptyAudioFrame();
                        emptyAudioFrame.setTimeStamp((long) renderTimestamp);
                        emptyAudioFrame.setAbsoluteTimeStamp((long) renderTimestamp);
                        frameSegment.audioQueue.offer(emptyAudioFrame);
                        renderTimestamp += 23.22f;
                    }
                    break;
                }
                boolean result = grabber.grabFrame(grabberFrame);
                if (result) {
                    long grabbedTimestamp = grabberFrame.getTimeStamp();
                    // A frame older than the last queued position ends this decode without
                    // queueing; the finally block still releases the working frame.
                    if (grabbedTimestamp < lastAudioStamp) {
                        return false;
                    }
                    if (grabberFrame.hasAudioFrame()) {
                        queueAudioChunk(grabberFrame, grabbedTimestamp);
                        // Advancing frameTimestamp to the grabbed time is what lets the loop reach
                        // musicRenderTimestamp and end.
                        frameTimestamp = grabbedTimestamp;
                    }

                } else {
                    Log.e("MediaAudioDecoder", "Stage 抓取音频失败");
                    // A failed grab ends this render's decode; the next render tries again.
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            copyingFrame = false;
            frameReleaser.release(grabberFrame);
        }
        // Removal or restart requests that arrived while frames were being copied are carried out
        // now that copying has finished.
        if (pendingRemove) {
            onRemoved(null);
        }
        if (restartPending) {
            restartGrabber(true);
        }
        return true;
    }

    /**
     * 音频重采样
     */
    private void queueAudioChunk(BaseFrame audioFrame, long frameTimestamp) throws Exception {
        double renderSpeed = speed * audioSpeed;  // 速度倍率
        short[] recording = audioFrame.getAudioData();
        ISoundTouch currentSoundTouch = soundTouch;
        // The tempo change runs only when the combined speed is not 1, and the processed chunk can
        // differ in length from the input.
        if (currentSoundTouch != null && renderSpeed != 1f) {
            currentSoundTouch.setTempo((float) renderSpeed);
            recording = currentSoundTouch.processChunk(recording, recording.length);
        }

        int recordingLength = recording.length;
        int leftSamples = sampleBuffer.position();
        int pos = 0;
        // Worked case: with 1500 samples buffered and 4096 new ones, 548 fill the buffer, the loop
        // below emits two 2048-sample chunks, and the remaining 1500 samples stay buffered for the
        // next call.
        int appendSamples = Math.min(recordingLength, 2048 - leftSamples);
        if (leftSamples <= 2048) {
            sampleBuffer.put(recording, 0, appendSamples);
            leftSamples = sampleBuffer.position();
            recordingLength -= appendSamples;
            pos += appendSamples;
        }

        int i = 0;   // 用作为时间戳使用
        while (leftSamples >= 2048) {
            short[] rawAudio = sampleBuffer.array();   //音频帧的数组，最大长度为2048
            //使用该数组处理，否则其他地方使用时，数数据还是原数据
            short[] audioParam = Arrays.copyOf(rawAudio, rawAudio.length);
            // Chunks past musicEndPoint are dropped, but the buffer is still cleared and refilled
            // below.
            if (frameTimestamp <= musicEndPoint) {
                BaseFrame audioFrameParam = (BaseFrame) EntityGeneratorProtocol.generateEntity("grabber_frame", new Object[]{audioFrame});
                if (audioFrameParam != null) {
                    // For example, with absoluteStartPoint 2000, musicStartPoint 1000 and
                    // frameTimestamp 5000, the first chunk gets 6000 and the second 6001. Adding i
                    // keeps chunks from one grab distinct and increasing.
                    audioFrameParam.setAbsoluteTimeStamp(absoluteStartPoint + (frameTimestamp - musicStartPoint) + i);
                    audioFrameParam.setType(2);
                    audioFrameParam.setVolume(volume);
                    audioFrameParam.copyAudio(audioParam);   //将数据copy  speed已经作用在帧中
                    frameSegment.audioQueue.offer(audioFrameParam);
                    frameSegment.lastAudioTimeStamp = frameTimestamp;
                }
            }
            ((Buffer) sampleBuffer).clear();
            if (recordingLength > 0) {
                appendSamples = Math.min(2048, recordingLength);
                sampleBuffer.put(recording, pos, appendSamples);
                pos += appendSamples;
                recordingLength -= appendSamples;
            }
            leftSamples = sampleBuffer.position();
            i++;
        }
    }

    private void requestRelease() {
        // If a decode is copying frames, the release is only flagged; the next render performs it
        // and returns without decoding.
        if (!copyingFrame) {
            doRelease();
        } else {
            releaseRequested = true;
        }
    }

    private boolean checkPendingRelease() {
        if (releaseRequested) {
            doRelease();
            return true;
        }
        return false;
    }

    private void doRelease() {
        // Repeat calls are ignored, so a direct release followed by a deferred one releases the
        // grabber once.
        if (released) return;

        LogUtils.i("MusicStage","doRelease");
        released = true;
        if (grabber != null) {
            grabber.release();
            grabber = null;
        }
        grabberReleased = true;
    }

    /**
     * 排干队列
     * */
    private void drainAudioQueue() {
        BaseFrame baseFrame = null;
        // Each polled frame is passed to FrameReleaser before the next poll, and the loop stops
        // once poll returns null.
        do{
            if(baseFrame != null){
                frameReleaser.release(baseFrame);
            }
            baseFrame = frameSegment.audioQueue.poll();
        }while (baseFrame != null);
        frameSegment.audioQueue.clear();
    }
}
