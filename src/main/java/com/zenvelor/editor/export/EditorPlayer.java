/*
 * Drives an editable video timeline onto a GLSurfaceView and plays its audio through one
 * AudioTrack per audio stage. A caller first parses a JSON description, which builds a Timeline
 * with the stored speed, volumes and display mode. Play, pause, seek and the edit methods then
 * forward to that Timeline and keep the audio tracks in step with it. Rendering is on demand: each
 * onDrawFrame renders one timeline frame on the GL thread, moves the audio frames it produced into
 * per-stage queues, and posts the next requestRender on a background handler thread. Each
 * AudioRunnable, on its own pooled thread, drains one queue into its track, and failures reach the
 * PlayerListener as a code and message instead of being thrown.
 */
package com.zenvelor.editor.export;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.ITimelineListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.preview.CustomGLSurfaceView;
import com.zenvelor.core.preview.Preview;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.editor.EditorParameters;
import com.zenvelor.timeline.FrameReleaser;
import com.zenvelor.timeline.Timeline;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timeline field is read without locking from the caller's thread, the GL thread, the render
 * handler thread and every audio thread; the only lock used is the audioRunnables map itself,
 * taken by the bulk audio operations.
 */
public class EditorPlayer {

    /**
     * Nothing here posts these callbacks to a particular thread, so each runs on the thread that
     * raised it; for example, errors from onDrawFrame arrive on the GL thread and
     * onAudioTrackStarted arrives on whichever thread created the track.
     */
    public interface PlayerListener {
        void onJsonParsed(JSONObject result);
        void onPlayPrepared();
        void onPlayStarted();
        void onPlayPaused();
        void onPlayResumed();
        /**
         * Receives the render context's absolute duration for each rendered frame, as forwarded by
         * TimelineCallback.onRendering.
         */
        void onPlaying(long duration);
        void onPlayStopped();
        void onPlayFinished();
        void onAudioTrackStarted();
        void onError(int errorCode, String message);
    }

    /**
     * Frames polled out of any queue are handed back here, whether they were written to a track,
     * dropped, or flushed.
     */
    private final FrameReleaser frameReleaser = FrameReleaser.getInstance();
    /**
     * Attached to each new Timeline in createTimeline, so events from a replaced timeline and from
     * its successor both reach the same listener.
     */
    private final ITimelineListener timelineListener = new TimelineCallback();
    /**
     * Volatile because the deferred parse in parseWhenReady clears it on the render handler
     * thread, while parseJson reads it on the caller's thread.
     */
    private volatile boolean parsing = false;
    /**
     * Guards reprepare against re-entry; it is set and cleared inside a single call, and the
     * finally block resets it even when preparation throws.
     */
    private volatile boolean preparing = false;

    /**
     * Runs delayed requestRender posts from scheduleRender and the polling parse from
     * parseWhenReady; removeCallbacksAndMessages(null) in the parse paths cancels both kinds, and
     * release() quits its looper.
     */
    private final Handler renderHandler;
    private PlayerListener listener;

    private CustomGLSurfaceView glSurfaceView;
    /**
     * Written by onSurfaceChanged on the GL thread; both stay zero until the first size change, so
     * onSurfaceCreated passes zeros to the preview on the first surface and the last known size on
     * later ones.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Frame interval taken from the last render context; scheduleRender subtracts a millisecond
     * render cost from it, so it is used as milliseconds.
     */
    private long deltaTime;
    /**
     * Wall-clock time of the previous scheduleRender; -1 tells the next scheduleRender to start
     * measuring afresh, so the first gap after play or during state 20 counts as zero.
     */
    private long lastRenderMillis;
    /**
     * Time of the last preview redraw triggered by a seek callback without auto play; used to
     * throttle those redraws.
     */
    private long lastSeekMillis;

    private Timeline timeline;
    private Preview preview;
    private EditorParameters parameters;

    /**
     * These settings are kept here as well as pushed to the timeline, so values set before
     * parsing, or before a timeline is replaced, are applied again by createTimeline.
     */
    private float speed = 1.0f;
    private float videoVolume = 0.5f;
    private float musicVolume = 0.5f;
    /**
     * Overwritten from the parameters in the constructor and in setParameters, so a later
     * setParameters discards an earlier setDisplayMode.
     */
    private int displayMode = 0;
    private int degree = 0;
    private boolean needEntopTextsLayer = false;

    /**
     * Set once initSeek succeeds and not reset anywhere in this class, so every later
     * createTimeline also calls initSeek on the new timeline.
     */
    private boolean initSeekPending = false;

    /**
     * Keyed by audio stage id, one runnable per started track; the enable, disable, clear and stop
     * loops lock on this map.
     */
    private final HashMap<String, AudioRunnable> audioRunnables = new HashMap<>();
    /**
     * Insertion-ordered by track creation; a key containing "music" marks a music track for volume
     * purposes, and every other key is treated as video.
     */
    private final LinkedHashMap<String, AudioTrack> audioTracks = new LinkedHashMap<>();
    /**
     * Concurrent because the GL thread offers frames while audio threads poll them. Music frames
     * are looked up under "music:" plus the segment key, so a music stage only receives frames
     * when its stage id carries that prefix.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<BaseFrame>> frameQueues = new ConcurrentHashMap<>();
    /**
     * Lowest positive sample rate among the tracks started so far; zero means none yet, and it is
     * only ever lowered.
     */
    private int minSampleRate;
    /**
     * Snapshot of the timeline's audio list from the last startAudioTracks or updateAudioTracks;
     * updateAudioTracks compares the new list against it to find stages that disappeared.
     */
    private LinkedList<AudioInfo> audioInfos;

    /**
     * One mutable bundle reused on every frame: it starts with id -1 and zero size, renderFrame
     * feeds it back to the timeline as the "default" input, updateDefaultTexture overwrites it
     * from each successful render, and the preview draws it.
     */
    private final TextureBundle defaultTexture = new TextureBundle(-1, 0, 0, 0);

    /**
     * No core threads, an unbounded maximum and a SynchronousQueue, so each execute hands its
     * AudioRunnable straight to a new or idle thread; threads idle for 30 seconds end.
     */
    private final ExecutorService audioExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /**
     * Starts the render thread and sets up an OpenGL ES 2 surface; no timeline exists until
     * parseJson succeeds, so most playback and edit calls do nothing or report an error before
     * that.
     */
    public EditorPlayer(CustomGLSurfaceView glSurfaceView,
                        EditorParameters parameters,
                        PlayerListener listener) {
        HandlerThread renderThread = new HandlerThread("TimelineRenderThread");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());

        this.glSurfaceView = glSurfaceView;
        this.glSurfaceView.setEGLContextClientVersion(2);
        this.glSurfaceView.setRenderer(new RendererCallback());
        // With on-demand rendering, playback only advances because scheduleRender keeps posting
        // requestRender after each frame.
        this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.glSurfaceView.getHolder().addCallback(new SurfaceCallback());

        this.preview = new Preview(false);
        this.listener = listener;
        this.parameters = parameters;
        this.displayMode = parameters.getDisplayMode();
    }

    /**
     * Negative gains are ignored and there is no upper clamp; the gain is applied to every track
     * whose key lacks "music", stored for tracks created later, and passed to the timeline.
     */
    public void setVideoVolume(float gain) {
        if (gain < 0) {
            return;
        }
        this.videoVolume = gain;
        setTrackVolume("video", gain);
        if (timeline != null) {
            timeline.setVideoVolume(gain);
        }
    }

    /**
     * Same as setVideoVolume but for tracks whose key contains "music".
     */
    public void setMusicVolume(float gain) {
        if (gain < 0) {
            return;
        }
        this.musicVolume = gain;
        setTrackVolume("music", gain);
        if (timeline != null) {
            timeline.setMusicVolume(gain);
        }
    }

    /**
     * Zero and negative speeds are ignored; the value is kept for the next createTimeline as well.
     */
    public void setSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
        if (timeline != null) {
            timeline.setSpeed(speed);
        }
    }

    public void setDegree(int degree) {
        // Normalizes into 0..359 for inputs from -360 upward, for example -90 becomes 270 and 450
        // becomes 90; the timeline receives the caller's value as passed.
        this.degree = (degree + 360) % 360;
        if (timeline != null) {
            timeline.setDegree(degree);
        }
    }

    /**
     * Stored so createTimeline and insertVideoStage can apply it again.
     */
    public void setDisplayMode(int mode) {
        this.displayMode = mode;
        if (timeline != null) {
            timeline.setDisplayMode(mode);
        }
    }

    public void setNeedEntopTextsLayer(boolean needEntopTextsLayer) {
        this.needEntopTextsLayer = needEntopTextsLayer;
        if (timeline != null) {
            timeline.setNeedEntopTextsLayer(needEntopTextsLayer);
        }
    }

    /**
     * Returns -1 and reports an error when there is no timeline. seekTimeline, the edit methods
     * and every AudioRunnable poll call it, so each of those calls without a timeline also reaches
     * the listener's onError.
     */
    public int getState() {
        if (!checkTimelineReady()) {
            return -1;
        }
        return timeline.getState();
    }

    public long getStartAt() {
        if (!checkTimelineReady()) {
            return -1;
        }
        return timeline.getStartAt();
    }

    public long getLength() {
        if (!checkTimelineReady()) {
            return -1;
        }
        return timeline.getLength();
    }

    /**
     * Does nothing without a timeline; a CodeMessageException from the timeline is logged and
     * reported, not rethrown.
     */
    public void setTimelineRange(long timelineStartAt, long timelineEndWhen) {
        if (timeline != null) {
            try {
                timeline.setTimelineRange(timelineStartAt, timelineEndWhen);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "setTimelineRange error:" + e.getMessage());
                reportError(8520453, e.getMessage());
            }
        }
    }

    /**
     * Refuses while the timeline is in state 20. Otherwise all audio is torn down, the stage is
     * inserted, the display mode is applied again and tracks are rebuilt from the timeline's new
     * audio list; on an exception the tracks are still rebuilt and false is returned.
     */
    public boolean insertVideoStage(JSONObject inputJson, int index) {
        if (timeline != null) {
            try {
                if (getState() == 20) {
                    reportError(8520455, "无法在Seek过程中调整视频");
                    return false;
                }
                stopAudio();
                boolean result = timeline.insertVideoStage(inputJson, index);
                timeline.setDisplayMode(displayMode);
                startAudioTracks();
                return result;
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "insertVideoStage error:" + e.getMessage());
                reportError(8520454, e.getMessage());
                startAudioTracks();
            }
        }
        return false;
    }

    /**
     * Audio is only touched when the timeline is in state 17: playback is paused and the runnables
     * disabled, then only tracks whose stage no longer exists are stopped before everything
     * resumes. In other states the stage is removed with no audio change.
     */
    public boolean removeVideoStage(int index) {
        if (timeline != null) {
            boolean oldRendering = false;
            try {
                if (getState() == 17) {
                    pauseTimeline();
                    disableAudioRunnables();
                    oldRendering = true;
                }
                // On an exception after this point, playback resumes without updateAudioTracks, so
                // tracks for a removed stage stay in place.
                boolean result = timeline.removeVideoStage(index);
                if (oldRendering) {
                    updateAudioTracks();
                    enableAudioRunnables();
                    resumeTimeline();
                    requestRender();
                }
                return result;
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "removeVideoStage error:" + e.getMessage());
                reportError(8520455, e.getMessage());
                if (oldRendering) {
                    enableAudioRunnables();
                    resumeTimeline();
                    requestRender();
                }
            }
        }
        return false;
    }

    /**
     * Reorders stages with no change to audio or playback state.
     */
    public boolean switchVideoStage(int srcIndex, int dstIndex) {
        if (timeline != null) {
            try {
                return timeline.switchVideoStage(srcIndex, dstIndex);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "switchVideoStage error:" + e.getMessage());
                reportError(8520456, e.getMessage());
            }
        }
        return false;
    }

    /**
     * When the timeline is in state 17, playback is paused and all audio stopped, then tracks are
     * rebuilt and playback resumed after the switch; in other states audio is left as it is.
     */
    public boolean showCertainStage(int index) {
        if (timeline != null) {
            try {
                boolean oldRendering = false;
                if (getState() == 17) {
                    pauseTimeline();
                    stopAudio();
                    oldRendering = true;
                }
                boolean result = timeline.showCertainStage(index);
                if (oldRendering) {
                    startAudioTracks();
                    resumeTimeline();
                    requestRender();
                }
                return result;
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "showCertainStage error:" + e.getMessage());
                reportError(8520457, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Audio is stopped before the change and rebuilt only when the timeline reports success, so
     * after false or an exception no tracks play until something calls startAudioTracks again.
     */
    public boolean startDynamicMusicAdd(JSONObject inputJson) {
        if (timeline != null) {
            try {
                stopAudio();
                if (timeline.startDynamicMusicAdd(inputJson)) {
                    startAudioTracks();
                    return true;
                }
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "startDynamicMusicAdd error:" + e.getMessage());
                reportError(8520458, e.getMessage());
            }
        }
        return false;
    }

    public boolean startDynamicMusicDel() {
        if (timeline != null) {
            try {
                stopAudio();
                if (timeline.startDynamicMusicDel()) {
                    startAudioTracks();
                    return true;
                }
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "startDynamicMusicDel error:" + e.getMessage());
                reportError(8520459, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the timeline's value, or -1 when there is no timeline or it throws.
     */
    public long startDynamicActionAdd(JSONObject inputJson, boolean cover) {
        if (timeline != null) {
            try {
                return timeline.startDynamicActionAdd(inputJson, cover);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "startDynamicActionAdd error:" + e.getMessage());
                reportError(8520449, e.getMessage());
            }
        }
        return -1;
    }

    public boolean finishDynamicActionAdd() {
        if (timeline != null) {
            try {
                return timeline.finishDynamicActionAdd();
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "finishDynamicActionAdd error:" + e.getMessage());
                reportError(8520450, e.getMessage());
            }
        }
        return false;
    }

    public boolean insertAction(JSONObject inputJson, long insertStartAt, long insertEndWhen, boolean cover) {
        if (timeline != null) {
            try {
                return timeline.insertAction(inputJson, insertStartAt, insertEndWhen, cover);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "insertAction err:" + e.getMessage());
                reportError(8520451, e.getMessage());
            }
        }
        return false;
    }

    public boolean deleteActionsIn(long start, long end) {
        if (timeline != null) {
            try {
                return timeline.deleteActionsIn(start, end);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "deleteActionsIn err:" + e.getMessage());
                reportError(8520452, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Shares its error code with deleteActionsIn, changeGlobalWatermark and the texture updates,
     * so the listener cannot tell these failures apart by code alone.
     */
    public boolean changeGlobalFilter(JSONObject inputJson, boolean needDefaultRecord) {
        if (timeline != null) {
            try {
                return timeline.changeGlobalFilter(inputJson, needDefaultRecord);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "changeClobalFilter err:" + e.getMessage());
                reportError(8520452, e.getMessage());
            }
        }
        return false;
    }

    public boolean changeGlobalWatermark(JSONObject inputJson, boolean needDefaultRecord) {
        if (timeline != null) {
            try {
                return timeline.changeGlobalWatermark(inputJson, needDefaultRecord);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "changeGlobalWatermark err:" + e.getMessage());
                reportError(8520452, e.getMessage());
            }
        }
        return false;
    }

    public boolean updateTextTexture(JSONObject inputJson, boolean needDefaultRecord) {
        if (timeline != null) {
            try {
                return timeline.updateTextTexture(inputJson, needDefaultRecord);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "updateTextTexture err:" + e.getMessage());
                reportError(8520452, e.getMessage());
            }
        }
        return false;
    }

    public boolean updateGifTexture(JSONObject inputJson, boolean needDefaultRecord) {
        if (timeline != null) {
            try {
                return timeline.updateGifTexture(inputJson, needDefaultRecord);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "updateTextTexture err:" + e.getMessage());
                reportError(8520452, e.getMessage());
            }
        }
        return false;
    }

    /**
     * True only means a timeline was present; the timeline call reports no result here.
     */
    public boolean updateFeatureParams(String feature, String value) {
        if (timeline != null) {
            timeline.updateFeatureParams(feature, value);
            return true;
        }
        return false;
    }

    public void generateRecord(boolean useDefaultStack) {
        if (timeline != null) {
            try {
                timeline.generateRecord(useDefaultStack);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "generateRecord err:" + e.getMessage());
                reportError(8520451, e.getMessage());
            }
        }
    }

    /**
     * Unlike the revert methods, exceptions from the timeline are not caught here.
     */
    public boolean restoreRevertAction(int count) {
        if (timeline != null) {
            return timeline.restoreRevertAction(count);
        }
        return false;
    }

    /**
     * Same as revertEditActionWithCount but lets the caller choose the stack; revertLastEditAction
     * is the case of count 1 on the default stack.
     */
    public boolean revertEditActionFrom(int count, boolean useDefaultStack) {
        if (timeline != null) {
            try {
                return timeline.revertEditActionWithCount(count, useDefaultStack);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "revertEditActionFrom err:" + e.getMessage());
                reportError(8520451, e.getMessage());
            }
        }
        return false;
    }

    public boolean revertLastEditAction() {
        if (timeline != null) {
            try {
                return timeline.revertEditActionWithCount(1, true);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "revertLastEditAction err:" + e.getMessage());
                reportError(8520451, e.getMessage());
            }
        }
        return false;
    }

    public boolean revertEditActionWithCount(int count) {
        if (timeline != null) {
            try {
                return timeline.revertEditActionWithCount(count, true);
            } catch (CodeMessageException e) {
                LogUtils.e("EditorPlayer", "revertEditActionWithCount err:" + e.getMessage());
                reportError(8520451, e.getMessage());
            }
        }
        return false;
    }

    public boolean abuseRecord(int count, boolean useDefaultStack) {
        if (timeline != null) {
            return timeline.abuseRecord(count, useDefaultStack);
        }
        return false;
    }

    public void clearMarkRecords(int operate) {
        if (timeline != null) {
            timeline.clearMarkRecords(operate);
        }
    }

    /**
     * Null when there is no timeline or when generating the result throws.
     */
    public JSONObject getFinalResult() {
        if (timeline != null) {
            return generateFinalResult();
        }
        return null;
    }

    /**
     * Only stored; the output size is applied by the next createTimeline, and the display mode
     * replaces any earlier setDisplayMode value.
     */
    public void setParameters(EditorParameters parameters) {
        this.parameters = parameters;
        this.displayMode = parameters.getDisplayMode();
    }

    /**
     * State 16 starts the timeline with renderStart and state 18 or 20 resumes it; any other
     * state, 17 included, is reported as an error. lastRenderMillis is reset in both branches so
     * the idle time before play does not count as the first frame gap.
     */
    public void play() {
        if (!checkTimelineReady()) {
            return;
        }
        if (!checkPreviewReady()) {
            return;
        }
        int state = timeline.getState();
        LogUtils.i("EditorPlayer", "play state=" + state);
        try {
            switch (state) {
                case 16:
                    lastRenderMillis = -1;
                    startTimeline();
                    // Runnables are enabled before the first render is requested, so frames queued
                    // by that render are drained at once.
                    enableAudioRunnables();
                    requestRender();
                    break;
                case 18:
                case 20:
                    lastRenderMillis = -1;
                    enableAudioRunnables();
                    resumeTimeline();
                    requestRender();
                    break;
                default:
                    throw new Exception("播放失败，Timeline状态值异常：" + state);
            }
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "play exception:" + e.getMessage());
            reportException(e, 8519941);
        }
    }

    /**
     * Tears down all audio, re-prepares the timeline and rebuilds tracks from its audio list;
     * reprepareTimeline catches and reports its own exceptions, so this catch only sees failures
     * from the audio steps.
     */
    public void reprepare() {
        if (!checkNotPreparing()) {
            return;
        }
        LogUtils.i("EditorPlayer", "reprepare");
        preparing = true;
        try {
            stopAudio();
            reprepareTimeline();
            startAudioTracks();
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "reprepare exception:" + e.getMessage());
            reportError(8519941, e.getMessage());
        } finally {
            preparing = false;
        }
    }

    /**
     * Runnables are disabled first so they stop pumping frames, and their queues keep anything
     * rendered before the pause.
     */
    public void pause() {
        if (!checkPreviewReady()) {
            return;
        }
        LogUtils.i("EditorPlayer", "pause");
        try {
            disableAudioRunnables();
            pauseTimeline();
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "pause exception:" + e.getMessage());
            reportError(8519942, e.getMessage());
        }
    }

    /**
     * Stops the timeline, then releases every track and empties every frame queue; the tracks are
     * only rebuilt by a later parse, edit or reprepare.
     */
    public void stop() {
        if (!checkPreviewReady()) {
            return;
        }
        LogUtils.i("EditorPlayer", "stop");
        try {
            stopTimeline();
            stopAudio();
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "stop exception:" + e.getMessage());
            reportError(8519943, e.getMessage());
        }
    }

    /**
     * initTimelineSeek catches its own exceptions, so the flag becomes true whenever a preview
     * exists, even with no timeline, and the next createTimeline then calls initSeek.
     */
    public void initSeek() {
        if (!checkPreviewReady()) {
            return;
        }
        try {
            initTimelineSeek();
            initSeekPending = true;
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "initSeek exception:" + e.getMessage());
            reportError(8519953, e.getMessage());
        }
    }

    public void suspendSeek(boolean inDark) {
        if (!checkPreviewReady()) {
            return;
        }
        try {
            suspendTimelineSeek(inDark);
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "suspendSeek exception:" + e.getMessage());
            reportError(8519953, e.getMessage());
        }
    }

    /**
     * Errors from the timeline are reported inside seekTimeline; this catch covers anything else
     * thrown on the way.
     */
    public void seekTo(long timestamp, boolean autoPlay) {
        if (!checkPreviewReady()) {
            return;
        }
        try {
            seekTimeline(timestamp, autoPlay);
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "seekTo exception:" + e.getMessage());
            reportError(8519953, e.getMessage());
        }
    }

    /**
     * Order: audio threads are told to stop and tracks released first, then the timeline is
     * released on the calling thread, then the preview, and last the render looper quits so later
     * posts to renderHandler do not run.
     */
    public void release() {
        LogUtils.i("EditorPlayer", "release");

        stopAudio();

        releaseTimeline(false);

        if (preview != null) {
            preview.release();
        }

        renderHandler.getLooper().quit();
    }

    /**
     * All three callbacks are empty; surface size and creation are handled by RendererCallback on
     * the GL thread.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @TargetApi(15)
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Its methods run on the GLSurfaceView's GL thread, so the timeline's render and release calls
     * made through renderFrame happen there.
     */
    private class RendererCallback implements GLSurfaceView.Renderer {

        /**
         * Preview GL setup is redone on every surface creation, using whatever size the last
         * onSurfaceChanged stored.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (preview != null) {
                preview.onAdded(surfaceWidth, surfaceHeight);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
        }

        /**
         * The preview is drawn on every frame, with a null context when there is no timeline or
         * the state did not render, so it shows the last default texture.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                RenderResult result = renderFrame();
                RenderContext renderContext = result == null ? null : result.renderContext;
                renderPreview(renderContext);
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "onDrawFrame err:" + e.getMessage());
                reportException(e, 8519944);
            }
        }
    }

    /**
     * State 22 releases the timeline here on the GL thread; states 17, 21 and 20 render one frame;
     * all other states render nothing and return null.
     */
    private RenderResult renderFrame() {
        if (timeline == null) {
            return null;
        }

        RenderResult result = null;
        int state = timeline.getState();

        boolean actionRelease = state == 22;
        boolean actionRender = state == 17 || state == 21 || state == 20;
        if (actionRelease) {
            timeline.release();
        } else if (actionRender) {
            // The last output is fed back as the "default" input texture before the next render.
            timeline.setInputTextureBundle("default", "", defaultTexture);

            long startMillis = System.currentTimeMillis();

            timeline.beforeRender();
            result = timeline.render();
            // Audio is queued and the default texture updated only when resultCode is 1; otherwise
            // the preview redraws the previous texture.
            if (result.resultCode == 1) {
                queueAudioFrames(result);
                updateDefaultTexture(result);
            }
            timeline.afterRender();

            // A failed resource load is reported, but the frame still finishes and the next one is
            // still scheduled.
            if (timeline.needLoadResource()) {
                try {
                    timeline.loadResource();
                } catch (Exception e) {
                    LogUtils.e("EditorPlayer", "doAdvanceRenderAction loadresource err: " + e.getMessage());
                    reportException(e, 8519944);
                }
            }

            long endMillis = System.currentTimeMillis();
            timeline.refreshCircularTimestamp(endMillis);
            timeline.refreshAdaptiveTimestamp();

            // The state read before rendering picks the next step: in 20 only timing is reset and
            // redraws come from the seek callback, in 21 playback pauses after this frame, and in
            // 17 the next frame is scheduled.
            deltaTime = result.renderContext.getDeltaTime();
            if (state == 20) {
                lastRenderMillis = -1;
            } else if (state == 21) {
                pauseTimeline();
            } else {
                scheduleRender(startMillis, System.currentTimeMillis());
            }
        }
        return result;
    }

    /**
     * Moves every audio frame from each segment's queue into the per-stage queue of the same key,
     * releasing frames for stages with no queue. Music segments use the key "music:" plus the
     * segment key, for example segment "a" goes to queue "music:a". When there are no video
     * segments the method returns early and music frames from that render are not moved.
     */
    private void queueAudioFrames(RenderResult result) {
        LinkedHashMap<String, FrameSegment> segments = result.frameSegments;
        if (segments == null || segments.size() < 1) {
            return;
        }
        for (Map.Entry<String, FrameSegment> entry : result.frameSegments.entrySet()) {
            String segment = entry.getKey();
            ConcurrentLinkedQueue<BaseFrame> queue = frameQueues.get(segment);
            FrameSegment frameSegment = entry.getValue();
            if (frameSegment == null || frameSegment.audioQueue.size() <= 0) {
                continue;
            }
            BaseFrame frame;
            do {
                frame = frameSegment.audioQueue.poll();
                if (frame != null) {
                    if (queue != null) {
                        queue.offer(frame);
                    } else {
                        frameReleaser.release(frame);
                    }
                }
            } while (frame != null);
        }

        LinkedHashMap<String, FrameSegment> musicSegments = result.musicSegments;
        if (musicSegments == null || musicSegments.size() < 1) {
            return;
        }
        for (Map.Entry<String, FrameSegment> entry : result.musicSegments.entrySet()) {
            String segment = "music:" + entry.getKey();
            ConcurrentLinkedQueue<BaseFrame> queue = frameQueues.get(segment);
            FrameSegment frameSegment = entry.getValue();
            if (frameSegment == null || frameSegment.audioQueue.size() <= 0) {
                continue;
            }
            BaseFrame frame;
            do {
                frame = frameSegment.audioQueue.poll();
                if (frame != null) {
                    if (queue != null) {
                        queue.offer(frame);
                    } else {
                        frameReleaser.release(frame);
                    }
                }
            } while (frame != null);
        }
    }

    /**
     * Copied field by field so the shared bundle object stays the same instance for the timeline
     * and the preview.
     */
    private void updateDefaultTexture(RenderResult result) {
        TextureBundle bundle = result.renderContext.getDefaultTexture();
        defaultTexture.textureId = bundle.textureId;
        defaultTexture.width = bundle.width;
        defaultTexture.height = bundle.height;
        defaultTexture.orientation = bundle.orientation;
    }

    private void renderPreview(RenderContext renderContext) {
        if (preview != null) {
            preview.onRenderPrepare(renderContext);
            preview.onRender(defaultTexture, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * The next frame is posted after deltaTime minus the time this render took, clamped at zero:
     * with deltaTime 33 ms, a 10 ms render waits 23 ms and a 40 ms render posts at once.
     */
    private void scheduleRender(final long previousTimestamp, final long currentTimestamp) {
        long renderCost = currentTimestamp - previousTimestamp;
        long delta = 0;
        if (deltaTime > renderCost) {
            delta = deltaTime - renderCost;
        }

        long now = System.currentTimeMillis();
        // After a reset the first gap measured is zero.
        if (lastRenderMillis == -1) {
            lastRenderMillis = now;
        }
        long cost = now - lastRenderMillis;
        long deltaThreshold = 250;
        // Long gaps are squashed through a sigmoid so they stay below the threshold
        if (cost >= deltaThreshold) {
            // The ratio uses long division, so results step: a 300 ms gap gives ratio 1 and
            // 250/(1+e^-1), about 182 ms, while a 1000 ms gap gives ratio 4 and about 245 ms; any
            // gap from 250 ms up lands between 182 and 249.
            double temp = deltaThreshold;
            double v = Math.exp(-1.0 * (cost / deltaThreshold));
            cost = (long) (temp * (1.0 / (1.0 + v)));
        }
        timeline.setLastRenderTime(cost);
        lastRenderMillis = now;

        // GLSurfaceView.requestRender may be called from any thread, so the delayed request runs
        // on the render handler thread.
        renderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        }, delta);
    }

    private void requestRender() {
        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
        }
    }

    /**
     * Returns false for null input or while a parse is running. Without a timeline, and in states
     * 0, 2, 18, 19 and 23, the old timeline is dropped and a new one built on this thread. States
     * 16 and 17 defer the release to the GL thread and return true before parsing is done. States
     * 1 and 22 return false without reporting; any other state is reported as an error.
     */
    public boolean parseJson(final JSONObject dna, final String id) {
        LogUtils.i("EditorPlayer", "parse jsonId=" + id);
        if (dna == null) {
            return false;
        }
        if (!checkNotParsing()) {
            return false;
        }
        if (!checkPreviewReady()) {
            return false;
        }

        if (timeline == null) {
            return parseAndReset(dna, id, true);
        }
        try {
            int state = timeline.getState();
            switch (state) {
                case 16:
                case 17:
                    return parseWhenReady(dna, id);
                case 0:
                case 2:
                case 18:
                case 19:
                case 23:
                    return parseAndReset(dna, id, true);
                case 1:
                case 22:
                    return false;
            }
            throw new Exception("状态值异常，无法解析特效，状态值：" + state);
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "parse exception:" + e.getMessage());
            reportException(e, 8519937);
        }
        return false;
    }

    /**
     * Marks the timeline for release on the GL thread, where renderFrame releases it when it
     * reports state 22, then polls every 30 ms until state 23 before building the new timeline.
     * parsing stays true until that happens, so other parseJson calls are refused meanwhile.
     */
    private boolean parseWhenReady(final JSONObject dna, final String id) {
        parsing = true;
        disableAudioRunnables();
        releaseTimeline(true);
        stopAudio();

        // Poll until the GL thread has released the old timeline, then parse
        Runnable deleay = new Runnable() {
            @Override
            public void run() {
                if (timeline.getState() == 23) {
                    parseAndReset(dna, id, false);
                    parsing = false;
                } else {
                    // Clearing everything before reposting keeps a single poll pending and drops
                    // any render posts queued by scheduleRender.
                    renderHandler.removeCallbacksAndMessages(null);
                    renderHandler.postDelayed(this, 30);
                }
            }
        };
        // Cancels pending render posts so the old timeline is not asked to play further frames
        // while it is being released.
        renderHandler.removeCallbacksAndMessages(null);
        renderHandler.postDelayed(deleay, 30);
        return true;
    }

    /**
     * With releaseOld the old audio and timeline are torn down on the calling thread; otherwise
     * the caller has already released them. parsing is cleared on both success and failure.
     */
    private boolean parseAndReset(final JSONObject dna, final String id, boolean releaseOld) {
        try {
            parsing = true;
            if (renderHandler != null) {
                renderHandler.removeCallbacksAndMessages(null);
            }

            if (releaseOld) {
                disableAudioRunnables();
                releaseTimeline(false);
                stopAudio();
            }

            // A failure in createTimeline reaches the listener twice, once from there and once
            // from the catch below, with the exception's own code whenever it is a
            // CodeMessageException.
            createTimeline(dna, id);
            startAudioTracks();
            parsing = false;
            return true;
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "doParseToResetTimeline exception:" + e.getMessage());
            reportException(e, 8519938);
        }
        parsing = false;
        return false;
    }

    /**
     * The new timeline is assigned before parsing, so if parseJson or prepare throws, the field
     * still refers to that partly set up timeline.
     */
    private void createTimeline(final JSONObject dna, final String id) throws Exception {
        try {
            timeline = (Timeline) EntityGeneratorProtocol.getGenerator("Timeline").generateEntity();
            timeline.setOutputSize(parameters.getWidth(), parameters.getHeight());
            timeline.setListener(timelineListener);
            timeline.setSpeed(speed);
            timeline.setVideoVolume(videoVolume);
            timeline.setMusicVolume(musicVolume);
            timeline.setNeedEntopTextsLayer(needEntopTextsLayer);
            // Speed, volumes and the layer flag are set before parsing, the display mode after it,
            // then prepare starts the clock with the current wall time.
            timeline.parseJson(dna, id);
            timeline.setDisplayMode(displayMode);
            timeline.prepare();
            timeline.setCircularStartRealTime(System.currentTimeMillis());
            if (initSeekPending) {
                timeline.initSeek();
            }
        } catch (Exception e) {
            LogUtils.e("EditorPlayer", "doParseToResetTimeline err:" + e.getMessage());
            reportException(e, 8519937);
            throw e;
        }
    }

    /**
     * This helper and the ones below it catch and report their own exceptions, so the try blocks
     * in play, pause, stop, reprepare and the seek methods never see timeline failures from them.
     */
    private void startTimeline() {
        if (timeline != null) {
            try {
                timeline.renderStart();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "startTimeline err:" + e.getMessage());
                reportException(e, 8519943);
            }
        }
    }

    private void pauseTimeline() {
        if (timeline != null) {
            try {
                timeline.renderPause();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "pauseTimeline err:" + e.getMessage());
                reportException(e, 8519943);
            }
        }
    }

    private void resumeTimeline() {
        if (timeline != null) {
            try {
                timeline.renderResume();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "resumeTimeline err:" + e.getMessage());
                reportException(e, 8519943);
            }
        }
    }

    private void stopTimeline() {
        if (timeline != null) {
            try {
                timeline.renderStop();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "stopTimeline err:" + e.getMessage());
                reportException(e, 8519943);
            }
        }
    }

    private void reprepareTimeline() {
        if (timeline != null) {
            try {
                timeline.reprepare();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "reprepareTimeline err:" + e.getMessage());
                reportException(e, 8519943);
            }
        }
    }

    private void initTimelineSeek() {
        if (timeline != null) {
            try {
                timeline.initSeek();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", " initTimelineSeek err:" + e.getMessage());
                reportException(e, 8519953);
            }
        }
    }

    private void suspendTimelineSeek(boolean freeze) {
        if (timeline != null) {
            try {
                timeline.suspendSeek(freeze);
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "suspendTimelineSeek err:" + e.getMessage());
                reportException(e, 8519953);
            }
        }
    }

    /**
     * Pauses if playing and flags every audio runnable to flush, so no audio from before the seek
     * plays after it. Without auto play the callback redraws at most once per 30 ms, for example
     * calls 20 ms and 40 ms after the last redraw skip the first and draw the second; with auto
     * play each call resumes and redraws.
     */
    private void seekTimeline(final long timestamp, final boolean autoPlay) {
        if (timeline != null) {
            if (getState() == 17) {
                pauseTimeline();
            }
            clearAudioQueues();
            timeline.seekTo(timestamp, new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();
                    // Without auto play, preview redraws are throttled to one per 30 ms
                    if (!autoPlay && now - lastSeekMillis > 30) {
                        lastSeekMillis = now;
                        requestRender();
                    } else if (autoPlay) {
                        resumeTimeline();
                        requestRender();
                    }
                }
            });
        }
    }

    /**
     * On the GL-thread path the field stays set so parseWhenReady can keep reading the state, and
     * renderFrame performs the release; the direct path releases on the calling thread and clears
     * the field at once.
     */
    private void releaseTimeline(boolean onGLThread) {
        if (timeline == null) {
            return;
        }
        if (onGLThread) {
            timeline.needReleaseInGlThread();
            requestRender();
        } else {
            timeline.release();
            timeline = null;
        }
    }

    /**
     * Creates one track per stage with a positive sample rate; stages with rate 0 are skipped but
     * still kept in audioInfos. Existing tracks are not stopped here, so callers run stopAudio
     * first.
     */
    private void startAudioTracks() {
        if (timeline == null) {
            return;
        }
        LinkedList<AudioInfo> infos = timeline.getAudiosInfo();
        for (int i = 0; i < infos.size(); i++) {
            AudioInfo audioInfo = infos.get(i);
            if (audioInfo.sampleRate > 0) {
                startAudioTrack(audioInfo);
            }
        }
        audioInfos = infos;
    }

    /**
     * Stops the track of each stage in the previous list whose id is missing from the new list; it
     * starts no tracks for new stages. For example, old stages a, b, c and new stages a, c stop
     * only b.
     */
    private void updateAudioTracks() {
        if (timeline == null) {
            return;
        }
        LinkedList<AudioInfo> infos = timeline.getAudiosInfo();
        for (int i = 0; i < audioInfos.size(); i++) {
            AudioInfo info = audioInfos.get(i);
            String stageId = info.stageId;
            boolean need = true;
            for (int j = 0; j < infos.size(); j++) {
                if (TextUtils.equals(infos.get(j).stageId, stageId)) {
                    need = false;
                    break;
                }
            }
            if (need) {
                stopAudioTrack(info);
            }
        }
        audioInfos = infos;
    }

    /**
     * The track and the queue must be in their maps before the AudioRunnable is built, because its
     * constructor reads both maps.
     */
    private void startAudioTrack(AudioInfo audioInfo) {
        if (minSampleRate == 0 || audioInfo.sampleRate < minSampleRate) {
            minSampleRate = audioInfo.sampleRate;
        }

        // sample format 2: 16-bit PCM
        createAudioTrack(audioInfo.stageId, audioInfo.sampleRate, audioInfo.audioChannels, 2);

        frameQueues.put(audioInfo.stageId, new ConcurrentLinkedQueue<BaseFrame>());

        AudioRunnable audioRunnable = new AudioRunnable(audioInfo.stageId);
        // Enabled at once, but pumpFrame only writes while the timeline is in state 17.
        audioRunnable.setEnabled(true);
        audioExecutor.execute(audioRunnable);
        audioRunnables.put(audioInfo.stageId, audioRunnable);
    }

    /**
     * The queue is removed from frameQueues first, so frames rendered after this point are
     * released by queueAudioFrames instead of queued. clear() flags a flush and stop() ends the
     * runnable, which keeps its own references to the queue and the track.
     */
    private void stopAudioTrack(AudioInfo info) {
        if (info == null) {
            return;
        }
        ConcurrentLinkedQueue<BaseFrame> queue = frameQueues.remove(info.stageId);
        AudioRunnable audioRunnable = audioRunnables.remove(info.stageId);
        if (audioRunnable != null) {
            audioRunnable.clear();
            audioRunnable.stop();
        }
        if (queue != null) {
            queue.clear();
        }
    }

    /**
     * Channel counts other than 1 or 2 leave the channel mask at 0, and formats other than 1, 2 or
     * 4 leave encoding 0. The buffer is twice the minimum for streaming playback. A track is
     * stored even if it fails to initialize, but only an initialized track is played and reported
     * to the listener.
     */
    private void createAudioTrack(String stageId, int sampleRate, int channels, int sampleFormat) {
        int channel = 0;
        if (channels == 1) {
            channel = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channels == 2) {
            channel = AudioFormat.CHANNEL_OUT_STEREO;
        }

        int format = 0;
        if (sampleFormat == 1) {
            format = AudioFormat.ENCODING_PCM_8BIT;
        } else if (sampleFormat == 2) {
            format = AudioFormat.ENCODING_PCM_16BIT;
        } else if (sampleFormat == 4) {
            format = AudioFormat.ENCODING_PCM_FLOAT;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, format);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel,
                format, minBufferSize * 2, AudioTrack.MODE_STREAM);
        // Every new track starts at the stored music or video gain, chosen by key as in
        // setTrackVolume.
        float gain = stageId.contains("music") ? musicVolume : videoVolume;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(gain);
        } else {
            audioTrack.setStereoVolume(gain, gain);
        }
        audioTracks.put(stageId, audioTrack);
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.play();
            if (listener != null) {
                listener.onAudioTrackStarted();
            }
        }
    }

    /**
     * Any mode other than "music" or "video" changes no track.
     */
    private void setTrackVolume(String mode, float volume) {
        for (Map.Entry<String, AudioTrack> entry : audioTracks.entrySet()) {
            AudioTrack audioTrack = entry.getValue();
            if ("music".equals(mode) && entry.getKey().contains("music")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    audioTrack.setVolume(volume);
                } else {
                    audioTrack.setStereoVolume(volume, volume);
                }
            } else if ("video".equals(mode) && !entry.getKey().contains("music")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    audioTrack.setVolume(volume);
                } else {
                    audioTrack.setStereoVolume(volume, volume);
                }
            }
        }
    }

    /**
     * Enabled runnables pump frames; disabled ones sleep in 10 ms steps and leave their queues
     * untouched.
     */
    private void enableAudioRunnables() {
        synchronized (audioRunnables) {
            if (!audioRunnables.isEmpty()) {
                for (Map.Entry<String, AudioRunnable> entry: audioRunnables.entrySet()) {
                    AudioRunnable audioRunnable = entry.getValue();
                    audioRunnable.setEnabled(true);
                }
            }
        }
    }

    private void disableAudioRunnables() {
        synchronized (audioRunnables) {
            if (!audioRunnables.isEmpty()) {
                for (Map.Entry<String, AudioRunnable> entry: audioRunnables.entrySet()) {
                    AudioRunnable audioRunnable = entry.getValue();
                    audioRunnable.setEnabled(false);
                }
            }
        }
    }

    /**
     * Only flags each runnable; the flush itself runs on the runnable's own thread at its next
     * loop pass, and playTrack is requested after that once the runnable is enabled.
     */
    private void clearAudioQueues() {
        synchronized (audioRunnables) {
            if (!audioRunnables.isEmpty()) {
                for (Map.Entry<String, AudioRunnable> entry: audioRunnables.entrySet()) {
                    AudioRunnable audioRunnable = entry.getValue();
                    audioRunnable.clear();
                }
            }
        }
    }

    /**
     * Flags every runnable to stop and forgets them, then releases every track and returns all
     * queued frames to the releaser. Afterwards all three audio maps are empty until
     * startAudioTracks or startAudioTrack fills them again.
     */
    private void stopAudio() {
        synchronized (audioRunnables) {
            if (!audioRunnables.isEmpty()) {
                for (Map.Entry<String, AudioRunnable> entry: audioRunnables.entrySet()) {
                    AudioRunnable audioRunnable = entry.getValue();
                    audioRunnable.stop();
                }
            }
            audioRunnables.clear();
        }

        for (Map.Entry<String, AudioTrack> trackEntry: audioTracks.entrySet()) {
            AudioTrack track = trackEntry.getValue();
            if (track != null) {
                track.release();
            }

            ConcurrentLinkedQueue<BaseFrame> queue = frameQueues.get(trackEntry.getKey());
            if (queue != null) {
                BaseFrame frame = queue.poll();
                while (frame != null) {
                    frameReleaser.release(frame);
                    frame = queue.poll();
                }
            }
        }
        audioTracks.clear();
        frameQueues.clear();
    }

    private JSONObject generateFinalResult() {
        JSONObject result = null;
        if (timeline != null) {
            try {
                result = timeline.generateFinalEditorResult();
            } catch (Exception e) {
                LogUtils.e("EditorPlayer", "generateFinalEditorResult err:" + e.getMessage());
                reportException(e, 8519943);
            }
        }
        return result;
    }

    /**
     * Reports an error when a parse is already running; the return value says whether the caller
     * may go on.
     */
    private boolean checkNotParsing() {
        if (parsing) {
            reportError(8519937, "正在解析Json，请勿重复操作");
        }
        return !parsing;
    }

    private boolean checkNotPreparing() {
        if (preparing) {
            reportError(8519938, "正在准备视频，请勿重复操作");
        }
        return !preparing;
    }

    /**
     * preview is only assigned in the constructor, so in the shown code this check passes on every
     * call, including after release().
     */
    private boolean checkPreviewReady() {
        boolean ready = preview != null;
        if (!ready) {
            reportError(8519939, "没有Preview");
        }
        return ready;
    }

    private boolean checkTimelineReady() {
        boolean ready = timeline != null;
        if (!ready) {
            reportError(8519940, "Timeline没有初始化，请先调用parse()方法");
        }
        return ready;
    }

    /**
     * Maps timeline events one to one onto PlayerListener calls; the parsed id is wrapped in a
     * JSON object under "jsonId", and release events are not passed on.
     */
    private class TimelineCallback implements ITimelineListener {

        @Override
        public void onJsonParsed(String json) {
            if (listener != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("jsonId", json);
                } catch (JSONException e) {
                    LogUtils.e("EditorPlayer", "onJsonParsed err:" + e.getMessage());
                    e.printStackTrace();
                }
                listener.onJsonParsed(result);
            }
        }

        @Override
        public void onPrepared(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlayPrepared();
            }
        }

        @Override
        public void onStarted(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlayStarted();
            }
        }

        @Override
        public void onPaused(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlayPaused();
            }
        }

        @Override
        public void onRendering(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlaying(renderContext.getRenderAbsoluteDur());
            }
        }

        @Override
        public void onResumed(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlayResumed();
            }
        }

        @Override
        public void onStopped(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlayStopped();
            }
        }

        @Override
        public void onFinished(RenderContext renderContext) {
            if (listener != null) {
                listener.onPlayFinished();
            }
        }

        @Override
        public void onReleased(RenderContext renderContext) {

        }
    }

    /**
     * One per audio stage, holding its own references to the queue and track it found at
     * construction. Each loop pass handles the first that applies, in order: a pending flush, a
     * stop, a disabled state, a pending restart, otherwise one frame. Checking the flush before
     * the stop lets stopAudioTrack, which sets both, flush before the thread ends.
     */
    private class AudioRunnable implements Runnable {
        String stageId;
        ConcurrentLinkedQueue<BaseFrame> frameQueue;
        AudioTrack audioTrack;
        private volatile boolean enabled = false;
        private volatile boolean stopped = false;
        private volatile boolean clearPending = false;
        private boolean hasFrame = false;
        private boolean needsStart = false;

        private int sampleRate;
        private int channelConfig;
        private int audioFormat;

        /**
         * The constructor reads the track's rate, channel mask and format, so a track must already
         * be registered under this stage id.
         */
        AudioRunnable(String stageId) {
            this.stageId = stageId;
            frameQueue = frameQueues.get(stageId);

            audioTrack = audioTracks.get(stageId);

            sampleRate = audioTrack.getSampleRate();
            channelConfig = audioTrack.getChannelConfiguration();
            audioFormat = audioTrack.getAudioFormat();
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void clear() {
            clearPending = true;
        }

        public void stop() {
            stopped = true;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    if (clearPending) {
                        flushTrack();
                        needsStart = true;
                        clearPending = false;
                        continue;
                    }
                    if (stopped) {
                        // The flag is reset before returning so the object's state is as it was
                        // before stop was called.
                        stopped = false;
                        return;
                    }
                    if (!enabled) {
                        Thread.sleep(10);
                        continue;
                    }
                    // Set only after a flush, so the track is played again once after each flush,
                    // on the first enabled pass.
                    if (needsStart) {
                        needsStart = false;
                        playTrack();
                        continue;
                    }
                    pumpFrame();
                }
            } catch (InterruptedException e) {
                LogUtils.e("EditorPlayer", "AudioRunnable interruptedException:" + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * play() is only called when the track is initialized and its play state is not STOPPED.
         */
        private void playTrack() {
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.play();
                }
            }
        }

        /**
         * Takes at most one frame per pass and writes it only while the timeline is in state 17;
         * in other states dequeued frames are released unwritten. When nothing was taken the
         * thread sleeps 50 ms.
         */
        private void pumpFrame() throws InterruptedException {
            hasFrame = false;
            if (frameQueue != null && !frameQueue.isEmpty()) {
                BaseFrame frame = frameQueue.poll();
                if (frame != null) {
                    hasFrame = true;
                    if (getState() == 17) {
                        writeSamples(frame.getAudioData());
                    }
                }
                frameReleaser.release(frame);
            }
            if (!hasFrame) {
                Thread.sleep(50);
            }
        }

        /**
         * In streaming mode this short-array write blocks until the samples are accepted, which
         * paces the loop to playback speed; nothing is written unless the track is playing.
         */
        private void writeSamples(short[] samples) {
            if (samples == null || audioTrack == null) {
                return;
            }
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.write(samples, 0, samples.length);
            }
        }

        /**
         * Discards audio buffered in the track but not yet played, then returns every frame left
         * in the queue to the releaser.
         */
        private void flushTrack() {
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.write(new byte[0], 0, 0);
                    audioTrack.flush();
                }
            }
            if (frameQueue != null) {
                while (frameQueue.size() > 0) {
                    BaseFrame frame = frameQueue.poll();
                    if (frame != null) {
                        frameReleaser.release(frame);
                    }
                }
                frameQueue.clear();
            }
        }
    }

    /**
     * A CodeMessageException's own code takes precedence over the default code.
     */
    private void reportException(Exception exception, int defaultCode) {
        if (exception instanceof CodeMessageException) {
            CodeMessageException codeMessageException = (CodeMessageException) exception;
            reportError(codeMessageException.getCode(), exception.getMessage());
        } else {
            reportError(defaultCode, exception.getMessage());
        }
    }

    /**
     * Errors are dropped when no listener is set.
     */
    private void reportError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }
}
