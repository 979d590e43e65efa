package com.zenvelor.timeline;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvelor.action.BaseAction;
import com.zenvelor.action.manager.GLCachePoolsManager;
import com.zenvelor.action.manager.GLFeatureMapManager;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IAction;
import com.zenvelor.core.ISoundTouch;
import com.zenvelor.core.IStage;
import com.zenvelor.core.ITimeline;
import com.zenvelor.core.ITimelineListener;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.other.MemorySafetyHandler;
import com.zenvelor.core.recorder.BaseFrame;
import com.zenvelor.core.struct.ActionMessage;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.ImageInfo;
import com.zenvelor.core.struct.MusicInfo;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderContextHelper;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.struct.VideoInfo;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.TextureBundleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timeline implements ITimeline {
    // 外部操作
    private static final int OPE_NULL = -1;
    /**
     * Operation codes held in operationState while a lifecycle call runs; the -1 value above marks
     * the slot free. acquireOperation reports a negative holder as a plain busy error and any
     * other holder by its name from OPERATION_NAMES, so each code here needs an entry there.
     */
    private static final int OPE_PARSE_JSON = 0;
    private static final int OPE_PREPARE = 16;
    private static final int OPE_START = 17;
    private static final int OPE_PAUSE = 18;
    private static final int OPE_RESUME = 20;
    private static final int OPE_STOP = 21;

    // Timeline状态
    private static final int STATE_NULL = 0;
    /**
     * Lifecycle states kept in the volatile state field. They are only ever compared for equality
     * through checkState and the direct checks in render, so their numeric order carries no
     * meaning.
     */
    private static final int STATE_PARSING = 1;
    private static final int STATE_PARSED = 2;
    private static final int STATE_PREPARING = 3;
    private static final int STATE_PREPARED = 16;
    private static final int STATE_PLAYING = 17;
    private static final int STATE_PAUSED = 18;
    private static final int STATE_STOPPED = 19;
    private static final int STATE_SEEKING = 20;
    private static final int STATE_SINGLE_FRAME = 21;
    private static final int STATE_NEED_RELEASE = 22;
    private static final int STATE_RELEASED = 23;

    // 监听消息
    private static final int MSG_JSON_PARSED = 0;
    /**
     * Message.what codes posted to TimelineHandler, which maps each one to a listener callback.
     * MSG_RENDERING is posted once for every frame that render() completes.
     */
    private static final int MSG_PREPARED = 16;
    private static final int MSG_STARTED = 17;
    private static final int MSG_PAUSED = 18;
    private static final int MSG_RENDERING = 19;
    private static final int MSG_RESUMED = 20;
    private static final int MSG_STOPPED = 21;
    private static final int MSG_FINISHED = 22;
    private static final int MSG_RELEASED = 23;

    // 时间事件类型
    private static final int EVENT_ADD = 2;
    private static final int EVENT_REMOVE = 3;

    // 时间轴类型
    private static final String TIME_LINE_TYPE_MOMENTARY = "momentary";
    /**
     * Momentary gives every stage and action start 0 and length 1; circular takes its length from
     * cycle_length and wraps in render; adaptive derives its length from the stage ends and is the
     * only type that setTimelineRange and the stage part of generateFinalEditorResult accept.
     */
    private static final String TIME_LINE_TYPE_CIRCULAR = "circular";
    private static final String TIME_LINE_TYPE_ADAPTIVE = "adaptive";

    /**
     * parseVersion compares the four dot-separated fields of json_version against this array from
     * left to right: the first larger field accepts the version, equal fields move on to the next
     * one, and a smaller field rejects it.
     */
    private static final int[] MIN_VERSION = new int[] { 0, 0, 0, 0 };

    /**
     * Read only by acquireOperation, to name the call that currently holds the slot in the busy
     * error message.
     */
    @SuppressLint("UseSparseArrays")
    private static final HashMap<Integer, String> OPERATION_NAMES = new HashMap<>();

    static {
        OPERATION_NAMES.put(OPE_PARSE_JSON, "parseJson");
        OPERATION_NAMES.put(OPE_PREPARE, "prepare");
        OPERATION_NAMES.put(OPE_START, "start");
        OPERATION_NAMES.put(OPE_PAUSE, "pause");
        OPERATION_NAMES.put(OPE_RESUME, "resume");
        OPERATION_NAMES.put(OPE_STOP, "stop");
    }

    // 配置信息
    private JSONObject inputJson;                                   // 输入的json
    /**
     * Single-slot lock: compareAndSet from -1 claims it, and releaseOperation sets it back. It is
     * not reentrant and does not wait, so a second lifecycle call made while one runs fails at
     * once with a busy CodeMessageException.
     */
    private final AtomicInteger operationState =
        new AtomicInteger(OPE_NULL);                                // 外部操作状态

    // 资源信息
    private final LinkedHashMap<String, ResourceEntry> videoResources =
            new LinkedHashMap<>();                                  // 记录所有视频的资源
    /**
     * Keyed by resource id in insertion order, which generateFinalEditorResult keeps when it
     * writes the audio array. The music add and delete calls clear it wholesale, so migrated audio
     * ids then restart from res_audio0.
     */
    private final LinkedHashMap<String, ResourceEntry> audioResources =
            new LinkedHashMap<>();                                  // 记录所有音频的资源
    /**
     * Ids starting with "#" are not registered with ResourceManager at parse time and are resolved
     * through ResourceManager.getImage when textures are checked, loaded or released; other
     * entries are used as stored.
     */
    private final LinkedHashMap<String, ResourceEntry> imageResources =
            new LinkedHashMap<>();                                  // 记录所有图片的资源
    /**
     * Keyed by text id. Texture loading and release look each id up again through
     * ResourceManager.getFile and use the returned overlay rather than the value stored here.
     */
    private final LinkedHashMap<String, TextOverlay> textResources =
            new LinkedHashMap<>();                                  // 记录所有文案的资源
    /**
     * Filled only by migrateResources; action inputs of type gif receive a JSON clone of the
     * matching entry.
     */
    private final LinkedHashMap<String, ResourceEntry> gifResources =
            new LinkedHashMap<>();                                  // 记录所有动态图片的资源
    /**
     * Used only when migrateResources runs in shared mode (the updateTextTexture path): maps an
     * incoming text or image id to the id assigned the first time it was seen, so repeated updates
     * reuse that id instead of taking a new one.
     */
    private final LinkedHashMap<String, String> sharedIdMap =
            new LinkedHashMap<>();                                  // 共享资源的id重映射
    private final LinkedHashMap<String, String> resourceIdMap =
            new LinkedHashMap<>();

    // 分层信息
    private final LinkedList<BaseStage> stages =
            new LinkedList<>();                                     // 所有的分层
    private final LinkedList<MusicStage> musicStages =
            new LinkedList<>();                                     // 所有的音乐分层
    private final LinkedList<BaseAction> actions =
            new LinkedList<>();                                     // 所有的Action
    private final LinkedList<VolumeAction> volumeActions =
            new LinkedList<>();                                     // 所有的音量Action
    /**
     * Keyed by stageId. Stage insertion, removal and swapping rename ids to 1-based positions, so
     * entries are removed and put again under the new id.
     */
    private final HashMap<String, BaseStage> stageById =
            new HashMap<>();                                        // 支持通过Id获取分层
    private final HashMap<String, MusicStage> musicStageById =
            new HashMap<>();                                        // 支持通过Id获取音乐分层
    /**
     * Maps an action id to the FrameBufferBundle that renders it, from which getAction(id) returns
     * the action. Copies made by insertActionsCopy, deleteActionsInRange and startTouchAdd join
     * the group of their source action, so several ids can map to one bundle.
     */
    private final HashMap<String, FrameBufferBundle> actionGroupById =
            new HashMap<>();                                        // 支持通过Id获取Action
    private final HashMap<String, VolumeAction> volumeActionById =
            new HashMap<>();                                        // 支持通过Id获取音量Action

    /**
     * Orders stages by ascending playCount; used to sort both the full stage list after edits and
     * the rendering list each frame.
     */
    private final StageOrderComparator stageOrder =
            new StageOrderComparator();                             // 分层比较器
    /**
     * Stages between their ADD and REMOVE events; renderStages draws them in this order, and the
     * first one's texture becomes the default input for the actions.
     */
    private final LinkedList<BaseStage> renderingStages =
            new LinkedList<>();                                     // 正在渲染的分层
    private final LinkedList<MusicStage> renderingMusicStages =
            new LinkedList<>();                                     // 正在渲染的音频分层
    /**
     * Ids, not objects, of the actions currently shown. renderActions works on a clone of this
     * list, and its order only matters for ordinary actions, since benchmark, text layer, gifmarks
     * and watermark are pulled into fixed positions.
     */
    private final LinkedList<String> foregroundActionIds =
            new LinkedList<>();                                     // 当前显示的动效

    /**
     * Kept sorted by timestamp through TimelineEvent.insertSorted; TimelineEvent.pollDue takes
     * events off the front once their time has been reached.
     */
    private final LinkedList<TimelineEvent> stageEvents =
            new LinkedList<>();                                     // 所有分层的时间事件
    private final LinkedList<TimelineEvent> musicEvents =
            new LinkedList<>();                                     // 所有音乐的时间事件
    private final LinkedList<TimelineEvent> actionEvents =
            new LinkedList<>();                                     // 所有Action的时间事件
    /**
     * Stages removed by edits are parked here and released in beforeRender, at the start of the
     * next frame, rather than at the point of removal.
     */
    private final LinkedList<BaseStage> stagesToRelease =
            new LinkedList<>();                                     // 待释放的Stage
    /**
     * Actions replaced or cut by edits wait here until beforeRender calls onRemoved on them.
     */
    private final LinkedList<BaseAction> actionsToRelease =
            new LinkedList<>();                                     // 待释放的Action

    /**
     * Per-frame outputs keyed by stageId. renderResult refers to this same map, and afterRender
     * returns its audio frames to FrameReleaser and empties it, so callers must consume a result
     * before afterRender.
     */
    private final LinkedHashMap<String, FrameSegment> stageSegments =
            new LinkedHashMap<>();                                  // 渲染的画面片段
    private final LinkedHashMap<String, FrameSegment> musicSegments =
            new LinkedHashMap<>();                                  // 渲染的音频片段
    /**
     * A single result object reused across frames; each render() call returns this same instance
     * with updated fields.
     */
    private final RenderResult renderResult = new RenderResult();   // 渲染结果
    private final FrameReleaser frameReleaser = FrameReleaser
            .getInstance();                                         // 帧释放类
    private volatile int actionGroupCount = 0;                      // Actions组数量

    // Timeline类重要参数
    private String jsonVersion = "0.0.0.0";           // Json版本号
    /**
     * Overwritten each frame from the first rendering stage in updateTimestamps, which derives the
     * frame delta from it.
     */
    private double frameRate = 25.0d;                 // 目标帧率
    private String timelineType = TIME_LINE_TYPE_ADAPTIVE;   // 时间轴类型
    private ISoundTouch soundTouch;                   // 时间拉伸算法组件
    /**
     * Added to by render each time a circular timeline wraps; refreshCircularTimestamp subtracts
     * it from real time to get the time within the current cycle.
     */
    private long circularBaseTime = 0L;               // 循环时间轴基准线（以前的循环周期数累计的时间）
    private volatile long cycleLength = 0L;           // 循环时间轴的循环长度（单个循环的总长度）
    /**
     * Start of the rendered window in absolute time: -1 until an adaptive parse sets it to 0 or
     * setTimelineRange moves it.
     */
    private volatile long startAt = -1L;              // 画面渲染起始的绝对时间
    /**
     * Total timeline length: -1 before parsing, 0 for momentary timelines, cycle_length for
     * circular ones, and the latest stage end for adaptive ones, then adjusted by stage insertion,
     * removal and setTimelineRange.
     */
    private volatile long length = -1L;               // 时间轴总长度
    /**
     * Index of the stage shown alone by showCertainStage; -1 means every stage is shown.
     * removeStage and swapStages keep it pointing at the same stage after reordering.
     */
    private volatile long seekStageIndex = -1L;       // seek面板选择的主场景Stage的index
    private volatile long seekStageStart = -1L;       // seek主场景的开始时间
    private volatile long seekStageLength = -1L;      // seek主场景的时长

    private int outputWidth = 0;                              // 输出宽
    private int outputHeight = 0;                             // 输出高
    private int degree = 0;                                   // 角度
    /**
     * Stored as given; getDisplayMode reports 1 as 0 and 2 as 1 and returns other values
     * unchanged.
     */
    private int displayMode = 1;                              // 显示模式
    private float speed = 1.0f;                               // 播放倍速
    private float videoVolume = 0.5f;                         // 视频音量
    private float musicVolume = 0.5f;                         // 音乐音量
    /**
     * True while showStage limits playback to one stage; isWithinRenderRange, scheduleStageEvents
     * and stopRenderer then work inside that stage's window.
     */
    private boolean seeking = false;                          // 是否只展示seek选中的分层
    private ITimelineListener listener;                       // 状态监听
    private boolean textLayerOnTop = false;                   // 是否开启文案置顶
    private int deviceOrient = 0;                             // 设备方向
    /**
     * When true, the next render rebuilds all three event tables once; stopRenderStages sets it
     * again.
     */
    private volatile boolean eventsDirty = true;              // 是否需要重建事件表
    /**
     * Becomes false after the first valid setOutputSize and is never set back, after which the
     * explicit size wins over texture sizes.
     */
    private boolean outputSizeAuto = true;                    // 是否自动宽高
    /**
     * applyOutputSize writes the size only while this is true and then clears it, so the first
     * size applied after a stop or an explicit size change holds until the next one.
     */
    private boolean outputSizeDirty = true;                   // 是否更新宽高
    private boolean renderMusic = true;                       // 是否渲染音频
    private boolean exporting = false;                        // 是否为导出模式
    /**
     * While true, refreshForegroundActions skips event polling, so the foreground list is not
     * changed while a touch-add rewrites it.
     */
    private boolean touchAdding = false;                      // 是否为动态添加临时态动效中
    /**
     * Holds the cover flag passed to startTouchAdd until finishTouchAdd decides whether to cut
     * existing actions over the touched range.
     */
    private boolean touchAddTemp = true;                      // 动态添加时是否覆盖原有动效
    private boolean rendering = false;                        // 是否正在渲染
    /**
     * Set by initSeek; seekTo does nothing until then.
     */
    private boolean seekable = false;                         // seek状态和流程是否可用
    /**
     * Forces needLoadResource to report true, so text textures are rebuilt after a size or
     * orientation change.
     */
    private boolean resourcesDirty = false;                   // 资源是否过期
    /**
     * Lists used as stacks: add pushes and pollLast pops the newest record.
     */
    private LinkedList<ActionRevertRecord> undoStack =
            new LinkedList<>();                               // 撤回记录
    private LinkedList<ActionRevertRecord> redoStack =
            new LinkedList<>();                               // 恢复记录
    private LinkedList<ActionRevertRecord> recordStack =
            new LinkedList<>();                               // 其他操作记录
    /**
     * Holds only ADD events for temporary touch actions; they are taken out again by
     * removeTouchActions rather than by REMOVE events.
     */
    private LinkedList<TimelineEvent> tempActionEvents =
            new LinkedList<>();                               // 临时动效的时间事件
    /**
     * Null outside a touch-add; set at the end of startTouchAdd and cleared by finishTouchAdd.
     */
    private LinkedList<BaseAction> pendingTouchActions;       // 临时添加的动效
    private long touchAddStartAt = -1L;   // 临时添加的起始时间
    /**
     * Numeric suffix for the next insertN or cloneN action id; parseVideoActions moves it past the
     * suffix of parsed ids.
     */
    private int actionIdCounter = 0;      // 动效ID计数器

    // Timeline可供调用渲染的状态
    private volatile int state = STATE_NULL;

    // 角色引用
    private final TimelineHandler handler =
            new TimelineHandler(this, Looper.getMainLooper());
    private final RenderContext renderContext = new RenderContext();
    /**
     * Helper obtained for this timeline through which every write into renderContext goes
     * (textures, timestamps, sizes, seek time).
     */
    private final RenderContextHelper renderHelper =
            RenderContextHelper.getInstance(this);
    private final GLCachePoolsManager cachePoolsManager =
            GLCachePoolsManager.getInstance();      // 纹理缓存管理
    private final GLFeatureMapManager featureMapManager =
            GLFeatureMapManager.getInstance();      // 特征参数缓存管理
    /**
     * Last good first-stage texture; renderStages falls back to it when the first rendering stage
     * reports texture id -1.
     */
    private TextureBundle lastDefaultTexture;       // 上一帧的纹理，辅助找回
    /**
     * Timestamp of the previous frame, passed to the context as its last timestamp before being
     * overwritten in updateTimestamps.
     */
    private volatile long lastRenderTimestamp;      // 上一次渲染的时间戳

    /**
     * Points the reused result at the render context from the start, so even an early return from
     * render carries the context.
     */
    public Timeline() {
        renderResult.renderContext = renderContext;
        lastRenderTimestamp = 0L;
    }

    // 一些get方法
    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getType() {
        return timelineType;
    }

    @Override
    public long getStartAt() {
        return startAt;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getVideoVolume() {
        return videoVolume;
    }

    @Override
    public float getMusicVolume() {
        return musicVolume;
    }

    @Override
    public float getDegree() {
        return degree;
    }

    /**
     * Translates the stored mode: the default 1 is reported as 0, 2 as 1, and any other value
     * unchanged.
     */
    @Override
    public int getDisplayMode() {
        int mode = displayMode;
        if (mode == 1) {
            mode = 0;
        } else if (mode == 2) {
            mode = 1;
        }
        return mode;
    }

    @Override
    public JSONObject getInputJson() {
        return inputJson;
    }

    @Override
    public RenderContext getRenderContext() {
        return renderContext;
    }

    @Override
    public void setListener(ITimelineListener listener) {
        this.listener = listener;
    }

    @Override
    public void setExport(boolean toExport) {
        exporting = toExport;
    }

    @Override
    public void setRenderMusic(boolean needRenderMusic) {
        renderMusic = needRenderMusic;
    }

    @Override
    public void setNeedEntopTextsLayer(boolean needEntopTextsLayer) {
        textLayerOnTop = needEntopTextsLayer;
    }

    /**
     * Non-positive sizes are ignored. Resources are marked dirty only when the size really
     * changes; stages parsed afterwards receive the size through setOutputSize, and render applies
     * it to the context through updateOutputSize.
     */
    @Override
    public void setOutputSize(int outW, int outH) {
        if (outW > 0 && outH > 0) {
            if (outW != this.outputWidth || outH != this.outputHeight) {
                resourcesDirty = true;
            }
            this.outputWidth = outW;
            this.outputHeight = outH;
            outputSizeAuto = false;
            outputSizeDirty = true;
        }
    }

    /**
     * Stages and music stages get the new speed first; the field is stored before updateStagesAt
     * so the rebuilt stage events use the new speed when a seek window is active.
     */
    @Override
    public void setSpeed(float speed) {
        if (speed > 0.0f) {
            applySpeed(speed);
            this.speed = speed;
            updateStagesAt(renderContext.getRenderAbsoluteDur());
        }
    }

    @Override
    public void setVideoVolume(float volume) {
        if (volume >= 0.0f) {
            applyVideoVolume(volume);
            this.videoVolume = volume;
        }
    }

    @Override
    public void setMusicVolume(float volume) {
        if (volume >= 0.0f) {
            applyMusicVolume(volume);
            this.musicVolume = volume;
        }
    }

    /**
     * Negative angles are ignored. Stages receive the raw value while the stored one is
     * normalised, e.g. 450 is kept as 90.
     */
    @Override
    public void setDegree(int degree) {
        if (degree >= 0) {
            applyDegree(degree);
            this.degree = (degree + 360) % 360;
        }
    }

    /**
     * Marks resources dirty because loadResource picks output width or height as the text canvas
     * width from this orientation, and passes the value to every action.
     */
    @Override
    public void updateDeviceOrient(int deviceOrient) {
        if (deviceOrient >= 0) {
            this.deviceOrient = deviceOrient;
            resourcesDirty = true;
            for (BaseAction action : actions) {
                action.updateDeviceOrient(this.deviceOrient);
            }
        }
    }

    @Override
    public void setDisplayMode(int model) {
        if (model >= 0) {
            applyDisplayMode(model);
            this.displayMode = model;
        }
    }

    @Override
    public void setInputTextureBundle(String textureType, String textureId,
                                      TextureBundle textureBundle) {
        // 设置一些默认纹理
        renderHelper.setTexture(renderContext, textureType, textureId, textureBundle);
    }

    /**
     * Only circular timelines use the base; other types ignore the call.
     */
    @Override
    public void setCircularStartRealTime(long baseTime) {
        if (TIME_LINE_TYPE_CIRCULAR.equals(timelineType)) {
            circularBaseTime = baseTime;
        }
    }

    /**
     * Context time within the current cycle is real time minus the base, e.g. a base of 1000 and a
     * real time of 1500 gives 500.
     */
    @Override
    public void refreshCircularTimestamp(long realTime) {
        if (TIME_LINE_TYPE_CIRCULAR.equals(timelineType)) {
            renderHelper.setTimestamp(renderContext,
                    realTime - circularBaseTime);
        }
    }

    /**
     * Advances the context to the next timestamp, which updateTimestamps set from the first
     * stage's frame interval.
     */
    @Override
    public void refreshAdaptiveTimestamp() {
        if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
            renderHelper.setTimestamp(renderContext, renderContext.getNextTimestamp());
        }
    }

    @Override
    public void setLastRenderTime(long absoluteTime) {
        renderHelper.setRenderAbsoluteTime(renderContext, absoluteTime);
    }

    @Override
    public void prepare() throws Exception {
        LogUtils.i("Timeline", "prepare mState=" + state);
        // The original state is captured so a failed slot claim or state check restores it;
        // PREPARING is set only after both pass.
        int originState = state;
        try {
            acquireOperation(OPE_PREPARE);
            checkState("视频准备必须在完全停止状态下才可以执行",
                    STATE_PARSED, STATE_STOPPED);
            state = STATE_PREPARING;
        } catch (Exception e) {
            state = originState;
            releaseOperation();
            throw e;
        }
        // 准备GL缓存
        cachePoolsManager.prepare();
        // GL caches, audio and stages are prepared in this order; prepareAudio pushes the stored
        // speed, volumes and display mode to the stages after creating the time-stretch component.
        featureMapManager.prepare();
        // 准备音频
        prepareAudio();
        // 准备分层
        reprepareRenderedStages();
        // Only after the work is done does the state move to PREPARED and the slot free up; the
        // listener hears about it later on the main looper.
        state = STATE_PREPARED;
        releaseOperation();
        sendStateMessage(MSG_PREPARED);
    }

    /**
     * Allowed only from PREPARED. Video stages are enabled and the render context reset through
     * stopRenderer; the event tables are built lazily by the first render.
     */
    @Override
    public void renderStart() throws Exception {
        LogUtils.i("Timeline", "renderStart mState=" + state);
        try {
            acquireOperation(OPE_START);
            checkState("视频播放必须在已准备完成的状态下才可以执行",
                    STATE_PREPARED);
        } catch (Exception e) {
            releaseOperation();
            throw e;
        }
        setVideoStagesEnabled(true);
        stopRenderer();
        state = STATE_PLAYING;
        releaseOperation();
        sendStateMessage(MSG_STARTED);
    }

    /**
     * Accepted from PREPARED, PLAYING, SEEKING and SINGLE_FRAME. Every stage and music stage is
     * paused, not just those currently rendering.
     */
    @Override
    public void renderPause() throws Exception {
        LogUtils.i("Timeline", "renderPause mState=" + state);
        try {
            acquireOperation(OPE_PAUSE);
            checkState("视频暂停必须在播放的状态下才可以执行",
                    STATE_PREPARED, STATE_PLAYING,
                    STATE_SEEKING, STATE_SINGLE_FRAME);
        } catch (Exception e) {
            releaseOperation();
            throw e;
        }
        setVideoStagesEnabled(false);
        pauseStagesRender();
        state = STATE_PAUSED;
        releaseOperation();
        sendStateMessage(MSG_PAUSED);
    }

    /**
     * Stages not currently rendering are re-prepared so they start fresh when their ADD event
     * fires, and only the rendering ones are resumed in place.
     */
    @Override
    public void renderResume() throws Exception {
        LogUtils.i("Timeline", "renderResume mState=" + state);
        try {
            acquireOperation(OPE_RESUME);
            checkState("视频暂停必须在暂停的状态下才可以执行",
                    STATE_PAUSED, STATE_SEEKING, STATE_SINGLE_FRAME);
        } catch (Exception e) {
            releaseOperation();
            throw e;
        }
        setVideoStagesEnabled(true);
        reprepareRenderedStages();
        resumeStagesRender();
        state = STATE_PLAYING;
        releaseOperation();
        sendStateMessage(MSG_RESUMED);
    }

    /**
     * STOPPED is accepted as well, so a repeated stop succeeds and runs the teardown again.
     */
    @Override
    public void renderStop() throws Exception {
        LogUtils.i("Timeline", "renderStop mState=" + state);
        try {
            acquireOperation(OPE_STOP);
            checkState("视频停止播放必须在正在播放、暂停、准备的状态下才可以执行",
                    STATE_PREPARED, STATE_PLAYING, STATE_PAUSED,
                    STATE_STOPPED, STATE_SEEKING, STATE_SINGLE_FRAME);
        } catch (Exception e) {
            releaseOperation();
            throw e;
        }
        setVideoStagesEnabled(false);
        stopRenderStages();
        state = STATE_STOPPED;
        releaseOperation();
        sendStateMessage(MSG_STOPPED);
    }

    /**
     * Unlike prepare, this also accepts SINGLE_FRAME and resets every stage, the first one with a
     * true flag, instead of only those not rendering.
     */
    @Override
    public void reprepare() throws Exception {
        LogUtils.i("Timeline", "reprepare mState=" + state);
        int originState = state;
        try {
            acquireOperation(OPE_PREPARE);
            checkState("视频 reprepare 必须在完全停止状态下才可以执行",
                    STATE_PARSED, STATE_STOPPED, STATE_SINGLE_FRAME);
            state = STATE_PREPARING;
        } catch (Exception e) {
            state = originState;
            releaseOperation();
            throw e;
        }
        setVideoStagesEnabled(false);
        reprepareStages();
        stopRenderer();
        state = STATE_PREPARED;
        releaseOperation();
        sendStateMessage(MSG_PREPARED);
    }

    /**
     * Tears down rendering and notifies the listener without a state check or a state change.
     */
    @Override
    public void stopClear() {
        stopRenderStages();
        sendStateMessage(MSG_STOPPED);
    }

    /**
     * Deletes GL textures and framebuffers, so it needs a current GL context. A release flagged
     * through needReleaseInGlThread ends in RELEASED; any other ends in STATE_NULL, the only state
     * parseJson accepts.
     */
    @Override
    public void release() {
        LogUtils.i("Timeline", "release mState=" + state);
        int originState = state;
        // 释放纹理缓存
        cachePoolsManager.releaseAll();
        featureMapManager.releaseAll();
        releaseTextures();
        releaseActions();
        releaseStages();
        lastDefaultTexture = null;
        state = (originState == STATE_NEED_RELEASE) ?
                STATE_RELEASED : STATE_NULL;
        sendStateMessage(MSG_RELEASED);
    }

    @Override
    public void needReleaseInGlThread() {
        state = STATE_NEED_RELEASE;
    }

    /**
     * Enables seeking on every video stage and opens seekTo, which ignores calls until this has
     * run.
     */
    @Override
    public void initSeek() throws Exception {
        LogUtils.i("Timeline", "initSeek mState=" + state);
        checkState("视频Seek初始化必须在正在播放、暂停、准备的状态下才可以执行",
                STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_STOPPED);
        seekable = true;
        initSeekStages();
    }

    /**
     * The inDark flag is passed to each video stage as its seeking argument, together with the
     * current seekable flag.
     */
    @Override
    public void suspendSeek(boolean inDark) throws Exception {
        LogUtils.i("Timeline", "suspendSeek mState=" + state);
        checkState("视频Seek状态暂存必须在正在播放、暂停、准备的状态下才可以执行",
                STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_STOPPED);
        suspendSeekStages(inDark, seekable);
    }

    /**
     * Sets SEEKING before seeking, which lets render keep drawing even outside the time range and
     * without music.
     */
    @Override
    public void seekTo(long timestamp, final Runnable seekAfterAction) {
        if (!seekable) {
            return;
        }
        state = STATE_SEEKING;
        seekInternal(timestamp, seekAfterAction);
    }

    /**
     * Allowed from PLAYING or SEEKING. In SINGLE_FRAME render still draws, but skips music and
     * end-of-range handling.
     */
    @Override
    public void renderSingleThenPause() throws Exception {
        checkState("当前视频未播放",
                STATE_PLAYING, STATE_SEEKING);
        state = STATE_SINGLE_FRAME;
    }

    /**
     * Only tag 0 is supported; any other tag returns null.
     */
    @Override
    public IStage getStage(String stageId, int tag) {
        if (tag != 0) {
            return null;
        }
        return stageById.get(stageId);
    }

    /**
     * Resolves the action through its framebuffer group; only tag 0 is supported.
     */
    @Override
    public IAction getAction(String actionId, int tag) {
        if (tag == 0) {
            FrameBufferBundle groupBundle = actionGroupById.get(actionId);
            if (groupBundle != null) {
                return groupBundle.getAction(actionId);
            }
        }
        return null;
    }

    /**
     * One message per entry of the action list in order; extend_json is filled only when the
     * action has report fields.
     */
    @Override
    public List<ActionMessage> getActionMessage() {
        List<ActionMessage> actionMessages = new LinkedList<>();
        for (int i = 0; i < actions.size(); i++) {
            ActionMessage message = new ActionMessage();
            message.name = actions.get(i).getActionName();
            if (actions.get(i).getReportFieldsJson() != null) {
                message.extend_json = actions.get(i).getReportFieldsJson().toString();
            }
            actionMessages.add(i, message);
        }
        return actionMessages;
    }

    /**
     * Only FrameStage instances contribute image info.
     */
    public List<ImageInfo> getImageMessage() {
        List<ImageInfo> imageInfoList = new LinkedList<>();
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i) instanceof FrameStage) {
                imageInfoList.add(stages.get(i).getImageInfo());
            }
        }
        return imageInfoList;
    }

    public List<VideoInfo> getVideoMessage() {
        List<VideoInfo> videoInfoList = new LinkedList<>();
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i) instanceof VideoStage) {
                videoInfoList.add(stages.get(i).getVideoInfo());
            }
        }
        return videoInfoList;
    }

    public List<MusicInfo> getMusicMessage() {
        List<MusicInfo> musicInfoList = new LinkedList<>();
        for (int i = 0; i < musicStages.size(); i++) {
            musicInfoList.add(musicStages.get(i).getMusicInfo());
        }
        return musicInfoList;
    }

    /**
     * Empty before parsing; otherwise visual stages come first, then music stages, and stages
     * without audio info are skipped.
     */
    @Override
    public LinkedList<AudioInfo> getAudiosInfo() {
        LinkedList<AudioInfo> audiosInfo = new LinkedList<>();
        if (state == STATE_NULL) {
            return audiosInfo;
        }
        for (int i = 0; i < stages.size(); i++) {
            AudioInfo info = stages.get(i).getAudioInfo();
            if (info != null) {
                audiosInfo.add(info);
            }
        }
        for (int i = 0; i < musicStages.size(); i++) {
            AudioInfo info = musicStages.get(i).getAudioInfo();
            if (info != null) {
                audiosInfo.add(info);
            }
        }
        return audiosInfo;
    }

    /**
     * When the first stage is not a VideoStage, the first VideoStage found supplies the base info.
     * Output size, frame rate and sample rate are always taken from the first stage; e.g. stages
     * [image, video] return the video's info object carrying the image stage's width, height and
     * rates.
     */
    @Override
    public ExportInfo getExportInfo() {
        ExportInfo exportInfo = null;
        if (stages.size() > 0) {
            ExportInfo firstInfo = null;
            if (!"VideoStage".equals(stages.getFirst().stageName)) {
                for (int i = 0; i < stages.size(); i++) {
                    BaseStage stage = stages.get(i);
                    if ("VideoStage".equals(stage.stageName)) {
                        firstInfo = stage.getExportInfo();
                        break;
                    }
                }
            }
            ExportInfo lastInfo = stages.getFirst().getExportInfo();
            exportInfo = (firstInfo == null) ? lastInfo : firstInfo;
            exportInfo.videoOutputWidth = lastInfo.videoOutputWidth;
            exportInfo.videoOutputHeight = lastInfo.videoOutputHeight;
            exportInfo.frameRate = lastInfo.frameRate;
            exportInfo.sampleAudioRateInHz = lastInfo.sampleAudioRateInHz;
        } else {
            exportInfo = new ExportInfo();
        }
        return exportInfo;
    }

    @Override
    public JSONObject generateFinalEditorResult() throws CodeMessageException {
        // 设置置顶文案层标志
        try {
            // Needs a parsed inputJson, since every section writes into the stored JSON object
            // itself.
            inputJson.put("need_entop_textslayer", textLayerOnTop);
        } catch (JSONException e) {
            throw new CodeMessageException(196872,
                    "记录配置 置顶文案层 错误");
        }
        // 更新resource部分
        try {
            // Each resource array is rebuilt from the in-memory maps in insertion order and
            // replaces the original one, so resources added by migration are included and null
            // entries are skipped.
            JSONObject resourcesJson = inputJson.getJSONObject("resource");
            JSONArray audiosJson = new JSONArray();
            Iterator<Map.Entry<String, ResourceEntry>> audioIterator =
                    audioResources.entrySet().iterator();
            while (audioIterator.hasNext()) {
                Map.Entry<String, ResourceEntry> entry = audioIterator.next();
                ResourceEntry resourceEntry = entry.getValue();
                JSONObject audioJson = resourceEntry != null ?
                        resourceEntry.getJsonClone() : null;
                if (audioJson != null) {
                    audiosJson.put(audioJson);
                }
            }
            resourcesJson.put("audio", audiosJson);
            JSONArray videosJson = new JSONArray();
            Iterator<Map.Entry<String, ResourceEntry>> videoIterator =
                    videoResources.entrySet().iterator();
            while (videoIterator.hasNext()) {
                Map.Entry<String, ResourceEntry> entry = videoIterator.next();
                ResourceEntry resourceEntry = entry.getValue();
                JSONObject videoJson = resourceEntry != null ?
                        resourceEntry.getJsonClone() : null;
                if (videoJson != null) {
                    videosJson.put(videoJson);
                }
            }
            resourcesJson.put("video", videosJson);
            JSONArray imagesJson = new JSONArray();
            Iterator<Map.Entry<String, ResourceEntry>> imageIterator =
                    imageResources.entrySet().iterator();
            while (imageIterator.hasNext()) {
                Map.Entry<String, ResourceEntry> entry = imageIterator.next();
                ResourceEntry resourceEntry = entry.getValue();
                JSONObject imageJson = resourceEntry != null ?
                        resourceEntry.getJsonClone() : null;
                if (imageJson != null) {
                    imagesJson.put(imageJson);
                }
            }
            resourcesJson.put("image", imagesJson);
            JSONArray textsJson = new JSONArray();
            Iterator<Map.Entry<String, TextOverlay>> textIterator =
                    textResources.entrySet().iterator();
            while (textIterator.hasNext()) {
                Map.Entry<String, TextOverlay> entry = textIterator.next();
                TextOverlay textOverlay = entry.getValue();
                JSONObject textJson = textOverlay != null ?
                        textOverlay.getJsonClone() : null;
                if (textOverlay != null) {
                    textsJson.put(textJson);
                }
            }
            resourcesJson.put("text", textsJson);
            JSONArray gifsJson = new JSONArray();
            Iterator<Map.Entry<String, ResourceEntry>> gifIterator =
                    gifResources.entrySet().iterator();
            while (gifIterator.hasNext()) {
                Map.Entry<String, ResourceEntry> entry = gifIterator.next();
                ResourceEntry gifEntry = entry.getValue();
                JSONObject gifJson = gifEntry != null ?
                        gifEntry.getJsonClone() : null;
                if (gifEntry != null) {
                    gifsJson.put(gifJson);
                }
            }
            resourcesJson.put("gif", gifsJson);
            inputJson.put("resource", resourcesJson);
        } catch (JSONException e) {
            throw new CodeMessageException(196872,
                    "生成最终配置Json解析出错：资源配置");
        }
        // 更新timeline部分
        try {
            JSONArray stagesJson = new JSONArray();
            // Stages and music are rewritten only for adaptive timelines; other types keep their
            // timeline section as parsed.
            if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
                long aimStartAt = startAt;
                long aimEndWhen = startAt + length;
                for (BaseStage stage : stages) {
                    // A video stage's effective speed is its own times the global speed and its
                    // angle is the sum modulo 360, e.g. 90 plus 270 gives 0.
                    double speed = (stage instanceof VideoStage) ?
                            VideoStage.class.cast(stage).getSpeed() * this.speed :
                            this.speed;
                    int degree = (stage instanceof VideoStage) ?
                            (VideoStage.class.cast(stage).getDegree() + this.degree) % 360 :
                            this.degree;
                    long stageStartAt = stage.getAbsoluteStartPoint();
                    long stageEndWhen = stageStartAt + stage.getAbsoluteLength();
                    if (stage instanceof VideoStage) {
                        // 显示裁剪范围和变速变旋度数
                        VideoStage videoStage = (VideoStage) stage;
                        stage.setStageClipInfo(videoStage.getAbsoluteVideoStartPoint(),
                                videoStage.getAbsoluteVideoLength(), speed, degree);
                    }
                    // Stages are clipped to the window [startAt, startAt + length] and rebased to
                    // it; e.g. with startAt 2000 and length 5000, a stage at 1000..4000 becomes
                    // start 0, length 2000, and a stage ending by 2000 is dropped.
                    if (stageEndWhen <= aimStartAt) {
                        // 裁剪掉后，当前Stage不可见
                        continue;
                    } else {
                        stageStartAt = (stageStartAt < aimStartAt) ? aimStartAt : stageStartAt;
                    }
                    if (stageEndWhen > aimEndWhen) {
                        stageEndWhen = aimEndWhen;
                    }
                    stage.setTimeline(stageStartAt - aimStartAt,
                            stageEndWhen - stageStartAt);
                    stagesJson.put(stage.getInputJson());
                }
                inputJson.getJSONObject("timeline").put("stages", stagesJson);
                JSONArray musicsJson = new JSONArray();
                for (MusicStage stage : musicStages) {
                    musicsJson.put(stage.getInputJson());
                }
                inputJson.getJSONObject("timeline").put("music", musicsJson);
            }
        } catch (JSONException e) {
            throw new CodeMessageException(196880,
                    "生成最终配置Json解析出错：舞台配置");
        }
        // 更新actions部分
        try {
            JSONArray actionsJson = new JSONArray();
            for (BaseAction action : actions) {
                // 存储当前特征到Json中
                featureMapManager.saveCertainFeature(action);
                // 存储当前Action
                actionsJson.put(action.getInputJson());
            }
            // Each action's current feature data is saved into its JSON before that JSON is
            // collected, so the output reflects runtime feature updates.
            inputJson.getJSONObject("actions").put("video_actions", actionsJson);
        } catch (JSONException e) {
            throw new CodeMessageException(196872,
                    "生成最终配置Json解析出错：动效配置");
        }
        return inputJson;
    }

    /**
     * Only adaptive timelines accept a range, and a negative start is rejected. Every VideoStage
     * gets the same video start and length, e.g. (1000, 6000) gives start 1000 and length 5000,
     * and startAt and length follow.
     */
    @Override
    public void setTimelineRange(long startAt, long endWhen)
            throws CodeMessageException {
        if (!TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
            throw new CodeMessageException(196868,
                    "只有自适应时间轴可进行设置");
        }
        if (startAt < 0) {
            throw new CodeMessageException(197126,
                    "设置长度超过当前原始视频总时长");
        }
        // 统一设置所有的Video Stage
        for (BaseStage stage : this.stages) {
            if (stage instanceof VideoStage) {
                VideoStage vStage = (VideoStage) stage;
                vStage.setAbsoluteVideoStartPoint(startAt);
                vStage.setAbsoluteVideoLength(endWhen - startAt);
            }
        }
        this.startAt = startAt;
        this.length = endWhen - startAt;
    }

    /**
     * Requires a dynamic state. The JSON goes through resource migration and stage parsing; stage
     * parsing yields null when stage creation throws, in which case nothing is inserted but the
     * active stages are still resynced.
     */
    @Override
    public boolean insertVideoStage(JSONObject videoJson, int insertIndex)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        // 动态操作
        boolean result = false;
        // 转换Json类型
        LinkedList<BaseStage> videoList = parseInputJson(videoJson).stages;
        // 执行插入操作
        if (videoList != null) {
            result = insertStages(videoList, insertIndex);
        }
        updateStagesAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Removes by index, then resyncs the active stages at the current render time.
     */
    @Override
    public boolean removeVideoStage(int removeIndex) throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        boolean result = false;
        result = removeStage(removeIndex);
        updateStagesAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Swapping re-times every stage from the lower index on, so both the stage and the action
     * active sets are resynced.
     */
    @Override
    public boolean switchVideoStage(int index1, int index2) throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        boolean result = false;
        result = swapStages(index1, index2);
        updateStagesAt(renderContext.getRenderAbsoluteDur());
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * All stages are re-prepared before switching to single-stage view; a negative index restores
     * the full view and an index past the end returns false.
     */
    @Override
    public boolean showCertainStage(int showIndex) throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        reprepareStages();
        boolean result = false;
        result = showStage(showIndex);
        updateStagesAt(renderContext.getRenderAbsoluteDur());
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * The JSON is cloned first because migration rewrites ids in place; if cloning fails the
     * caller's object is used. The audio map is cleared so new audio ids restart at res_audio0,
     * then the music stages are replaced and their events rebuilt.
     */
    @Override
    public boolean startDynamicMusicAdd(JSONObject music2Json)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        // 动态操作
        JSONObject cloneJson = null;
        try {
            cloneJson = new JSONObject(music2Json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            cloneJson = music2Json;
        }
        // 动音频资源管理
        audioResources.clear();
        LinkedList<MusicStage> stages = parseInputJson(cloneJson).musicStages;
        // 执行替换音频操作
        if (stages != null) {
            replaceMusicStages(stages);
            refreshMusicStageOperationsAt(renderContext.getRenderAbsoluteDur());
        }
        return true;
    }

    /**
     * Old music stages receive onRemoved through clearMusicStages before the lists are emptied,
     * and the audio resource map is cleared as well.
     */
    @Override
    public boolean startDynamicMusicDel() throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        // 动音频资源管理
        audioResources.clear();
        // 执行音乐删除
        clearMusicStages();
        musicStages.clear();
        musicStageById.clear();
        renderingMusicStages.clear();
        return true;
    }

    /**
     * Parsed stages go in as the first layer, and parsed actions start a temporary touch-add. The
     * return value is the absolute render time the touch started, or the previous touchAddStartAt
     * (-1 after a finish) when no actions were parsed.
     */
    @Override
    public long startDynamicActionAdd(JSONObject actionJson, boolean cover)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return -1L;
        }
        // 动态操作
        JSONObject cloneJson = null;
        try {
            cloneJson = new JSONObject(actionJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            cloneJson = actionJson;
        }
        // 转换Json类型
        ParsedInput parseInput = parseInputJson(cloneJson);
        LinkedList<BaseStage> stages = parseInput.stages;
        LinkedList<BaseAction> actions = parseInput.actions;
        // 执行插入操作
        if (stages != null) {
            insertStages(stages, 0); // 默认追加在第一层
            updateStagesAt(renderContext.getRenderAbsoluteDur());
        }
        if (actions != null) {
            // 正式开启临时插入
            startTouchAdd(cover, actions);
        }
        return touchAddStartAt;
    }

    /**
     * No dynamic state check here. The undo snapshot is taken before the temporary actions are
     * committed, so one undo returns to the pre-touch actions.
     */
    @Override
    public boolean finishDynamicActionAdd() throws CodeMessageException {
        if (renderContext == null) {
            return false;
        }
        // 同时记录一份回退节点
        pushRevertRecord(true);
        return finishTouchAdd();
    }

    /**
     * A snapshot is pushed to the undo stack before anything changes. With cover, existing local
     * actions in the range are cut first, and ranges shorter than 100 make insertActionsCopy
     * return false.
     */
    @Override
    public boolean insertAction(JSONObject actionJson, long startAt,
                                long endWhen, boolean cover)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        // 同时记录一份回退节点
        pushRevertRecord(true);
        // 动态操作
        boolean result = false;
        // 转换Json类型
        ParsedInput parseInput = parseInputJson(actionJson);
        LinkedList<BaseStage> stages = parseInput.stages;
        LinkedList<BaseAction> actions = parseInput.actions;
        // 执行插入操作
        if (stages != null) {
            result = insertStages(stages, 0); // 默认追加在第一层
            updateStagesAt(renderContext.getRenderAbsoluteDur());
        }
        if (actions != null) {
            if (cover) {
                deleteActionsInRange(startAt, endWhen);
            }
            result = insertActionsCopy(actions, startAt, endWhen);
        }
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Snapshot first, then the cut; the result is true only when some local action was trimmed,
     * split or removed.
     */
    @Override
    public boolean deleteActionsIn(long startAt, long endWhen)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        // 同时记录一份回退节点
        pushRevertRecord(true);
        // 执行删除操作
        boolean result = false;
        result = deleteActionsInRange(startAt, endWhen);
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Only the first parsed action is used: a new instance is built from its JSON under the id
     * benchmark and put at the head of the action list.
     */
    @Override
    public boolean changeGlobalFilter(JSONObject actionJson,
                                      boolean recordRevert)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        if (recordRevert) {
            pushRevertRecord(true);
        }
        // 全局滤镜同样获取配置信息
        ParsedInput parseInput = parseInputJson(actionJson);
        BaseAction gAction = parseInput.actions.getFirst();
        // 执行全局滤镜替换
        boolean result = false;
        result = replaceGlobalFilter(gAction);
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * A null JSON removes the watermark without adding a replacement.
     */
    @Override
    public boolean changeGlobalWatermark(JSONObject actionJson,
                                         boolean recordRevert)
            throws CodeMessageException {
        checkDynamicState();
        if (renderContext == null) {
            return false;
        }
        if (recordRevert) {
            pushRevertRecord(true);
        }
        // 水印同样获取配置信息
        boolean result = false;
        if (actionJson != null) {
            ParsedInput parseInput = parseInputJson(actionJson);
            BaseAction gAction = parseInput.actions.getFirst();
            // 执行水印替换
            result = replaceWatermark(gAction);
        } else {
            result = replaceWatermark((BaseAction) null);
        }
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Parses in shared-resource mode so repeated updates reuse the same text and image ids; no
     * dynamic state check is made.
     */
    @Override
    public boolean updateTextTexture(JSONObject actionJson,
                                     boolean recordRevert)
            throws CodeMessageException {
        if (renderContext == null) {
            return false;
        }
        if (recordRevert) {
            pushRevertRecord(true);
        }
        // 文案图层同样获取配置信息
        boolean result = false;
        if (actionJson != null) {
            ParsedInput parseInput = parseInput(actionJson, true);
            BaseAction tAction = parseInput.actions.getFirst();
            // 执行文案图层替换
            result = replaceTextLayer(tAction);
        } else {
            result = replaceTextLayer((BaseAction) null);
        }
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Every parsed action becomes a gifmark action (gifmark0, gifmark1, and so on); the
     * recordRevert flag is not consulted here.
     */
    public boolean updateGifTexture(JSONObject actionJson,
                                     boolean recordRevert)
            throws CodeMessageException {
        if (renderContext == null) {
            return false;
        }
        // 动态图片同样获取配置信息
        boolean result = false;
        if (actionJson != null) {
            ParsedInput parseInput = parseInput(actionJson, false);
            List<BaseAction> tAction = parseInput.actions;
            // 执行动态图片替换
            result = replaceGifTexts(tAction);
        } else {
            result = replaceGifTexts(null);
        }
        updateActionsAt(renderContext.getRenderAbsoluteDur());
        return result;
    }

    /**
     * Every action in the list is passed to the feature manager with the same feature JSON and
     * timestamp.
     */
    @Override
    public void updateFeatureParams(String featureJson, String pts) {
        // 动态更新特征参数
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            if (featureMapManager != null && action != null) {
                featureMapManager.updateCertainFeature(action, featureJson, pts);
            }
        }
    }

    /**
     * True pushes the snapshot onto the undo stack, false onto the separate record stack.
     */
    @Override
    public void generateRecord(boolean abuseActionOption)
            throws CodeMessageException {
        // 记录操作
        pushRevertRecord(abuseActionOption);
    }

    @Override
    public boolean abuseRecord(int abuseCount, boolean abuseActionOption) {
        return discardRecords(abuseCount, abuseActionOption);
    }

    /**
     * With true, records are popped from the undo stack and moved to the redo stack; with false,
     * from the record stack with no redo entry.
     */
    @Override
    public boolean revertEditActionWithCount(int revertCount, boolean revertActionOption)
            throws CodeMessageException {
        // 撤销操作
        boolean result = false;
        result = revertActions(revertCount, revertActionOption);
        return result;
    }

    @Override
    public boolean restoreRevertAction(int restoreCount) {
        // 恢复操作
        boolean result = false;
        result = restoreRevertActions(restoreCount);
        return result;
    }

    @Override
    public void clearMarkRecords(int recordOption) {
        clearRevertRecords(recordOption);
    }

    /***
     * 当Timeline处于“空闲”状态时，可以调用此方法解析配置文件。
     * 调用后状态会切换为“解析中”状态，解析成功后切换为“解析结束”，失败则恢复原状态
     * @param inputJson 配置文件
     * @param jsonId 解析完成后回传给监听器的标识
     */
    @Override
    public void parseJson(JSONObject inputJson, String jsonId) throws Exception {
        // Resources are parsed before the timeline and actions are parsed last, because action
        // timing can refer to stages and to the length that parseTimelineType computes; the deep
        // copy is stored only once every step has succeeded.
        int originState = state;
        try {
            acquireOperation(OPE_PARSE_JSON);
            checkState("Json必须在没有任何操作之前才能进行解析",
                    STATE_NULL);
            state = STATE_PARSING;
            // 深拷贝Json，避免外部变更
            JSONObject cacheJson = new JSONObject(inputJson.toString());
            parseTextLayerFlag(cacheJson);
            parseVersion(cacheJson);
            parseResources(cacheJson);
            parseTimelineType(cacheJson);
            parseActions(cacheJson);
            this.inputJson = cacheJson;
        } catch (Exception e) {
            state = originState;
            releaseOperation();
            throw e;
        }
        state = STATE_PARSED;
        releaseOperation();
        sendJsonParsed(jsonId);
    }

    // 解析置顶文案层标志
    private void parseTextLayerFlag(JSONObject inputJson) throws Exception {
        // The on-top text layer flag defaults to true when the key is absent.
        textLayerOnTop = JsonUtil.getParameterFromJson(inputJson,
                "need_entop_textslayer", true).booleanValue();
    }

    // 解析Json版本号
    private void parseVersion(JSONObject inputJson) throws Exception {
        // Exactly four numeric fields are required, so "1.2.3" is rejected; a non-numeric field
        // makes Integer.valueOf throw and fails the parse.
        jsonVersion = JsonUtil.getParameterFromJson(inputJson, "json_version", "0.0.0.0");
        String[] vsColumns = jsonVersion.split("\\.");
        if (vsColumns.length != 4) {
            throw new CodeMessageException(196865,
                    "Version格式不合法：version长度不是4位");
        }
        boolean compareReady = true;
        for (int i = 0; compareReady && i < 4; i++) {
            int pLength = Integer.valueOf(vsColumns[i]);
            if (pLength > MIN_VERSION[i]) {
                compareReady = false;
            } else if (pLength != MIN_VERSION[i]) {
                throw new CodeMessageException(196866,
                        "Version小于最低支持版本");
            }
        }
    }

    // 解析资源配置
    private void parseResources(JSONObject inputJson) throws Exception {
        // getJSONObject throws when the resource object is missing, while each resource array
        // defaults to empty. Only the text branch registers every entry with ResourceManager; the
        // others skip ids starting with "#".
        JSONObject resourcesInfo = inputJson.getJSONObject("resource");
        // 视频资源
        JSONArray videosInfo = JsonUtil.getParameterFromJson(resourcesInfo,
                "video", new JSONArray());
        if (videosInfo == null) {
            videosInfo = new JSONArray();
        }
        for (int i = 0; i < videosInfo.length(); i++) {
            JSONObject videoJson = videosInfo.getJSONObject(i);
            ResourceEntry resourceEntry = new ResourceEntry(videoJson);
            videoResources.put(resourceEntry.id, resourceEntry);
            if (!resourceEntry.id.startsWith("#")) {
                ResourceManager.getInstance().parseVideo(videoJson);
            }
        }
        // 图片资源
        JSONArray imagesInfo = JsonUtil.getParameterFromJson(resourcesInfo,
                "image", new JSONArray());
        if (imagesInfo == null) {
            imagesInfo = new JSONArray();
        }
        for (int i = 0; i < imagesInfo.length(); i++) {
            JSONObject imageJson = imagesInfo.getJSONObject(i);
            ResourceEntry resourceEntry = new ResourceEntry(imageJson);
            imageResources.put(resourceEntry.id, resourceEntry);
            if (!resourceEntry.id.startsWith("#")) {
                ResourceManager.getInstance().parseImage(imageJson);
            }
        }
        // 文案层资源
        JSONArray textsInfo = JsonUtil.getParameterFromJson(resourcesInfo,
                "text", new JSONArray());
        if (textsInfo == null) {
            textsInfo = new JSONArray();
        }
        for (int i = 0; i < textsInfo.length(); i++) {
            JSONObject textJson = textsInfo.getJSONObject(i);
            TextOverlay textOverlay = new TextOverlay(textJson);
            textResources.put(textOverlay.id, textOverlay);
            ResourceManager.getInstance().parseFile(textJson);
        }
        // 音频资源
        JSONArray audiosInfo = JsonUtil.getParameterFromJson(resourcesInfo,
                "audio", new JSONArray());
        if (audiosInfo == null) {
            audiosInfo = new JSONArray();
        }
        for (int i = 0; i < audiosInfo.length(); i++) {
            JSONObject audioJson = audiosInfo.getJSONObject(i);
            ResourceEntry resourceEntry = new ResourceEntry(audioJson);
            audioResources.put(resourceEntry.id, resourceEntry);
            if (!resourceEntry.id.startsWith("#")) {
                ResourceManager.getInstance().parseAudio(audioJson);
            }
        }
    }

    // 解析TimelineType
    private void parseTimelineType(JSONObject inputJson) throws Exception {
        // Momentary fixes the length to 0, circular needs a positive cycle_length, and any other
        // type string is rejected. Stages are parsed before music because each music stage spans
        // the length the stages produce.
        JSONObject timelineInfo = inputJson.getJSONObject("timeline");
        timelineType = JsonUtil.getParameterFromJson(timelineInfo,
                "type", TIME_LINE_TYPE_ADAPTIVE);
        switch (timelineType) {
            case TIME_LINE_TYPE_MOMENTARY:
                length = 0L;
                break;
            case TIME_LINE_TYPE_ADAPTIVE:
                break;
            case TIME_LINE_TYPE_CIRCULAR:
                cycleLength = JsonUtil.getParameterFromJson(timelineInfo, "cycle_length", 0L).longValue();
                if (cycleLength <= 0) {
                    throw new CodeMessageException(196867,
                            "循环长度必须大于0");
                }
                break;
            default:
                throw new CodeMessageException(196868,
                        "type非法，type只能是momentary、circular、adaptive其中之一");
        }
        // 解析分层
        parseStages(timelineInfo);
        // 解析音频
        parseMusic(timelineInfo);
    }

    // 解析分层
    private void parseStages(JSONObject timelineInfo) throws Exception {
        // Stage entries are created by name through the entity factory with the JSON, export flag
        // and output size. Circular timelines preset the length to the cycle; an empty stage list
        // is an error only for adaptive timelines.
        JSONArray stagesInfo = JsonUtil.getParameterFromJson(timelineInfo, "stages", new JSONArray());
        this.stages.clear();
        this.stageById.clear();
        this.length = 0L;
        if (TIME_LINE_TYPE_CIRCULAR.equals(timelineType)) {
            length = cycleLength;
        }
        if (stagesInfo == null || stagesInfo.length() < 1) {
            if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
                throw new CodeMessageException(196869, "Stages不可为空");
            } else {
                stagesInfo = new JSONArray();
            }
        }
        // 最小的开始时间
        long minStartAt = 0L;
        for (int i = 0; i < stagesInfo.length(); i++) {
            JSONObject stageInfo = stagesInfo.getJSONObject(i);
            String stageName = JsonUtil.getParameterFromJson(stageInfo, "name", "");
            if (TextUtils.isEmpty(stageName)) {
                throw new CodeMessageException(197132,
                        "StageName为空，请检查Json。");
            }
            BaseStage stage = (BaseStage) EntityGeneratorProtocol.generateEntity(stageName,
                    new Object[] { stageInfo , this.exporting, this.outputWidth, this.outputHeight });
            if (stage == null) {
                throw new CodeMessageException(197134,
                        "找不到" + stageName + "，请确认该Stage是否已经注册。");
            }
            // Duplicate ids are rejected. playCount is the array index, which later sorting uses
            // as layer order.
            if (stageById.get(stage.stageId) != null) {
                throw new CodeMessageException(196870,
                        "StageId冲突：" + stage.stageId);
            } else {
                // 设置播放序号
                stage.playCount = i;
                // 设置输出宽高
                if (!outputSizeAuto) {
                    stage.setOutputSize(outputWidth, outputHeight);
                }
            }
            // 设置时间数据
            if (TIME_LINE_TYPE_MOMENTARY.equals(timelineType)) {
                stage.setAbsoluteStartPoint(0L);
                stage.setAbsoluteLength(1L);
            } else if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType) && 0 == i
                    && !"timeline".equals(stage.base)) {
                throw new CodeMessageException(196871,
                        "Adaptive类型的Timeline的第一个Stage的参考系必须为timeline");
            } else {
                if ("timeline".equals(stage.base)) {
                    if (TIME_LINE_TYPE_CIRCULAR.equals(timelineType)) {
                        applyStageTiming(0L, length, stage);
                    } else if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
                        if (stage.startIsPercentage) {
                            throw new CodeMessageException(196871,
                                    "在Adaptive类型的Timeline中，基于timeline为参考系的Stage的start_point不可以是百分比形式，因为此时Timeline的总长度还未形成。");
                        }
                        if (stage.fromEnd) {
                            throw new CodeMessageException(196871,
                                    "在Adaptive类型的Timeline中，基于timeline为参考系的Stage的from_end不可以为true，因为此时Timeline的总长度还未形成。");
                        }
                        stage.setAbsoluteStartPoint((long) stage.startPoint);
                        stage.setAbsoluteLength((long) stage.length);
                    }
                } else if ("stage".equals(stage.base)) {
                    BaseStage baseStage = stageById.get(stage.baseSuffix);
                    if (baseStage == null) {
                        throw new CodeMessageException(196871,
                                "找不到Stage" + stage.stageId + "的参考系（" + stage.base + ":" + stage.baseSuffix + "）");
                    }
                    applyStageTiming(baseStage.absoluteStartPoint, baseStage.absoluteLength, stage);
                }
            }
            this.stages.add(stage);
            stageById.put(stage.stageId, stage);
            if (stage.absoluteStartPoint < minStartAt) {
                minStartAt = stage.absoluteStartPoint;
            }
        }
        // Negative starts shift every stage by the same amount, e.g. a minimum of -500 adds 500 to
        // all starts; minStartAt begins at 0, so only negative starts cause a shift.
        if (minStartAt < 0) {
            for (BaseStage stage : this.stages) {
                stage.setAbsoluteStartPoint(stage.absoluteStartPoint - minStartAt);
            }
        }

        // 重新调整各层的长度，以免超出总时长
        if (TIME_LINE_TYPE_CIRCULAR.equals(timelineType)) {
            // Circular stages are trimmed so none runs past the cycle, e.g. with length 10000 a
            // stage at 8000 of length 4000 becomes 2000 long.
            for (BaseStage stage : this.stages) {
                if (stage.absoluteStartPoint + stage.absoluteLength > this.length) {
                    stage.setAbsoluteLength(this.length - stage.absoluteStartPoint);
                }
            }
        } else if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
            // 自适应时间轴需要在这里确认一下总时长
            startAt = 0L;
            // The adaptive length grows to the furthest stage end, e.g. stages ending at 3000 and
            // 7500 give 7500.
            for (BaseStage stage : this.stages) {
                long stageEndWhen = stage.absoluteStartPoint + stage.absoluteLength;
                if (stageEndWhen > this.length) {
                    this.length = stageEndWhen;
                }
            }
        }
    }

    // 解析Music
    private void parseMusic(JSONObject timelineInfo) throws Exception {
        // Each music stage spans 0 to the whole timeline length; duplicate ids abort the parse.
        JSONArray musicInfo = JsonUtil.getParameterFromJson(timelineInfo, "music", new JSONArray());
        this.musicStages.clear();
        this.musicStageById.clear();
        for (int i = 0; i < musicInfo.length(); i++) {
            JSONObject musicJson = musicInfo.getJSONObject(i);
            MusicStage musicStage = new MusicStage(musicJson);
            musicStage.setAbsoluteStartPoint(0L);
            musicStage.setAbsoluteLength(this.length);
            if (musicStageById.get(musicStage.stageId) != null) {
                throw new CodeMessageException(196870, "MusicId冲突：" + musicStage.stageId);
            }
            this.musicStages.add(musicStage);
            musicStageById.put(musicStage.stageId, musicStage);
        }
    }

    // 解析Actions
    private void parseActions(JSONObject inputJson) throws Exception {
        // The default benchmark group exists before the JSON actions are read, and a first JSON
        // entry named OpenGLAction or with id benchmark goes to replaceGlobalFilter instead of the
        // normal path.
        JSONObject actionsInfo = inputJson.getJSONObject("actions");
        // 先创建基准层（OpenGLAction）
        createBenchmarkAction();
        // 解析视频动效
        parseVideoActions(actionsInfo);
        // 解析音量动效
        parseAudioActions(actionsInfo);
    }

    // 创建基准动效Action
    private void createBenchmarkAction() throws CodeMessageException {
        // Builds a synthetic OpenGLAction JSON spanning the whole timeline and also sets its
        // absolute timing to 0..length directly; any failure is reported as a single
        // CodeMessageException.
        try {
            JSONObject benchmarkJson = new JSONObject();
            benchmarkJson.put("name", "OpenGLAction");
            benchmarkJson.put("id", "benchmark");
            JSONObject timelineInfo = new JSONObject();
            timelineInfo.put("base", "timeline");
            timelineInfo.put("from_end", false);
            timelineInfo.put("start_point", "0");
            timelineInfo.put("length", "100%");
            benchmarkJson.put("timeline", timelineInfo);
            BaseAction action = (BaseAction) EntityGeneratorProtocol.generateEntity(
                    "OpenGLAction", new Object[] { benchmarkJson });
            if (action != null) {
                action.setActionIdJson("benchmark");
                action.setAbsoluteStartPoint(0L);
                action.setAbsoluteLength(this.length);
                action.setTimeline(0L, this.length);
                action.onInitialized();
                action.attachCacheManager(cachePoolsManager);
                FrameBufferBundle groupBundle = getOrCreateActionGroup(action, "benchmark");
                groupBundle.putAction("benchmark", action);
                this.actions.add(0, action);
            }
        } catch (Exception e) {
            throw new CodeMessageException(196872, "基准层初始化失败");
        }
    }

    // 解析视频Actions
    private void parseVideoActions(JSONObject actionsInfo) throws Exception {
        // Clears the action list before filling it. Each action is created by name and its timing
        // resolved from its base: the timeline, a stage by id, or an earlier action through its
        // group.
        JSONArray actionsVideo = null;
        try {
            actionsVideo = actionsInfo.getJSONArray("video_actions");
        } catch (Exception e) {
            throw new CodeMessageException(196872, "解析视频actions出错");
        }
        if (actionsVideo == null) {
            throw new CodeMessageException(196873,
                "找不到actions");
        }
        this.actions.clear();
        for (int i = 0; i < actionsVideo.length(); i++) {
            JSONObject actionInfo = actionsVideo.getJSONObject(i);
            String idSuffix = "";
            String actionName = JsonUtil.getParameterFromJson(actionInfo, "name", "");
            if (TextUtils.isEmpty(actionName)) {
                throw new CodeMessageException(196874,
                        "ActionName为空，请检查Json。");
            }
            BaseAction action = (BaseAction) EntityGeneratorProtocol.generateEntity(actionName,
                    new Object[] { actionInfo });
            if (action == null) {
                throw new CodeMessageException(196877,
                        "找不到" + actionName + "，请确认该Action是否已经注册。");
            }
            String currentId = action.getActionId();
            boolean isBenchmarkName = 0 == i && "OpenGLAction".equals(actionName);
            boolean isBenchmarkId = 0 == i && "benchmark".equals(currentId);
            if (!isBenchmarkName && !isBenchmarkId) {
                // Id clashes are detected against the group map, which already holds benchmark and
                // every earlier action.
                FrameBufferBundle oldBundle = actionGroupById.get(currentId);
                if (oldBundle != null) {
                    throw new CodeMessageException(196876,
                            "ActionId冲突：" + action.getActionName()
                                    + "@" + currentId);
                }
                action.setIndex(i);
                if (TIME_LINE_TYPE_MOMENTARY.equals(timelineType)) {
                    action.setAbsoluteStartPoint(0L);
                    action.setAbsoluteLength(1L);
                } else if ("timeline".equals(action.getBase())) {
                    applyActionTiming(0L, length, action);
                } else if ("stage".equals(action.getBase())) {
                    BaseStage stage = stageById.get(action.getBaseInfo());
                    if (stage == null) {
                        throw new CodeMessageException(
                                196875, "找不到" + action.getActionName()
                                + currentId + "的参考系（" + action.getBase() + ":"
                                + action.getBaseInfo() + "）");
                    }
                    applyActionTiming(stage.absoluteStartPoint, stage.absoluteLength, action);
                } else if ("action".equals(action.getBase())) {
                    String baseInfo = action.getBaseInfo();
                    FrameBufferBundle bundle = actionGroupById.get(baseInfo);
                    if (bundle == null || bundle.getAction(baseInfo) == null) {
                        throw new CodeMessageException(
                                196875, "找不到" + action.getActionName()
                                + currentId + "的参考系（" + action.getBase() + ":"
                                + action.getBaseInfo() + "）");
                    }
                    BaseAction baseAction = bundle.getAction(baseInfo);
                    applyActionTiming(baseAction.getAbsoluteStartPoint(),
                            baseAction.getAbsoluteLength(), action);
                }
                // 记录ID字符串后缀的数字，用于后续生成不冲突的ID
                if (currentId.contains("insert")) {
                    idSuffix = currentId.substring("insert".length());
                } else if (currentId.contains("clone")) {
                    idSuffix = currentId.substring("clone".length());
                }
                if (!TextUtils.isEmpty(idSuffix) && TextUtils.isDigitsOnly(idSuffix)) {
                    actionIdCounter = Integer.parseInt(idSuffix) + 1;
                }
                this.actions.add(action);
                FrameBufferBundle newBundle = getOrCreateActionGroup(action, currentId);
                newBundle.putAction(currentId, action);
                action.onInitialized();
                action.attachCacheManager(cachePoolsManager);
            } else {
                // 基准层当作全局滤镜处理
                replaceGlobalFilter(action);
            }
        }
        // Only actions added through the normal path or by replaceGlobalFilter count here.
        if (actions.size() < 1) {
            throw new CodeMessageException(196878,
                    "Action不能为空");
        }
    }

    // 解析音频Actions
    private void parseAudioActions(JSONObject actionsInfo) throws Exception {
        // Volume actions default to an empty array, and each is initialised and given the cache
        // manager.
        JSONArray actionsAudio = JsonUtil.getParameterFromJson(actionsInfo,
                "audio_actions", new JSONArray());
        volumeActions.clear();
        volumeActionById.clear();
        for (int i = 0; i < actionsAudio.length(); i++) {
            JSONObject actionInfo = actionsAudio.getJSONObject(i);
            VolumeAction action = new VolumeAction(actionInfo);
            volumeActions.add(action);
            if (volumeActionById.get(action.getActionId()) != null) {
                throw new CodeMessageException(196876,
                        "ActionId冲突：" + action.getActionName()
                                + "@" + action.getActionId());
            }
            volumeActionById.put(action.getActionId(), action);
            action.onInitialized();
            action.attachCacheManager(cachePoolsManager);
        }
    }

    // 设置分层时间信息
    private void applyStageTiming(long baseAbsoluteStartPoint, long baseAbsoluteLength,
                                  BaseStage stage) {
        // The length is computed only when none has been set. A percentage length is a share of
        // the base, e.g. base 10000 and length 30 give 3000. With fromEnd, a percentage start of
        // 20 on base start 2000 and length 10000 gives 2000 + 8000 = 10000, and an absolute start
        // of 1500 gives 2000 + 8500 = 10500.
        if (stage.absoluteLength == 0L) {
            if (stage.lengthIsPercentage) {
                stage.setAbsoluteLength((long) (baseAbsoluteLength * stage.length / 100.0));
            } else {
                stage.setAbsoluteLength((long) stage.length);
            }
        }
        if (stage.startIsPercentage) {
            stage.setAbsoluteStartPoint(baseAbsoluteStartPoint
                    + (long) (baseAbsoluteLength
                    * (stage.fromEnd ? 1.0 - stage.startPoint / 100.0 :
                    stage.startPoint / 100.0)));
        } else {
            stage.setAbsoluteStartPoint(baseAbsoluteStartPoint
                    + (long) ((stage.fromEnd) ?
                    (baseAbsoluteLength - stage.startPoint) : (stage.startPoint)));
        }
    }

    // 设置动效时间信息
    private void applyActionTiming(long baseAbsoluteStartPoint, long baseAbsoluteLength,
                                   BaseAction action) {
        // Unlike applyStageTiming, the length is always recomputed. For example, base start 1000,
        // base length 8000, length 50% and start 25% give length 4000 and start 3000; with fromEnd
        // and an absolute start of 500 the start becomes 1000 + 7500 = 8500.
        if (action.isLengthPercentage()) {
            // 依据百分比来计算
            action.setAbsoluteLength((long) (baseAbsoluteLength * action.getLength() / 100.0));
        } else {
            action.setAbsoluteLength((long) action.getLength());
        }
        if (action.isStartPointPercentage()) {
            // 依据百分比来计算
            action.setAbsoluteStartPoint(baseAbsoluteStartPoint + (long)
                    (baseAbsoluteLength * ((action.isFromEnd()) ?
                            1.0 - action.getStartPoint() / 100.0 :
                            action.getStartPoint() / 100.0)));
        } else {
            // 依据绝对时间来计算
            action.setAbsoluteStartPoint(
                    (action.isFromEnd()) ?
                            (baseAbsoluteStartPoint +
                                    (long) (baseAbsoluteLength - action.getStartPoint())) :
                            (baseAbsoluteStartPoint + (long) action.getStartPoint()));
        }
    }

    @Override
    public boolean needLoadResource() {
        // True when resources were marked dirty or any image or text has no texture with an id
        // above 0; "#" image ids are resolved through ResourceManager first.
        if (resourcesDirty) {
            return true;
        }
        // 判断load图片资源
        Iterator<Map.Entry<String, ResourceEntry>> imageIterator
                = imageResources.entrySet().iterator();
        while (imageIterator.hasNext()) {
            Map.Entry<String, ResourceEntry> entry = imageIterator.next();
            String id = entry.getKey();
            ResourceEntry resourceEntry = entry.getValue();
            if (id.startsWith("#")) {
                resourceEntry = ResourceManager.getInstance().getImage(id);
            }
            if (resourceEntry != null) {
                TextureBundle bundle = renderContext.getTexture(
                        "image", resourceEntry.id);
                boolean isBitmapSubstance = (bundle != null && bundle.textureId > 0);
                if (!isBitmapSubstance) {
                    return true;
                }
            }
        }
        // 判断load文案资源
        Iterator<Map.Entry<String, TextOverlay>> textIterator
                = textResources.entrySet().iterator();
        while (textIterator.hasNext()) {
            Map.Entry<String, TextOverlay> entry = textIterator.next();
            String id = entry.getKey();
            TextOverlay textOverlay = ResourceManager.getInstance().getFile(id);
            TextureBundle bundle = renderContext.getTexture(
                    "text", textOverlay.id);
            boolean isBitmapSubstance = (bundle != null && bundle.textureId > 0);
            if (!isBitmapSubstance) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadResource() throws Exception {
        // 重置标志
        resourcesDirty = false;
        // 设置图片资源
        Iterator<Map.Entry<String, ResourceEntry>> imageIterator
                = imageResources.entrySet().iterator();
        while (imageIterator.hasNext()) {
            Map.Entry<String, ResourceEntry> entry = imageIterator.next();
            String id = entry.getKey();
            ResourceEntry resourceEntry = entry.getValue();
            if (id.startsWith("#")) {
                resourceEntry = ResourceManager.getInstance().getImage(id);
            }
            if (resourceEntry != null) {
                TextureBundle bundle = renderContext.getTexture(
                        "image", resourceEntry.id);
                boolean isBitmapSubstance = (bundle != null && bundle.textureId > 0);
                if (!isBitmapSubstance) {
                    // 设置纹理
                    bundle = TextureBundleUtil.loadTexture(resourceEntry.path, GLES20.GL_TEXTURE0);
                    renderHelper.setTexture(renderContext, "image",
                            resourceEntry.id, bundle);
                    Log.w("KT", "loadResource: TEXTURE_TYPE_IMAGE " + resourceEntry.id + " textureId: " + bundle.textureId);
                }
            }
        }
        // 设置文案资源
        Iterator<Map.Entry<String, TextOverlay>> textIterator
                = textResources.entrySet().iterator();
        while (textIterator.hasNext()) {
            Map.Entry<String, TextOverlay> entry = textIterator.next();
            String id = entry.getKey();
            TextOverlay textOverlay = ResourceManager.getInstance().getFile(id);
            TextureBundle bundle = renderContext.getTexture(
                    "text", textOverlay.id);
            boolean isBitmapSubstance = (bundle != null && bundle.textureId > 0);
            if (isBitmapSubstance) {
                int[] textures = new int[] { bundle.textureId };
                GLES20.glDeleteTextures(1, textures, 0);
            }
            String content = textOverlay.content;
            int fontSize = textOverlay.size;
            int canvasWidth = textOverlay.width;
            // A width of 0 takes the output width in orientations 0 and 180 and the output height
            // otherwise, e.g. 1280x720 output at orientation 90 gives 720.
            canvasWidth = (canvasWidth == 0) ? ((deviceOrient == 0 || deviceOrient == 180) ?
                    outputWidth : outputHeight) : canvasWidth;
            bundle = TextureBundleUtil.loadFontTexture(content, fontSize,
                    canvasWidth, textOverlay.argb);
            renderHelper.setTexture(renderContext, "text",
                    textOverlay.id, bundle);
        }
    }

    // 停止当前的全部渲染（恢复renderContext）
    private void stopRenderer() {
        // In single-stage view the seek position goes back to that stage's start after the context
        // is stopped.
        renderHelper.stop(renderContext);
        if (seeking) {
            // seek模式
            renderHelper.setSeekAbsoluteTime(renderContext, seekStageStart);
        }
    }

    /**
     * Marks rendering active and drains the deferred release queues, so objects dropped by edits
     * are released at the start of the next frame.
     */
    @Override
    public void beforeRender() {
        rendering = true;
        // 执行待删除的Stage和Action
        while (stagesToRelease.size() > 0) {
            stagesToRelease.pop().release();
        }
        while (actionsToRelease.size() > 0) {
            actionsToRelease.pop().onRemoved(renderContext);
        }
    }

    /**
     * Returns every audio frame of this frame's segments to FrameReleaser and empties the maps
     * that renderResult shares, then lets rendering stages and all music stages clean up.
     */
    @Override
    public void afterRender() {
        // 释放渲染时记录的帧
        for (FrameSegment segment : stageSegments.values()) {
            for (BaseFrame baseFrame : segment.audioQueue) {
                frameReleaser.release(baseFrame);
            }
            segment.clear();
        }
        stageSegments.clear();
        for (int i = 0; i < renderingStages.size(); i++) {
            renderingStages.get(i).afterRender(renderContext);
        }
        for (FrameSegment segment : musicSegments.values()) {
            for (BaseFrame baseFrame : segment.audioQueue) {
                frameReleaser.release(baseFrame);
            }
            segment.clear();
        }
        musicSegments.clear();
        for (int i = 0; i < musicStages.size(); i++) {
            musicStages.get(i).afterRender(renderContext);
        }
        rendering = false;
    }

    @Override
    public RenderResult render() {
        // An adaptive timeline with no length returns the result unchanged, without touching
        // resultCode.
        if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType) && length == 0) {
            return renderResult;
        }
        // A stopped timeline tears down, notifies, and reports code 2; any state other than
        // playing, seeking or single frame also reports 2 without rendering.
        if (state == STATE_STOPPED) {
            stopRenderStages();
            sendStateMessage(MSG_STOPPED);
            renderResult.resultCode = 2;
            return renderResult;
        }
        if (state != STATE_PLAYING && state != STATE_SEEKING
                && state != STATE_SINGLE_FRAME) {
            renderResult.resultCode = 2;
            return renderResult;
        }
        // 判断渲染进度
        if (!isWithinRenderRange() && state != STATE_SEEKING
                && state != STATE_SINGLE_FRAME) {
            // 各自处理模式下的播放完毕动作
            switch (timelineType) {
                case TIME_LINE_TYPE_CIRCULAR: {
                    // A circular wrap moves the context time back by one cycle after teardown and
                    // advances the base, e.g. cycle 10000 and time 10040 give 40; the frame then
                    // continues to render.
                    final long realLastTimestamp = renderContext.getTimestamp()
                            - cycleLength;
                    circularBaseTime += this.cycleLength;
                    stopRenderStages();
                    sendStateMessage(MSG_STOPPED);
                    renderHelper.setTimestamp(renderContext, realLastTimestamp);
                    break;
                }
                case TIME_LINE_TYPE_ADAPTIVE:
                    // 结束播放，进入停止状态
                    state = STATE_STOPPED;
                    // An adaptive end stops the timeline, reports code 3 and FINISHED, and rewinds
                    // the context time to 0 before returning.
                    renderResult.resultCode = 3;
                    stopRenderStages();
                    sendStateMessage(MSG_FINISHED);
                    renderHelper.setTimestamp(renderContext, 0L);
                    return renderResult;
                default:
                    break;
            }
        }
        // Music is skipped while seeking or showing a single frame, and whenever music rendering
        // is turned off.
        boolean needRenderMusic = renderMusic
                && state != STATE_SEEKING && state != STATE_SINGLE_FRAME;
        // 准备事件集合
        prepareRenderEvents();
        // 更新分层信息
        updateStageEvents();
        if (needRenderMusic) {
            // 更新音乐分层信息
            updateMusicStageEvents();
            // 触发音乐分层事件播放
            triggerMusicStages();
        }
        // 更新Action信息
        refreshForegroundActions();
        // 更新时间戳信息
        updateTimestamps();
        // 更新宽高Size信息
        updateOutputSize();
        // 更新Input纹理信息
        updateDefaultTexture();
        // 渲染分层信息
        renderStages();
        // 渲染动效信息
        renderActions();
        if (needRenderMusic) {
            renderMusic();
        }
        // Code 1 marks a rendered frame; the segment maps and context stay valid until
        // afterRender.
        renderResult.frameSegments = stageSegments;
        renderResult.musicSegments = musicSegments;
        renderResult.renderContext = renderContext;
        renderResult.resultCode = 1;
        handler.sendEmptyMessage(MSG_RENDERING);
        return renderResult;
    }

    // 当前渲染时间是否仍在时间轴（或seek分层）范围内
    private boolean isWithinRenderRange() {
        // In single-stage view the time is measured from that stage's start against its length,
        // e.g. start 4000, length 3000, duration 6500 gives 2500, still in range.
        final long dur = renderContext.getRenderAbsoluteDur();
        return (seeking ? (dur - seekStageStart) : dur)
                < (seeking ? seekStageLength : length);
    }

    // 准备事件集合
    private void prepareRenderEvents() {
        // Builds all three event tables once after a stop or at first render.
        if (eventsDirty) {
            buildStageEvents();
            buildMusicEvents();
            buildActionEvents();
            eventsDirty = false;
        }
    }

    // 更新分层信息
    private void updateStageEvents() {
        // Processes every due event: ADD appends the stage and attaches the time-stretch
        // component, REMOVE detaches it. An ADD for an unknown id returns early, leaving later due
        // events for the next frame and skipping the sort.
        TimelineEvent event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), stageEvents);
        while (event != null) {
            switch (event.operation) {
                case EVENT_ADD:
                    BaseStage stage = this.stageById.get(event.id);
                    if (stage == null) {
                        return;
                    }
                    this.renderingStages.add(stage);
                    stage.onAdded(renderContext);
                    stage.attachSoundTouch(soundTouch);
                    break;
                case EVENT_REMOVE:
                    for (int index = 0; index < this.renderingStages.size(); index++) {
                        BaseStage tStage = this.renderingStages.get(index);
                        if (tStage.stageId.equals(event.id)) {
                            tStage.onRemoved(renderContext);
                            this.renderingStages.remove(tStage);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), stageEvents);
        }
        // Sorting by playCount keeps lower layers first, so the base layer's texture seeds the
        // action chain.
        if (renderingStages.size() > 1) {
            Collections.sort(renderingStages, stageOrder);
        }
    }

    // 更新音乐分层信息
    private void updateMusicStageEvents() {
        // Same handling as for visual stages, on the music event table and the rendering music
        // list, with no sort.
        TimelineEvent event = TimelineEvent.pollDue(renderContext
                .getRenderAbsoluteDur(), musicEvents);
        while (event != null) {
            switch (event.operation) {
                case EVENT_ADD:
                    MusicStage stage = musicStageById.get(event.id);
                    if (stage == null) {
                        return;
                    }
                    this.renderingMusicStages.add(stage);
                    stage.onAdded(renderContext);
                    stage.attachSoundTouch(soundTouch);
                    break;
                case EVENT_REMOVE:
                    for (int index = 0; index < this.renderingMusicStages.size(); index++) {
                        BaseStage tStage = this.renderingMusicStages.get(index);
                        if (tStage.stageId.equals(event.id)) {
                            tStage.onRemoved(renderContext);
                            this.renderingMusicStages.remove(tStage);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), musicEvents);
        }
    }

    // 触发音乐分层事件播放
    private void triggerMusicStages() {
        // A music stage not rendering is rescheduled from now when its start lies before the
        // speed-scaled time and that time passes its cached timestamp, e.g. speed 2 and duration
        // 3000 compare against 1500.
        for (int i = 0; i < musicStages.size(); i++) {
            MusicStage stage = musicStages.get(i);
            if (renderingMusicStages.contains(stage)) {
                continue;
            }
            long syncTimestamp = renderContext.getRenderAbsoluteDur();
            long nearTimestamp = (long) (syncTimestamp / speed);
            if (stage.getAbsoluteMusicStartPoint() < nearTimestamp
                    && nearTimestamp > stage.cachedTimestamp) {
                scheduleMusicStage(stage, syncTimestamp);
            }
        }
    }

    // 更新Action信息
    private void refreshForegroundActions() {
        // Ordinary events go first, then temporary touch events; a REMOVE only applies when the
        // group's action for that id carries the same id.
        if (touchAdding) {
            return;
        }
        for (TimelineEvent event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), actionEvents);
             event != null;
             event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), actionEvents)) {
            switch (event.operation) {
                case EVENT_ADD: {
                    FrameBufferBundle groupBundle = actionGroupById.get(event.id);
                    if (groupBundle != null) {
                        BaseAction action = groupBundle.getAction(event.id);
                        if (action != null) {
                            action.onAdded(renderContext);
                            this.foregroundActionIds.add(event.id);
                        }
                    }
                    break;
                }
                case EVENT_REMOVE:
                    try {
                        FrameBufferBundle groupBundle = actionGroupById.get(event.id);
                        if (groupBundle != null) {
                            BaseAction action = groupBundle.getAction(event.id);
                            if (action != null && action.getActionId().equals(event.id)) {
                                this.foregroundActionIds.remove(event.id);
                                action.onRemoved(renderContext);
                                Log.e("RFA", "REMOVE: " + event.id + "  " + action.getActionName());
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        LogUtils.e("TimelineRender",
                                "at refreshForegroundAction norm: " + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
        for (TimelineEvent event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), tempActionEvents);
             event != null;
             event = TimelineEvent.pollDue(renderContext.getRenderAbsoluteDur(), tempActionEvents)) {
            switch (event.operation) {
                case EVENT_ADD: {
                    FrameBufferBundle groupBundle = actionGroupById.get(event.id);
                    if (groupBundle != null) {
                        BaseAction action = groupBundle.getAction(event.id);
                        if (action != null) {
                            action.onAdded(renderContext);
                            this.foregroundActionIds.add(event.id);
                        }
                    }
                    break;
                }
                case EVENT_REMOVE:
                    try {
                        FrameBufferBundle groupBundle = actionGroupById.get(event.id);
                        if (groupBundle != null) {
                            BaseAction action = groupBundle.getAction(event.id);
                            if (action != null && action.getActionId().equals(event.id)) {
                                this.foregroundActionIds.remove(event.id);
                                action.onRemoved(renderContext);
                                Log.e("RFA", "temp REMOVE: " + event.id + "  " + action.getActionName());
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        LogUtils.e("TimelineRender",
                                "at refreshForegroundAction temp: " + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 更新时间戳信息
    private void updateTimestamps() {
        // The previous timestamp is handed over before being replaced. The frame interval comes
        // from the first rendering stage, e.g. 25 fps gives 40 and 30 fps gives 33; with no
        // rendering stage the previous interval stays.
        renderHelper.setLastTimestamp(renderContext, lastRenderTimestamp);
        // 设置当前时间
        lastRenderTimestamp = renderContext.getTimestamp();
        // 更新帧间隔时间
        if (renderingStages.size() > 0) {
            BaseStage stage = renderingStages.get(0);
            if (stage != null) {
                frameRate = stage.getFrameRate();
                renderHelper.setDeltaTime(renderContext, (long) (1000.0 / frameRate));
                renderHelper.setNextTimestamp(renderContext, (long) (1000.0 / frameRate));
            }
        }
    }

    // 更新宽高Size信息
    private void updateOutputSize() {
        // Because applyOutputSize latches once per dirty period, in automatic mode the first
        // stage's texture size wins whenever stages exist, and the input texture size from
        // updateDefaultTexture only applies when there are none.
        if (!outputSizeAuto) {
            // 自定义宽高
            applyOutputSize(outputWidth, outputHeight);
        } else if (stages.size() > 0) {
            // 以最低层级的宽高为准
            TextureBundle bundle = renderContext.getTexture(
                    "stage",
                    stages.getFirst().stageId);
            applyOutputSize(bundle.width, bundle.height);
        }
    }

    // 更新Input纹理信息
    private void updateDefaultTexture() {
        // Publishes the context's current default texture as the "input" texture with an empty id
        // before the stages render.
        TextureBundle bundle = renderContext.getDefaultTexture();
        renderHelper.setTexture(renderContext,
                "input", "", bundle);
        if (outputSizeAuto
                && bundle.width > 0 && bundle.height > 0) {
            // 以默认纹理的宽高为准
            applyOutputSize(bundle.width, bundle.height);
        }
    }

    // 渲染分层信息
    private void renderStages() {
        // Each stage renders with its index set in the context. The first rendering stage's
        // texture becomes the default input for the actions, unless it reports id -1 and an
        // earlier good texture exists, in which case the earlier one is reused.
        renderHelper.setStageSize(renderContext, renderingStages.size());
        this.stageSegments.clear();
        for (int i = 0; i < renderingStages.size(); i++) {
            BaseStage stage = renderingStages.get(i);
            renderHelper.setStageIndex(renderContext, i);
            FrameSegment segment = stage.render(renderContext);
            if (segment != null) {
                this.stageSegments.put(stage.stageId, segment);
            }
        }
        if (renderingStages.size() > 0) {
            String firstStageId = renderingStages.getFirst().stageId;
            TextureBundle firstTexture = renderContext.getTexture(
                    "stage", firstStageId);
            if (renderContext.getDefaultTexture() != null
                    && this.lastDefaultTexture != null
                    && firstTexture.textureId == -1) {
                renderHelper.setDefaultTexture(renderContext, this.lastDefaultTexture);
                return;
            }
            renderHelper.setDefaultTexture(renderContext, firstTexture);
            this.lastDefaultTexture = firstTexture;
        }
    }

    // 设置宽高Size
    private void applyOutputSize(int width, int height) {
        // Writes the size only while dirty and then clears the flag.
        if (outputSizeDirty) {
            renderHelper.setOutputWidth(renderContext, width);
            renderHelper.setOutputHeight(renderContext, height);
            outputSizeDirty = false;
        }
    }

    // 渲染动效信息：基准层最先，文案层与动态图片其次，水印最后
    @SuppressWarnings("unchecked")
    private void renderActions() {
        // Works on a clone of the foreground list. Order: benchmark, then ordinary actions in list
        // order, then gifmarks and an on-top text layer, then the watermark; e.g. [watermark,
        // insert0, text_layer, gifmark0] without on-top text renders benchmark, insert0,
        // text_layer, gifmark0, watermark. The fbo resets to 0 so an empty chain reports 0.
        List<String> loopSnapshot = (List<String>) foregroundActionIds.clone();
        List<String> gifArray = new ArrayList<>();
        List<String> markArray = new ArrayList<>();
        renderResult.fbo = 0;
        renderHelper.setActionSize(renderContext, loopSnapshot.size());
        try {
            renderAction("benchmark");
            for (String actionId : loopSnapshot) {
                if (TextUtils.equals(actionId, "text_layer")) {
                    if (!textLayerOnTop) {
                        renderAction("text_layer");
                    } else {
                        gifArray.add("text_layer");
                    }
                    continue;
                } else if (TextUtils.equals(actionId, "watermark")) {
                    markArray.add("watermark");
                    continue;
                } else if (actionId.contains("gifmark")) {
                    gifArray.add(actionId);
                    continue;
                } else if (TextUtils.equals(actionId, "benchmark")) {
                    continue;
                }
                renderAction(actionId);
            }
            for (String actionId : gifArray) {
                renderAction(actionId);
            }
            for (String actionId : markArray) {
                renderAction(actionId);
            }
        } catch (ConcurrentModificationException e) {
            LogUtils.e("TimelineRender", "at renderActions: " + e.getMessage());
        } finally {
            gifArray.clear();
            loopSnapshot.clear();
        }
    }

    // 渲染单个动效
    private void renderAction(String actionId) {
        // Actions are added lazily on first render. With a shared group framebuffer, the group's
        // buffer is sized to the output and its texture becomes the default texture and the
        // action's named texture; otherwise the action's own buffer is used. Either way the next
        // action reads this output.
        FrameBufferBundle bundle = actionGroupById.get(actionId);
        if (bundle == null) {
            return;
        }
        BaseAction targetAction = bundle.getAction(actionId);
        if (targetAction == null) {
            return;
        }
        if (!targetAction.isAlreadyAdded()) {
            targetAction.onAdded(renderContext);
        }
        targetAction.beforeRender(renderContext);
        if (!targetAction.isFrameBufferSelf()) {
            // 公用FrameBuffer - 准备frameBuffer
            bundle.prepare(renderContext.getOutputWidth(),
                    renderContext.getOutputHeight());
            // 主逻辑
            targetAction.onRender(renderContext);
            // 更新纹理内容作为下一个Action/Stage的输入项
            TextureBundle textureOut = bundle.getTextureBundle();
            renderHelper.setDefaultTexture(renderContext, textureOut);
            renderHelper.setTexture(renderContext,
                    "action",
                    targetAction.getActionId(), textureOut);
            // 更新FBO为下一个Action/Stage的输入项
            renderResult.fbo = bundle.getFramebufferId();
            bundle.unbind();
        } else {
            // 单独FrameBuffer - 主逻辑
            targetAction.onRender(renderContext);
            // 更新纹理内容作为下一个Action/Stage的输入项
            TextureBundle textureOut = targetAction.getFrameBufferTextureBundle();
            renderHelper.setDefaultTexture(renderContext, textureOut);
            renderHelper.setTexture(renderContext,
                    "action",
                    targetAction.getActionId(), textureOut);
            // 更新FBO为下一个Action/Stage的输入项
            renderResult.fbo = targetAction.getSelfFbo();
        }
        // 善后
        targetAction.afterRender(renderContext);
    }

    // 渲染音乐信息
    private void renderMusic() {
        // Every music stage renders, not only those in the rendering list; segments are kept only
        // when a stage returns one.
        this.musicSegments.clear();
        for (int i = 0; i < musicStages.size(); i++) {
            MusicStage stage = musicStages.get(i);
            FrameSegment segment = stage.render(renderContext);
            if (segment != null) {
                this.musicSegments.put(stage.stageId, segment);
            }
        }
    }

    // 生成分层事件集合
    private void buildStageEvents() {
        this.stageEvents.clear();
        for (int i = 0; i < this.stages.size(); i++) {
            scheduleStageEvents(this.stages.get(i));
        }
    }

    // 生成音乐事件集合
    private void buildMusicEvents() {
        // When music rendering is off, the existing music events are left as they are rather than
        // rebuilt.
        if (!renderMusic) {
            return;
        }
        this.musicEvents.clear();
        for (int i = 0; i < musicStages.size(); i++) {
            MusicStage stage = musicStages.get(i);
            scheduleMusicStage(stage, stage.absoluteStartPoint);
        }
    }

    // 生成Action事件集合
    private void buildActionEvents() {
        this.actionEvents.clear();
        for (int i = 0; i < actions.size(); i++) {
            scheduleActionEvents(actions.get(i));
        }
    }

    // 只保留基准层、水印、文案层与动态图片的前台动效
    private void resetForegroundActionList() {
        // Rebuilds the list as benchmark plus the watermark, text layer and gifmark entries it
        // holds, dropping ordinary actions; the scan stops once one of each kind has been seen.
        try {
            LinkedList<String> cacheList = new LinkedList<>();
            cacheList.add("benchmark");
            boolean hasWaterMark = false;
            boolean hasTextLayer = false;
            boolean hasGifMark = false;
            for (String actionId : foregroundActionIds) {
                if (TextUtils.equals(actionId, "watermark")) {
                    cacheList.add("watermark");
                    hasWaterMark = true;
                } else if (TextUtils.equals(actionId, "text_layer")) {
                    cacheList.add("text_layer");
                    hasTextLayer = true;
                } else if (actionId.contains("gifmark")) {
                    cacheList.add(actionId);
                    hasGifMark = true;
                }
                if (hasWaterMark && hasTextLayer && hasGifMark) {
                    break;
                }
            }
            foregroundActionIds.clear();
            foregroundActionIds.addAll(cacheList);
            cacheList.clear();
        } catch (ConcurrentModificationException e) {
            LogUtils.e("TimelineRender", "at resetForegroundActionList: " + e.getMessage());
        }
    }

    // 更新分层信息操作
    private synchronized void updateStagesAt(long timestamp) {
        // Rebuilds stage events and drops those strictly before the target, so an event exactly at
        // the target still fires on the next poll. A non-positive time clears the rendering list
        // and polls instead.
        buildStageEvents();
        if (timestamp <= 0) {
            this.renderingStages.clear();
            updateStageEvents();
            return;
        }
        if (stageEvents.size() > 0) {
            TimelineEvent headEvent = null;
            try {
                headEvent = stageEvents.getFirst();
            } catch (NoSuchElementException e) { }
            while (headEvent != null && stageEvents.size() > 0 && timestamp > headEvent.timestamp) {
                stageEvents.removeFirst();
                headEvent = null;
                try {
                    headEvent = stageEvents.getFirst();
                } catch (NoSuchElementException e) { }
            }
        }
        LinkedList<BaseStage> cachedList = new LinkedList<>();
        for (BaseStage stage : this.stages) {
            long stageLength = stage.getAbsoluteLength();
            long stageStartAt = stage.getAbsoluteStartPoint();
            long stageEndWhen = stageStartAt + stageLength;
            boolean isRendering = timestamp >= stageStartAt && timestamp < stageEndWhen;
            // A stage is kept when active at the target, when it opens the timeline and the target
            // is still before it, or when it closes the timeline and the target is past the end,
            // e.g. length 10000 and a stage at 6000..10000 with target 10500 keeps the last frame.
            boolean isBeforeStart = (this.startAt == stageStartAt)
                    && (timestamp < stageStartAt);
            // 自适应时间轴暂停时保留尾部画面
            boolean isEndPause = (startAt + length == stageEndWhen) && (timestamp > stageEndWhen);
            if (!isRendering && !isBeforeStart && !isEndPause) {
                boolean renderedBefore = false;
                for (BaseStage renderedStage : this.renderingStages) {
                    if (TextUtils.equals(renderedStage.stageId, stage.stageId)) {
                        renderedBefore = true;
                        break;
                    }
                }
                if (renderedBefore) {
                    stage.onRemoved(renderContext);
                }
            } else {
                boolean renderedBefore = false;
                for (BaseStage renderedStage : this.renderingStages) {
                    if (TextUtils.equals(renderedStage.stageId, stage.stageId)) {
                        renderedBefore = true;
                        break;
                    }
                }
                // Newly active stages get onAdded here because their ADD events were just dropped;
                // the rendering list is rebuilt in stage-list order.
                if (!renderedBefore) {
                    // 调用分层级别的onAdded
                    stage.onAdded(renderContext);
                    stage.attachSoundTouch(soundTouch);
                }
                cachedList.add(stage);
            }
        }
        this.renderingStages.clear();
        this.renderingStages.addAll(cachedList);
    }

    /**
     * 更新音乐分层信息
     * 重建音乐事件表，时间点不大于0时清空播放中的音乐分层并重新触发事件
     */
    public void refreshMusicStageOperationsAt(long aimRefreshTime) {
        // Positive times only rebuild the events; the rendering list is left alone.
        buildMusicEvents();
        if (aimRefreshTime <= 0) {
            this.renderingMusicStages.clear();
            updateMusicStageEvents();
        }
    }

    // 构建分层时间表
    private void scheduleStageEvents(BaseStage stage) {
        // In single-stage view the stage window is clipped to the seek window scaled by speed,
        // e.g. seek start 4000 at speed 2 gives 2000; stages outside it get no events.
        long startAt = stage.getAbsoluteStartPoint();
        long endWhen = startAt + stage.getAbsoluteLength();
        if (seeking) {
            long seekStart = (long) (seekStageStart / speed);
            long seekEnd = (long) ((seekStageStart + seekStageLength) / speed);
            if (endWhen <= seekStart || startAt >= seekEnd) {
                return;
            }
            startAt = (startAt <= seekStart) ? seekStart : startAt;
            endWhen = (endWhen >= seekEnd) ? seekEnd : endWhen;
        }
        if (startAt < 0 || endWhen <= 0) {
            return;
        }
        // 记录出场事件
        TimelineEvent startEvent = new TimelineEvent();
        startEvent.id = stage.stageId;
        startEvent.timestamp = startAt;
        startEvent.operation = EVENT_ADD;
        TimelineEvent.insertSorted(startEvent, this.stageEvents);
        // 记录消逝事件
        TimelineEvent endEvent = new TimelineEvent();
        endEvent.id = stage.stageId;
        endEvent.timestamp = endWhen;
        endEvent.operation = EVENT_REMOVE;
        TimelineEvent.insertSorted(endEvent, this.stageEvents);
    }

    // 构建音乐事件时间表
    private void scheduleMusicStage(BaseStage stage, long scheduleStartWhen) {
        // The end event sits after the cached timestamp scaled by speed, e.g. start 0, cached
        // 30000 and speed 1.5 end at 20000.
        if (stage.absoluteStartPoint < 0 || stage.absoluteLength <= 0) {
            return;
        }
        scheduleMusicStart(stage, scheduleStartWhen);
        scheduleMusicEnd(stage, scheduleStartWhen +
                (long) (stage.cachedTimestamp / speed));
    }

    // 构建音乐分层开始事件
    private void scheduleMusicStart(BaseStage stage, long absoluteStartPoint) {
        TimelineEvent startPointEvent = new TimelineEvent();
        startPointEvent.id = stage.stageId;
        startPointEvent.timestamp = absoluteStartPoint;
        startPointEvent.operation = EVENT_ADD;
        TimelineEvent.insertSorted(startPointEvent, this.musicEvents);
    }

    // 构建音乐分层结束事件
    private void scheduleMusicEnd(BaseStage stage, long absoluteEndPoint) {
        TimelineEvent endPointEvent = new TimelineEvent();
        endPointEvent.id = stage.stageId;
        endPointEvent.timestamp = absoluteEndPoint;
        endPointEvent.operation = EVENT_REMOVE;
        TimelineEvent.insertSorted(endPointEvent, this.musicEvents);
    }

    // 更新动效信息操作
    private synchronized void updateActionsAt(long timestamp) {
        // Past events are dropped inclusively here, unlike for stages. Action windows are scaled
        // by speed, e.g. start 1000, length 4000 and speed 2 make it active 1000..3000; onAdded is
        // left to renderAction.
        buildActionEvents();
        if (actionEvents.size() > 0) {
            TimelineEvent headEvent = null;
            try {
                headEvent = actionEvents.getFirst();
            } catch (NoSuchElementException e) {}
            while (headEvent != null && actionEvents.size() > 0 && timestamp >= headEvent.timestamp) {
                actionEvents.removeFirst();
                headEvent = null;
                try {
                    headEvent = actionEvents.getFirst();
                } catch (NoSuchElementException e) {}
            }
        }
        LinkedList<String> usedActionList = new LinkedList<>();
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            String actionId = action.getActionId();
            long actionStartAt = action.getAbsoluteStartPoint();
            long actionEndWhen = (long) (action.getAbsoluteLength() / speed);
            boolean isRendering = timestamp >= actionStartAt &&
                    timestamp < actionStartAt + actionEndWhen;
            if (!isRendering) {
                boolean renderedBefore = false;
                for (String renderedId : this.foregroundActionIds) {
                    if (TextUtils.equals(renderedId, actionId)) {
                        renderedBefore = true;
                        break;
                    }
                }
                if (renderedBefore) {
                    // 调用动效级别的onRemoved
                    FrameBufferBundle groupBundle = this.actionGroupById.get(actionId);
                    if (groupBundle != null) {
                        BaseAction tAction = groupBundle.getAction(actionId);
                        if (tAction != null && tAction.getActionId().equals(actionId)) {
                            tAction.onRemoved(renderContext);
                        }
                    }
                }
            } else {
                usedActionList.add(actionId);
            }
        }
        this.foregroundActionIds.clear();
        this.foregroundActionIds.addAll(usedActionList);
    }

    // 构建动效时间表
    private void scheduleActionEvents(BaseAction action) {
        // A loop cycle of -1 gives one ADD and REMOVE pair. Otherwise the length is split into
        // round(length / gap) segments, e.g. start 0, length 10000, gap 3000, loop start 500, loop
        // length 1000 add at 500, 3500, 6500 and remove at 1500, 4500, 7500, each capped at the
        // speed-scaled end.
        long ALWAYS = -1L;
        long loopGap = action.getLoopCycle();
        long startOn = action.getAbsoluteStartPoint();
        long duration = action.getAbsoluteLength();
        float durationF = duration;
        long endWhen = (long) (startOn + durationF / speed);
        if (startOn < 0 || duration <= 0) {
            return;
        }
        if (loopGap == ALWAYS) {
            // 记录出场事件
            TimelineEvent startEvent = new TimelineEvent();
            startEvent.id = action.getActionId();
            startEvent.timestamp = startOn;
            startEvent.operation = EVENT_ADD;
            TimelineEvent.insertSorted(startEvent, this.actionEvents);
            // 记录消逝事件
            TimelineEvent endEvent = new TimelineEvent();
            endEvent.id = action.getActionId();
            endEvent.timestamp = endWhen;
            endEvent.operation = EVENT_REMOVE;
            TimelineEvent.insertSorted(endEvent, this.actionEvents);
        } else {
            // 循环模式：按loopGap分隔，每段内播放一次
            long localStart = action.getLoopStart();
            long localDuration = action.getLoopLength();
            int divs = Math.round(durationF / (loopGap * 1.0f));
            for (int i = 0; i < divs; i++){
                long actionStartAt = startOn + localStart + i * loopGap;
                long actionWhenOff = actionStartAt + localDuration;
                long actionWhenEnd = (actionWhenOff < endWhen) ?
                        actionWhenOff : endWhen;
                // 记录出场事件
                TimelineEvent startEvent = new TimelineEvent();
                startEvent.id = action.getActionId();
                startEvent.timestamp = actionStartAt;
                startEvent.operation = EVENT_ADD;
                TimelineEvent.insertSorted(startEvent, this.actionEvents);
                // 记录消逝事件
                TimelineEvent endEvent = new TimelineEvent();
                endEvent.id = action.getActionId();
                endEvent.timestamp = actionWhenEnd;
                endEvent.operation = EVENT_REMOVE;
                TimelineEvent.insertSorted(endEvent, this.actionEvents);
            }
        }
    }

    // 移除非全局Action，并清空动效事件
    private synchronized void removeForegroundActions() {
        // Global actions are kept, yet the whole action event table is cleared, including their
        // events.
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            if (action != null && !TextUtils.equals(action.getActionId(), "benchmark")
                    && !TextUtils.equals(action.getActionId(), "watermark")
                    && !action.getActionId().contains("gifmark")
                    && !TextUtils.equals(action.getActionId(), "text_layer")) {
                action.onRemoved(renderContext);
            }
        }
        this.actionEvents.clear();
    }

    // 将临时动效添加到事件队列中
    private void scheduleTouchAction(BaseAction action) {
        // Only an ADD event is queued; temporary actions leave through removeTouchActions.
        if (action == null) {
            return;
        }
        TimelineEvent startEvent = new TimelineEvent();
        startEvent.id = action.getActionId();
        startEvent.timestamp = action.getAbsoluteStartPoint();
        startEvent.operation = EVENT_ADD;
        TimelineEvent.insertSorted(startEvent, this.tempActionEvents);
    }

    // 移除非全局临时Action，并清空临时动效事件
    private synchronized void removeTouchActions() {
        // Called only inside the null check in finishTouchAdd, so pendingTouchActions is set.
        for (int i = 0; i < pendingTouchActions.size(); i++) {
            BaseAction action = pendingTouchActions.get(i);
            if (action != null && !TextUtils.equals(action.getActionId(), "benchmark")
                    && !TextUtils.equals(action.getActionId(), "watermark")
                    && !action.getActionId().contains("gifmark")
                    && !TextUtils.equals(action.getActionId(), "text_layer")) {
                action.onRemoved(renderContext);
            }
        }
        this.tempActionEvents.clear();
    }

    // 统一设置所有的视频Stage的播放与否
    private void setVideoStagesEnabled(boolean enable) {
        for (int i = 0; i < this.stages.size(); i++) {
            BaseStage stage = stages.get(i);
            if (stage instanceof VideoStage) {
                VideoStage vStage = (VideoStage) stage;
                vStage.setPlayEnabled(enable);
            }
        }
    }

    // 暂停全部Stage的渲染
    private void pauseStagesRender() {
        // Pauses every stage and music stage, while resuming touches only those in the rendering
        // lists.
        int i = 0;
        for (; i < stages.size(); i++) {
            BaseStage stage = stages.get(i);
            stage.pausedRender();
        }
        for (i = 0; i < musicStages.size(); i++) {
            MusicStage musicStage = musicStages.get(i);
            musicStage.pausedRender();
        }
    }

    // 恢复正在渲染的Stage
    private void resumeStagesRender() {
        int i = 0;
        for (; i < renderingStages.size(); i++) {
            BaseStage stage = renderingStages.get(i);
            stage.resumedRender();
        }
        for (i = 0; i < renderingMusicStages.size(); i++) {
            MusicStage musicStage = renderingMusicStages.get(i);
            musicStage.resumedRender();
        }
    }

    // 全部Stage的重置渲染
    private void reprepareStages() {
        // Music stages and later visual stages are reset with false; only the first visual stage
        // gets true.
        int i = 0;
        for (; i < musicStages.size(); i++) {
            MusicStage musicStage = musicStages.get(i);
            musicStage.repreparedRender(false);
        }
        for (i = 0; i < stages.size(); i++) {
            BaseStage stage = stages.get(i);
            stage.repreparedRender(i == 0);
        }
    }

    // 重置未在渲染中的Stage
    private void reprepareRenderedStages() {
        // stageFound stays true while a stage is absent from the rendering list, so only stages
        // not on screen are re-prepared and rendering ones keep their position.
        Iterator<MusicStage> musicIterator = musicStages.iterator();
        while (musicIterator.hasNext()) {
            MusicStage musicStage = musicIterator.next();
            boolean stageFound = true;
            for (BaseStage renderedStage : renderingMusicStages) {
                if (TextUtils.equals(renderedStage.stageId, musicStage.stageId)) {
                    stageFound = false;
                    break;
                }
            }
            if (stageFound) {
                musicStage.repreparedRender(false);
            }
        }
        Iterator<BaseStage> videoIterator = stages.iterator();
        while (videoIterator.hasNext()) {
            BaseStage stage = videoIterator.next();
            boolean stageFound = true;
            for (BaseStage renderedStage : renderingStages) {
                if (TextUtils.equals(renderedStage.stageId, stage.stageId)) {
                    stageFound = false;
                    break;
                }
            }
            if (stageFound) {
                stage.repreparedRender(false);
            }
        }
    }

    // 初始化全部视频Stage的Seek设置
    private void initSeekStages() {
        for (int i = 0; i < stages.size(); i++) {
            BaseStage stage = stages.get(i);
            if (stage instanceof VideoStage) {
                VideoStage videoStage = (VideoStage) stage;
                videoStage.enableSeek();
            }
        }
    }

    // 全部视频Stage的Seek状态设置
    private void suspendSeekStages(boolean seeking, boolean seekable) {
        for (int i = 0; i < stages.size(); i++) {
            BaseStage stage = stages.get(i);
            if (stage instanceof VideoStage) {
                VideoStage videoStage = (VideoStage) stage;
                videoStage.updateSeek(seeking, seekable);
            }
        }
    }

    // 执行Seek的封装方法
    private synchronized void seekInternal(long aimTimestamp, final Runnable seekAfterAction) {
        // A timeline with no length cannot seek.
        if (length == 0) {
            return;
        }
        // 时间点可能跳出了时间区间范围，这里处理一下
        if (aimTimestamp >= length + startAt - 100) {
            aimTimestamp = length + startAt - 10L;
        } else if (aimTimestamp <= 0) {
            aimTimestamp = 0L;
        }
        // The absolute target is clamped near the end and at 0, e.g. length 10000: 9950 becomes
        // 9990. The relative time gets the same end clamp but its lower bound is 1, e.g. startAt
        // 2000 and target 1500 give 1.
        long aimAbsoluteSeekTime = aimTimestamp - startAt;
        if (aimAbsoluteSeekTime >= length - 100) {
            aimAbsoluteSeekTime = length - 10L;
        } else if (aimAbsoluteSeekTime <= 0) {
            aimAbsoluteSeekTime = 1L;
        }
        if (renderHelper != null) {
            renderHelper.setSeekAbsoluteTime(renderContext, aimAbsoluteSeekTime);
            renderHelper.setNextTimestampToSeekTime(renderContext, aimAbsoluteSeekTime);
        }
        // 强行构建分层事件
        updateStagesAt(aimTimestamp);
        // 强行构建动效事件
        updateActionsAt(aimTimestamp);
        for (BaseStage stage : renderingStages) {
            stage.seekTo(aimTimestamp, null);
        }
        for (MusicStage stage : renderingMusicStages) {
            stage.seekTo(aimTimestamp, null);
        }
        // seek完毕的后续操作
        if (seekAfterAction != null) {
            seekAfterAction.run();
        }
    }

    // 准备音频相关的数据
    private void prepareAudio() {
        // The highest sample rate among the audio infos is used, or -1 when none exist. The
        // two-channel time-stretch component is created once; a failure leaves it null, and the
        // stored settings are pushed to the stages.
        LinkedList<AudioInfo> audiosInfo = getAudiosInfo();
        int sampleRate = -1;
        if (audiosInfo != null && audiosInfo.size() > 0) {
            Iterator<AudioInfo> iterator = audiosInfo.iterator();
            while (iterator.hasNext()) {
                sampleRate = Math.max(sampleRate, iterator.next().sampleRate);
            }
        }
        if (soundTouch == null) {
            try {
                // 双声道
                soundTouch = (ISoundTouch) EntityGeneratorProtocol.generateEntity(
                        "SoundTouch", new Object[] { sampleRate, 2 });
            } catch (Exception e) {
                soundTouch = null;
            }
        }
        applySpeed(speed);
        applyVideoVolume(videoVolume);
        applyMusicVolume(musicVolume);
        applyDisplayMode(displayMode);
    }

    // 应用倍速
    private void applySpeed(float speed) {
        if (stages.size() > 0) {
            Iterator<BaseStage> iterator = stages.iterator();
            while (iterator.hasNext()) {
                iterator.next().setCurrentSpeed(speed);
            }
        }
        if (musicStages.size() > 0) {
            Iterator<MusicStage> musicIterator = musicStages.iterator();
            while (musicIterator.hasNext()) {
                musicIterator.next().setCurrentSpeed(speed);
            }
        }
    }

    // 应用视频音量
    private void applyVideoVolume(float volume) {
        if (stages.size() > 0) {
            Iterator<BaseStage> iterator = stages.iterator();
            while (iterator.hasNext()) {
                iterator.next().setCurrentVolume(volume);
            }
        }
    }

    // 应用音乐音量
    private void applyMusicVolume(float volume) {
        if (musicStages.size() > 0) {
            Iterator<MusicStage> iterator = musicStages.iterator();
            while (iterator.hasNext()) {
                iterator.next().setCurrentVolume(volume);
            }
        }
    }

    // 应用角度
    private void applyDegree(int degree) {
        if (stages.size() > 0) {
            Iterator<BaseStage> iterator = stages.iterator();
            while (iterator.hasNext()) {
                iterator.next().setCurrentDegree(degree);
            }
        }
    }

    // 应用显示模式
    private void applyDisplayMode(int displayMode) {
        if (stages.size() > 0) {
            Iterator<BaseStage> iterator = stages.iterator();
            while (iterator.hasNext()) {
                iterator.next().setDisplayMode(displayMode);
            }
        }
    }

    // 释放纹理
    private void releaseTextures() {
        // Needs a current GL context. Only textures with ids above 0 are deleted, and their
        // context entries cleared; one single-slot array is reused for each deletion.
        int[] textures = new int[1];
        // 图片资源
        Iterator<Map.Entry<String, ResourceEntry>> imageIterator
                = imageResources.entrySet().iterator();
        while (imageIterator.hasNext()) {
            Map.Entry<String, ResourceEntry> entry = imageIterator.next();
            String id = entry.getKey();
            ResourceEntry resourceEntry = entry.getValue();
            if (id.startsWith("#")) {
                resourceEntry = ResourceManager.getInstance().getImage(id);
            }
            if (resourceEntry == null) {
                continue;
            }
            TextureBundle bundle = renderContext.getTexture(
                    "image", resourceEntry.id);
            // 删除Texture
            if (bundle != null && bundle.textureId > 0) {
                textures[0] = bundle.textureId;
                GLES20.glDeleteTextures(1, textures, 0);
                renderHelper.clearTexture(renderContext,
                        "image", resourceEntry.id);
            }
        }
        // 文案资源
        Iterator<Map.Entry<String, TextOverlay>> textIterator
                = textResources.entrySet().iterator();
        while (textIterator.hasNext()) {
            Map.Entry<String, TextOverlay> entry = textIterator.next();
            String id = entry.getKey();
            TextOverlay textOverlay = ResourceManager.getInstance().getFile(id);
            if (textOverlay == null) {
                continue;
            }
            TextureBundle bundle = renderContext.getTexture(
                    "text", textOverlay.id);
            // 删除Texture
            if (bundle != null && bundle.textureId > 0) {
                textures[0] = bundle.textureId;
                GLES20.glDeleteTextures(1, textures, 0);
                renderHelper.clearTexture(renderContext,
                        "text", textOverlay.id);
            }
        }
    }

    // 释放分层
    private void releaseStages() {
        int i = 0;
        for (; i < stages.size(); i++) {
            BaseStage stage = stages.get(i);
            stage.release();
        }
        for (i = 0; i < musicStages.size(); i++) {
            MusicStage musicStage = musicStages.get(i);
            musicStage.release();
        }
        stages.clear();
        musicStages.clear();
    }

    // 释放动效
    private void releaseActions() {
        // Listed actions get onReleased, then every group bundle in the map is released and the
        // map emptied.
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            action.onReleased();
        }
        actions.clear();
        Iterator<Map.Entry<String, FrameBufferBundle>> iterator
                = actionGroupById.entrySet().iterator();
        while (iterator.hasNext()) {
            FrameBufferBundle groupBundle = iterator.next().getValue();
            groupBundle.release();
        }
        actionGroupById.clear();
    }

    // 停止全部渲染
    private synchronized void stopRenderStages() {
        // Marks the size dirty so the next frame recomputes it. Every stage gets onRemoved, not
        // just rendering ones, the foreground actions are removed, and events are rebuilt on the
        // next render.
        outputSizeDirty = true;
        stopRenderer();
        int i = 0;
        for (; i < stages.size(); i++) {
            BaseStage stage = stages.get(i);
            stage.onRemoved(renderContext);
        }
        for (i = 0; i < musicStages.size(); i++) {
            MusicStage musicStage = musicStages.get(i);
            musicStage.onRemoved(renderContext);
        }
        this.renderingStages.clear();
        this.renderingMusicStages.clear();
        // 移除当前全部前台动效
        for (String actionId : this.foregroundActionIds) {
            FrameBufferBundle groupBundle = this.actionGroupById.get(actionId);
            if (groupBundle != null) {
                BaseAction action = groupBundle.getAction(actionId);
                if (action != null) {
                    action.onRemoved(renderContext);
                }
            }
        }
        this.foregroundActionIds.clear();
        // 下次渲染时重建事件表
        this.eventsDirty = true;
    }

    // 替换音频Stage操作
    private boolean replaceMusicStages(LinkedList<MusicStage> musicStages)
            throws CodeMessageException {
        // Old music stages are detached before the lists are replaced; a duplicate id throws after
        // the earlier entries have been added.
        if (musicStages == null) {
            return false;
        }
        // 强行移除之前的音频播放操作
        clearMusicStages();

        this.musicStages.clear();
        this.musicStageById.clear();
        this.renderingMusicStages.clear();

        for (int i = 0; i < musicStages.size(); i++) {
            MusicStage musicStage = musicStages.get(i);
            if (musicStageById.get(musicStage.stageId) != null) {
                throw new CodeMessageException(196870,
                        "MusicId冲突：" + musicStage.stageId);
            }
            this.musicStages.add(musicStage);
            musicStageById.put(musicStage.stageId, musicStage);
        }
        return true;
    }

    // 强行全部移除之前的音频播放操作
    private synchronized void clearMusicStages() {
        // Detaches every current music stage and clears the music events; the lists themselves
        // stay for the caller to clear.
        for (int i = 0; i < musicStages.size(); i++) {
            MusicStage stage = musicStages.get(i);
            if (stage != null) {
                stage.onRemoved(renderContext);
            }
        }
        musicEvents.clear();
    }

    // 动态插入分层，insertedIndex为插入位置
    // （当前有3层时，传入0即插入为第一层，传入3即在末尾新增）
    private boolean insertStages(LinkedList<BaseStage> stages,
                                 int insertedIndex)
            throws CodeMessageException {
        // New stages start at the end of the stage before the index and later stages are packed
        // back to back. E.g. A 0-3000, B 3000-7000, C 7000-9000, inserting X (start 0, length
        // 2000) at 1: X 3000-5000 id "2", B 5000-9000 "3", C 9000-11000 "4", length 11000.
        if (stages == null || insertedIndex < 0
                || insertedIndex > this.stages.size()) {
            return false;
        }
        HashMap<String, BaseStage> insertedStages = new HashMap<>();
        int insertedLength = stages.size();
        long deltaTime = 0;
        long startWhen = 0;
        if (insertedIndex - 1 >= 0 && insertedIndex - 1 < this.stages.size()) {
            BaseStage tempStage = this.stages.get(insertedIndex - 1);
            startWhen = tempStage.absoluteStartPoint + tempStage.absoluteLength;
        }
        long nextWhen = startWhen;
        for (int i = 0; i < insertedLength; i++) {
            BaseStage stage = stages.get(i);
            long absoluteStartAt = startWhen + stage.absoluteStartPoint;
            long absoluteLength = stage.absoluteLength;
            long absoluteEndWhen = absoluteStartAt + absoluteLength;
            if (absoluteEndWhen > nextWhen) {
                nextWhen = absoluteEndWhen;
            }
            deltaTime = nextWhen - startWhen;
            try {
                int newIndex = i + insertedIndex + 1;
                String newStageId = String.valueOf(newIndex);
                stage.setAbsoluteStartPoint(absoluteStartAt);
                stage.setTimeline(absoluteStartAt, absoluteLength);
                stage.setStageIdJson(newStageId);
                stage.playCount = newIndex;
                insertedStages.put(newStageId, stage);
            } catch (Exception e) {
                throw new CodeMessageException(196880, "时间轴处理失败");
            }
        }
        int index = insertedIndex;
        while (index < this.stages.size()) {
            BaseStage stage = this.stages.get(index);
            long absoluteStartAt = nextWhen;
            long absoluteLength = stage.absoluteLength;
            long absoluteEndWhen = absoluteStartAt + absoluteLength;
            if (absoluteEndWhen <= nextWhen) {
                absoluteEndWhen = nextWhen;
            }
            try {
                stage.setAbsoluteStartPoint(absoluteStartAt);
                stage.setTimeline(absoluteStartAt, absoluteLength);
                int newIndex = index + insertedLength + 1;
                stageById.remove(stage.stageId);
                stage.setStageIdJson(String.valueOf(newIndex));
                stage.playCount = newIndex;
                insertedStages.put(stage.stageId, stage);
                index++;
                nextWhen = absoluteEndWhen;
            } catch (Exception e) {
                throw new CodeMessageException(196880, "时间轴处理失败");
            }
        }
        long newLength = length + deltaTime;
        // Inserted and shifted stages get ids and playCount equal to their 1-based position, so
        // sorting by playCount yields the new order.
        this.stages.addAll(insertedIndex, stages);
        this.stageById.putAll(insertedStages);
        length = newLength;
        if (this.stages.size() > 1) {
            // 按分层序号重新排序
            Collections.sort(this.stages, stageOrder);
        }
        return true;
    }

    /**
     * 动态去除分层
     * @param removeIndex 去除分层的index
     */
    private boolean removeStage(int removeIndex) throws CodeMessageException {
        // Later stages close the gap, e.g. removing B from A 0-3000, B 3000-7000, C 7000-9000
        // moves C to 3000-5000 with id "2" and length 5000. The removed stage waits for release
        // until the next beforeRender.
        if (removeIndex < 0 || removeIndex >= this.stages.size()) {
            return false;
        }
        long showAt = -1;
        if (seekStageIndex != -1) {
            showAt = stages.get((int) seekStageIndex).absoluteStartPoint;
        }
        BaseStage stage = this.stages.get(removeIndex);
        stage.onRemoved(renderContext);
        this.stages.remove(removeIndex);
        stageById.remove(stage.stageId);
        this.stagesToRelease.add(stage);
        long newLength = length - stage.absoluteLength;
        long nextWhen = stage.absoluteStartPoint;
        for (int i = removeIndex; i < this.stages.size(); i++) {
            stage = this.stages.get(i);
            long absoluteStartAt = nextWhen;
            long absoluteLength = stage.absoluteLength;
            long absoluteEndWhen = absoluteStartAt + absoluteLength;
            long followingWhen = (absoluteEndWhen <= nextWhen)
                    ? nextWhen : absoluteEndWhen;
            try {
                stageById.remove(stage.stageId);
                stage.setAbsoluteStartPoint(absoluteStartAt);
                stage.setTimeline(absoluteStartAt, absoluteLength);
                stage.setStageIdJson(String.valueOf(i + 1));
                stage.playCount = i + 1;    // 重置Stage.playCount
                stageById.put(stage.stageId, stage);
                nextWhen = followingWhen;
            } catch (Exception e) {
                throw new CodeMessageException(196880, "时间轴处理失败");
            }
        }
        length = newLength;
        if (this.stages.size() > 1) {
            // 对分层重新排序
            Collections.sort(this.stages, stageOrder);
        }
        // Keeps the single-stage view on the same stage: removing it picks the stage now at that
        // index (or the last one) from its start, and a later stage's index drops by one while
        // keeping its offset.
        if (seeking && showAt != -1) {
            long deltaSeekTime = renderContext.getRenderAbsoluteDur() - showAt;
            if (seekStageIndex == removeIndex) {
                seekStageIndex = (removeIndex >= stages.size()) ?
                        stages.size() - 1 : removeIndex;
                deltaSeekTime = 0L;
            } else if (seekStageIndex > removeIndex) {
                seekStageIndex -= 1;
            }
            if (seekStageIndex < 0) {
                return true;
            }
            stage = stages.get((int) seekStageIndex);
            seekStageStart = stage.absoluteStartPoint;
            seekStageLength = stage.absoluteLength;
            renderHelper.setSeekAbsoluteTime(renderContext,
                    deltaSeekTime + seekStageStart);
        }
        return true;
    }

    /**
     * 动态交换分层
     * @param index1 分层位置一
     * @param index2 分层位置二
     */
    private boolean swapStages(int index1, int index2) throws CodeMessageException {
        // Swaps the list slots and id entries, then re-times from the lower index, e.g. swapping 0
        // and 2 in A 0-3000, B 3000-7000, C 7000-9000 gives C 0-2000, B 2000-6000, A 6000-9000;
        // the total length is unchanged.
        int minIndex = Math.min(index1, index2);
        int maxIndex = Math.max(index1, index2);
        if (minIndex < 0 || maxIndex >= this.stages.size() || index1 == index2) {
            return false;
        }
        long showAt = -1L;
        if (seekStageIndex != -1) {
            showAt = stages.get((int) seekStageIndex).absoluteStartPoint;
        }
        BaseStage stage1 = this.stages.get(index1);
        BaseStage stage2 = this.stages.get(index2);
        this.stages.set(index2, stage1);
        this.stages.set(index1, stage2);
        stageById.remove(stage2.stageId);
        stageById.remove(stage1.stageId);
        stageById.put(stage2.stageId, stage1);
        stageById.put(stage1.stageId, stage2);
        long nextWhen = (index1 < index2)
                ? stage1.absoluteStartPoint : stage2.absoluteStartPoint;
        for (int i = minIndex; i < this.stages.size(); i++) {
            BaseStage stage = this.stages.get(i);
            long absoluteStartAt = nextWhen;
            long absoluteLength = stage.absoluteLength;
            long absoluteEndWhen = absoluteStartAt + absoluteLength;
            long followingWhen = (absoluteEndWhen <= nextWhen)
                    ? nextWhen : absoluteEndWhen;
            try {
                stage.setAbsoluteStartPoint(absoluteStartAt);
                stage.setTimeline(absoluteStartAt, absoluteLength);
                stage.setStageIdJson(String.valueOf(i + 1));
                stage.playCount = i + 1;    // 重置Stage.playCount
                stageById.put(stage.stageId, stage);
                nextWhen = followingWhen;
            } catch (Exception e) {
                throw new CodeMessageException(196880, "时间轴处理失败");
            }
        }
        if (this.stages.size() > 1) {
            // 对分层重新排序
            Collections.sort(this.stages, stageOrder);
        }
        if (seeking && showAt != -1L) {
            long deltaSeekTime = renderContext.getRenderAbsoluteDur() - showAt;
            if (seekStageIndex == index1) {
                seekStageIndex = index2;
            } else if (seekStageIndex == index2) {
                seekStageIndex = index1;
            }
            BaseStage stage = stages.get((int) seekStageIndex);
            seekStageStart = stage.absoluteStartPoint;
            seekStageLength = stage.absoluteLength;
            renderHelper.setSeekAbsoluteTime(renderContext,
                    deltaSeekTime + seekStageStart);
        }
        return true;
    }

    // 只展示某一分层（传入负数则恢复展示全部分层，返回false表示超过了当前层级）
    private boolean showStage(int showIndex) {
        // Shows one stage by storing its window and moving the seek time to its start; a negative
        // index restores the full view.
        if (showIndex >= this.stages.size()) {
            return false;
        }
        if (showIndex >= 0) {
            BaseStage stage = this.stages.get(showIndex);
            this.seekStageIndex = showIndex;
            this.seekStageStart = stage.absoluteStartPoint;
            this.seekStageLength = stage.absoluteLength;
            renderHelper.setSeekAbsoluteTime(renderContext, this.seekStageStart);
            seeking = true;
        } else {
            this.seekStageIndex = -1;
            this.seekStageStart = -1;
            this.seekStageLength = -1;
            renderHelper.setSeekAbsoluteTime(renderContext, 0L);
            seeking = false;
        }
        return true;
    }

    // 替换全局滤镜（基准层）
    private synchronized boolean replaceGlobalFilter(BaseAction cloneAction)
            throws CodeMessageException {
        // The old benchmark waits for removal in the queue. A null argument only removes;
        // otherwise a fresh instance built from the argument's JSON spans the timeline, reuses the
        // benchmark group and goes first in the list.
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            if (TextUtils.equals(action.getActionId(), "benchmark")) {
                actions.remove(i);
                actionsToRelease.add(action);
                break;
            }
        }
        // cloneAction为空时只执行清除
        if (cloneAction == null) {
            return true;
        }
        try {
            JSONObject actionJson = new JSONObject(
                    cloneAction.getInputJson().toString());
            BaseAction newAction =
                    (BaseAction) EntityGeneratorProtocol.generateEntity(
                            cloneAction.getActionName(), new Object[] { actionJson });
            if (newAction != null) {
                newAction.setActionIdJson("benchmark");
                newAction.setAbsoluteStartPoint(0L);
                newAction.setAbsoluteLength(this.length);
                newAction.setTimeline(0L, this.length);
                newAction.onInitialized();
                newAction.attachCacheManager(cachePoolsManager);
                FrameBufferBundle groupBundle =
                        getOrCreateActionGroup(newAction, "benchmark");
                groupBundle.putAction("benchmark", newAction);
                this.actions.add(0, newAction);
            } else {
                return false;
            }
        } catch (Exception e) {
            throw new CodeMessageException(196872, "全局滤镜修改失败");
        }
        return true;
    }

    // 替换水印
    private synchronized boolean replaceWatermark(BaseAction cloneAction)
            throws CodeMessageException {
        // Same replacement as the global filter, but the new watermark goes to index 1, or to the
        // end of a shorter list.
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            if (TextUtils.equals(action.getActionId(), "watermark")) {
                actions.remove(i);
                actionsToRelease.add(action);
                break;
            }
        }
        // cloneAction为空时只执行清除
        if (cloneAction == null) {
            return true;
        }
        try {
            JSONObject actionJson = new JSONObject(
                    cloneAction.getInputJson().toString());
            BaseAction newAction =
                    (BaseAction) EntityGeneratorProtocol.generateEntity(
                            cloneAction.getActionName(), new Object[] { actionJson });
            if (newAction != null) {
                newAction.setActionIdJson("watermark");
                newAction.setAbsoluteStartPoint(0L);
                newAction.setAbsoluteLength(this.length);
                newAction.setTimeline(0L, this.length);
                newAction.onInitialized();
                newAction.attachCacheManager(cachePoolsManager);
                FrameBufferBundle groupBundle =
                        getOrCreateActionGroup(newAction, "watermark");
                groupBundle.putAction("watermark", newAction);
                if (this.actions.size() < 1) {
                    this.actions.add(newAction);
                } else {
                    this.actions.add(1, newAction);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            throw new CodeMessageException(196872, "全局水印修改失败");
        }
        return true;
    }

    // 替换动态图片
    private synchronized boolean replaceGifTexts(List<BaseAction> cloneAction)
            throws CodeMessageException {
        // Removes all gifmark actions, stepping the index back after each removal. The given
        // instances are used directly and take ids gifmark0, gifmark1, and so on; each goes to
        // index 3, so later ones end up before earlier ones.
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            if (action.getActionId().contains("gifmark")) {
                actions.remove(i);
                actionsToRelease.add(action);
                i--;
            }
        }
        if (cloneAction == null) {
            return true;
        }
        try {
            for (int i = 0; i < cloneAction.size(); i++) {
                BaseAction action = cloneAction.get(i);
                action.setActionIdJson("gifmark" + i);
                action.onInitialized();
                action.attachCacheManager(cachePoolsManager);
                FrameBufferBundle groupBundle = getOrCreateActionGroup(action, "gifmark" + i);
                groupBundle.putAction("gifmark" + i, action);
                if (this.actions.size() < 3) {
                    this.actions.add(action);
                } else {
                    this.actions.add(3, action);
                }
            }
        } catch (Exception e) {
            throw new CodeMessageException(196872, "文案图层更新失败");
        }
        return true;
    }

    // 替换文案图层
    private synchronized boolean replaceTextLayer(BaseAction cloneAction)
            throws CodeMessageException {
        // Same replacement as the global filter, but the text layer goes to index 2, or to the end
        // of a shorter list.
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            if (TextUtils.equals(action.getActionId(), "text_layer")) {
                actions.remove(i);
                actionsToRelease.add(action);
                break;
            }
        }
        // cloneAction为空时只执行清除
        if (cloneAction == null) {
            return true;
        }
        try {
            JSONObject actionJson = new JSONObject(
                    cloneAction.getInputJson().toString());
            BaseAction newAction =
                    (BaseAction) EntityGeneratorProtocol.generateEntity(
                            cloneAction.getActionName(), new Object[] { actionJson });
            if (newAction != null) {
                newAction.setActionIdJson("text_layer");
                newAction.setAbsoluteStartPoint(0L);
                newAction.setAbsoluteLength(this.length);
                newAction.setTimeline(0L, this.length);
                newAction.onInitialized();
                newAction.attachCacheManager(cachePoolsManager);
                FrameBufferBundle groupBundle =
                        getOrCreateActionGroup(newAction, "text_layer");
                groupBundle.putAction("text_layer", newAction);
                if (this.actions.size() < 2) {
                    this.actions.add(newAction);
                } else {
                    this.actions.add(2, newAction);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            throw new CodeMessageException(196872, "文案图层更新失败");
        }
        return true;
    }

    // 动态插入局部动效（复制后插入）
    private synchronized boolean insertActionsCopy(LinkedList<BaseAction> actions,
                                                   long startAt, long endWhen)
            throws CodeMessageException {
        // Ranges under 100 are rejected. Each source is rebuilt from its JSON as insertN spanning
        // the range, e.g. counter 4 gives insert4, insert5; copies then get the source-to-copy id
        // table and join their source's group.
        if (actions == null || (endWhen - startAt) < 100) {
            return false;
        }
        LinkedHashMap<String, String> insertedIdTable = new LinkedHashMap<>();
        LinkedHashMap<String, String> insertedCopyIdTable = new LinkedHashMap<>();
        LinkedList<BaseAction> cloneActions = new LinkedList<>();
        int actionSize = actions.size();
        for (int i = 0; i < actionSize; i++) {
            BaseAction action = actions.get(i);
            String actionName = action.getActionName();
            try {
                JSONObject actionJson = action.getInputJson();
                actionJson = new JSONObject(actionJson.toString());
                BaseAction newAction =
                        (BaseAction) EntityGeneratorProtocol.generateEntity(
                                actionName, new Object[] { actionJson });
                if (newAction != null) {
                    String newId = "insert" + actionIdCounter;
                    actionIdCounter++;
                    newAction.setAbsoluteStartPoint(startAt);
                    newAction.setAbsoluteLength(endWhen - startAt);
                    newAction.setTimeline(startAt, endWhen - startAt);
                    newAction.setActionIdJson(newId);
                    insertedIdTable.put(action.getActionId(), newId);
                    insertedCopyIdTable.put(newId, action.getActionId());
                    cloneActions.add(newAction);
                }
            } catch (Exception e) {
                throw new CodeMessageException(196872, "时间轴处理失败");
            }
        }
        HashMap<String, FrameBufferBundle> insertedBundleTable = new HashMap<>();
        for (BaseAction action : cloneActions) {
            try {
                action.setCloneInputIdJson(insertedIdTable);
                String id = action.getActionId();
                FrameBufferBundle groupBundle = getOrCreateActionGroup(
                        action, insertedCopyIdTable.get(id));
                groupBundle.putAction(id, action);
                insertedBundleTable.put(id, groupBundle);
                action.onInitialized();
                action.attachCacheManager(cachePoolsManager);
            } catch (Exception e) {
                throw new CodeMessageException(196872, e.getMessage());
            }
        }
        this.actions.addAll(cloneActions);
        this.actionGroupById.putAll(insertedBundleTable);
        return true;
    }

    // 移除某段绝对时间内的局部动效
    private synchronized boolean deleteActionsInRange(long startAt, long endWhen)
            throws CodeMessageException {
        // Global actions are skipped and zero-length ones removed. For range [2000, 5000]:
        // 1000-4000 becomes 1000-2000, 3000-4500 is removed, 4000-8000 becomes 5000-8000,
        // 1000-9000 becomes 1000-2000 plus a clone at 5000-9000, and 6000-7000 is left.
        LinkedList<BaseAction> cloneActions = new LinkedList<>();
        LinkedHashMap<String, String> insertedIdTable = new LinkedHashMap<>();
        LinkedHashMap<String, String> insertedCopyIdTable = new LinkedHashMap<>();
        if (actions.size() == 0) {
            return false;
        }
        boolean isDeleted = false;
        // 遍历处理受影响动效
        for (int i = 0; i < actions.size(); i++) {
            BaseAction action = actions.get(i);
            long actionLength = action.getAbsoluteLength();
            long actionStartWhen = action.getAbsoluteStartPoint();
            long actionEndWhen = actionStartWhen + actionLength;
            String actionName = action.getActionName();
            if (TextUtils.equals(action.getActionId(), "benchmark")
                    || TextUtils.equals(action.getActionId(), "watermark")
                    || action.getActionId().contains("gifmark")
                    || TextUtils.equals(action.getActionId(), "text_layer")) {
                // 基准层/水印/动态图片/文案图层，不处理
                continue;
            }
            if (actionStartWhen >= actionEndWhen) {
                // 长度无效的动效直接移除
                actions.remove(i);
                actionGroupById.remove(action.getActionId());
                actionsToRelease.add(action);
                i--;
                continue;
            }
            if (startAt >= actionEndWhen) {
                // 不受影响
                continue;
            } else if (actionEndWhen <= endWhen) {
                // 尾部落在区间内：截掉尾部
                long newLength;
                // A remaining piece is kept only when it is longer than 100; otherwise the action
                // is removed from the list and group map and queued for release.
                if (startAt > actionStartWhen && (newLength = startAt - actionStartWhen) > 100) {
                    try {
                        action.setAbsoluteStartPoint(actionStartWhen);
                        action.setAbsoluteLength(newLength);
                        action.setTimeline(actionStartWhen, newLength);
                    } catch (Exception e) {
                        throw new CodeMessageException(196872, e.getMessage());
                    }
                } else {
                    // 直接移除
                    actions.remove(i);
                    actionGroupById.remove(action.getActionId());
                    actionsToRelease.add(action);
                    i--;
                }
                isDeleted = true;
            } else if (actionStartWhen < endWhen) {
                if (actionStartWhen >= startAt) {
                    // 头部落在区间内：截掉头部
                    long newLength = actionEndWhen - endWhen;
                    if (newLength > 100) {
                        try {
                            action.setAbsoluteStartPoint(endWhen);
                            action.setAbsoluteLength(newLength);
                            action.setTimeline(endWhen, newLength);
                        } catch (Exception e) {
                            throw new CodeMessageException(196872, e.getMessage());
                        }
                    } else {
                        actions.remove(i);
                        actionGroupById.remove(action.getActionId());
                        actionsToRelease.add(action);
                        i--;
                    }
                } else {
                    // 区间落在动效内部：保留前段
                    long newLength = startAt - actionStartWhen;
                    if (newLength > 100) {
                        try {
                            action.setAbsoluteStartPoint(actionStartWhen);
                            action.setAbsoluteLength(newLength);
                            action.setTimeline(actionStartWhen, newLength);
                        } catch (Exception e) {
                            throw new CodeMessageException(196872, e.getMessage());
                        }
                    } else {
                        actions.remove(i);
                        actionGroupById.remove(action.getActionId());
                        actionsToRelease.add(action);
                        i--;
                    }
                    // 后段复制为新的动效
                    long tailLength = actionEndWhen - endWhen;
                    if (tailLength > 100) {
                        try {
                            BaseAction newAction =
                                    (BaseAction) EntityGeneratorProtocol.generateEntity(actionName,
                                            new Object[]{new JSONObject(action.getInputJson().toString())});
                            if (newAction != null) {
                                String newId = "clone" + actionIdCounter;
                                actionIdCounter++;
                                newAction.setAbsoluteStartPoint(endWhen);
                                newAction.setAbsoluteLength(tailLength);
                                newAction.setTimeline(endWhen, tailLength);
                                newAction.setActionIdJson(newId);
                                insertedIdTable.put(action.getActionId(), newId);
                                insertedCopyIdTable.put(newId, action.getActionId());
                                cloneActions.add(newAction);
                            }
                        } catch (Exception e) {
                            throw new CodeMessageException(196872, e.getMessage());
                        }
                    }
                }
                isDeleted = true;
            }
        }
        HashMap<String, FrameBufferBundle> insertedBundleTable = new HashMap<>();
        for (BaseAction action : cloneActions) {
            try {
                action.setCloneInputIdJson(insertedIdTable);
                String id = action.getActionId();
                FrameBufferBundle groupBundle = getOrCreateActionGroup(
                        action, insertedCopyIdTable.get(id));
                groupBundle.putAction(id, action);
                insertedBundleTable.put(id, groupBundle);
                action.onInitialized();
                action.attachCacheManager(cachePoolsManager);
            } catch(Exception e) {
                throw new CodeMessageException(196872, e.getMessage());
            }
        }
        this.actions.addAll(cloneActions);
        this.actionGroupById.putAll(insertedBundleTable);
        insertedIdTable.clear();
        return isDeleted;
    }

    // 开始临时添加动效，cover为true时暂停原有的局部动效
    private void startTouchAdd(boolean cover, LinkedList<BaseAction> insertAction)
            throws CodeMessageException {
        // Temporary copies start at the current render time with length 0. With cover, local
        // actions are cleared while touchAdding holds polling off; ids are insert_tempN, where N
        // starts at the count of existing temporary events.
        LinkedHashMap<String, String> insertedIdTable = new LinkedHashMap<>();
        LinkedHashMap<String, String> insertedCopyIdTable = new LinkedHashMap<>();
        LinkedList<BaseAction> insertedActions = new LinkedList<>();
        touchAddTemp = cover;
        // 记录临时插入的起始时间（绝对时间）
        touchAddStartAt = renderContext.getRenderAbsoluteDur();
        LogUtils.e("SP_Action:: ", "mTouchAddActionStartAt:: " + touchAddStartAt);
        LinkedList<TimelineEvent> previousEvents = this.tempActionEvents;
        this.tempActionEvents = previousEvents == null
                ? new LinkedList<TimelineEvent>() : previousEvents;
        if (cover) {
            touchAdding = true;
            // 清空全部局部动效事件
            removeForegroundActions();
            resetForegroundActionList();
            touchAdding = false;
        }
        int startCounter = this.tempActionEvents.size();
        for (int i = 0; i < insertAction.size(); i++) {
            BaseAction action = insertAction.get(i);
            String actionName = action.getActionName();
            try {
                JSONObject actionJSon = action.getInputJson();
                actionJSon = new JSONObject(actionJSon.toString());
                BaseAction newAction =
                        (BaseAction) EntityGeneratorProtocol.generateEntity(
                                actionName, new Object[] { actionJSon });
                if (newAction == null) {
                    continue;
                }
                String newId = "insert_temp" + startCounter;
                startCounter++;
                newAction.setAbsoluteStartPoint(touchAddStartAt);
                newAction.setAbsoluteLength(0L);
                newAction.setActionIdJson(newId);
                insertedIdTable.put(action.getActionId(), newId);
                insertedCopyIdTable.put(newId, action.getActionId());
                insertedActions.add(newAction);
            } catch (Exception e) {
                throw new CodeMessageException(196872, "临时特效添加失败");
            }
        }
        HashMap<String, FrameBufferBundle> insertedBundleTable = new HashMap<>();
        for (BaseAction action : insertedActions) {
            try {
                action.setCloneInputIdJson(insertedIdTable);
                String id = action.getActionId();
                FrameBufferBundle groupBundle = getOrCreateActionGroup(
                        action, insertedCopyIdTable.get(id));
                groupBundle.putAction(id, action);
                insertedBundleTable.put(id, groupBundle);
                action.onInitialized();
                action.attachCacheManager(cachePoolsManager);
                // 放入临时动效事件队列
                scheduleTouchAction(action);
            } catch(Exception e) {
                throw new CodeMessageException(196872, e.getMessage());
            }
        }
        pendingTouchActions = insertedActions;
        this.actionGroupById.putAll(insertedBundleTable);
    }

    // 结束临时添加，将临时动效正式插入时间轴
    private boolean finishTouchAdd() throws CodeMessageException {
        // The range ends at the current render time, or at the timeline length when playback has
        // ended and reset to 0. With cover the range is cut first, then temporary actions are
        // swapped for permanent copies and the active set resynced just past the end.
        boolean isActionAdded = false;
        if (pendingTouchActions != null) {
            touchAdding = true;
            long insertStartAt = this.touchAddStartAt;
            long insertEndWhen = renderContext.getRenderAbsoluteDur();
            boolean renderFinished = state == STATE_PREPARED && insertEndWhen == 0;
            insertEndWhen = renderFinished ? length : insertEndWhen;
            LogUtils.e("SP_Action:: ", "insertStartAt:: " + insertStartAt);
            LogUtils.e("SP_Action:: ", "insertEndWhen:: " + insertEndWhen + " mState " + state);
            if (touchAddTemp) {
                // 覆盖模式，去除区间内原有的动效
                deleteActionsInRange(insertStartAt, insertEndWhen);
            }
            // 去除临时特效，再添加正式特效
            removeTouchActions();
            isActionAdded = insertActionsCopy(pendingTouchActions, insertStartAt, insertEndWhen);
            // 手动更新列表状态
            updateActionsAt(insertEndWhen + 10);
            pendingTouchActions.clear();
        }
        // 清空临时相关引用
        pendingTouchActions = null;
        touchAddTemp = true;
        touchAdding = false;
        touchAddStartAt = -1;
        return isActionAdded;
    }

    // 根据groupId获取或创建Action所在的FrameBuffer组
    private FrameBufferBundle getOrCreateActionGroup(BaseAction action, String groupId) {
        // A missing group is created around the given action and registered under the group id.
        FrameBufferBundle bundle = actionGroupById.get(groupId);
        if (bundle == null) {
            bundle = new FrameBufferBundle(action);
            actionGroupById.put(groupId, bundle);
            actionGroupCount++;
        }
        return bundle;
    }

    // 转换JSON格式
    private ParsedInput parseInputJson(JSONObject inputJson)
            throws CodeMessageException {
        return parseInput(inputJson, false);
    }

    // 解析Json格式流水线
    private ParsedInput parseInput(JSONObject inputJson, boolean isShareResource)
            throws CodeMessageException {
        // 第一步整理资源
        JSONObject modifyJson = migrateResources(inputJson, isShareResource);
        // 第二步获取场景，从modifyJson获取以便于资源ID的变更
        LinkedList<BaseStage> stages = parseStageList(modifyJson);
        // 第三步获取音乐，从modifyJson获取以便于资源ID的变更
        LinkedList<MusicStage> musics = parseMusicList(modifyJson);
        // 第四步获取动效，从modifyJson获取以便于资源ID的变更
        LinkedList<BaseAction> actions = parseActionList(modifyJson, stages);
        // Migration runs first because it rewrites ids inside the JSON that stage, music and
        // action parsing read; stages or music may be null when creation failed.
        return new ParsedInput(stages, musics, actions);
    }

    // 第一步转换resource部分
    private JSONObject migrateResources(JSONObject inputJson, boolean isShareResource)
            throws CodeMessageException {
        // Without a resource section the JSON is returned unchanged. Each incoming resource gets a
        // fresh id res_<kind><n>, where n starts at the current map size, e.g. two existing images
        // make the next two res_image2 and res_image3.
        if (!JsonUtil.hasParameter(inputJson, "resource")) {
            // 当前没有resource，即默认使用配置所在的资源
            return inputJson;
        }
        JSONObject resourcesJson;
        try {
            resourcesJson = inputJson.getJSONObject("resource");
        } catch (Exception e) {
            throw new CodeMessageException(196872,
                    "解析输入舞台resource出错");
        }
        LinkedHashMap<String, TextOverlay> newTextResources =
                new LinkedHashMap<>();
        LinkedHashMap<String, ResourceEntry> newImageResources =
                new LinkedHashMap<>();
        LinkedHashMap<String, ResourceEntry> newGifResources =
                new LinkedHashMap<>();
        LinkedHashMap<String, ResourceEntry> newVideoResources =
                new LinkedHashMap<>();
        LinkedHashMap<String, ResourceEntry> newAudioResources =
                new LinkedHashMap<>();
        LinkedHashMap<String, String> textResourceIdTable =
                new LinkedHashMap<>();
        LinkedHashMap<String, String> gifResourceIdTable =
                new LinkedHashMap<>();
        LinkedHashMap<String, String> imageResourceIdTable =
                new LinkedHashMap<>();
        LinkedHashMap<String, String> videoResourceIdTable =
                new LinkedHashMap<>();
        LinkedHashMap<String, String> audioResourceIdTable =
                new LinkedHashMap<>();
        // 文案资源
        JSONArray replaceTextInfo = JsonUtil.getParameterFromJson(resourcesJson,
                "text", new JSONArray());
        if (replaceTextInfo == null) {
            replaceTextInfo = new JSONArray();
        }
        try {
            int originSize = textResources.size();
            for (int i = 0; i < replaceTextInfo.length(); i++) {
                JSONObject textJson = replaceTextInfo.getJSONObject(i);
                String defaultId = "res_text" + originSize;
                String oldId = JsonUtil.getParameterFromJson(textJson,
                        "id", defaultId);
                if (isShareResource) {
                    // 共享资源时复用已分配的资源ID
                    String cachedId = sharedIdMap.get(oldId);
                    // In shared mode a known id reuses its earlier id and the decrement cancels
                    // the increment, so the counter does not move; a new one is remembered.
                    if (!TextUtils.isEmpty(cachedId)) {
                        originSize--;
                        defaultId = cachedId;
                    } else {
                        sharedIdMap.put(oldId, defaultId);
                    }
                }
                originSize++;
                textResourceIdTable.put(oldId, defaultId);
                textJson.put("id", defaultId);
                newTextResources.put(defaultId, new TextOverlay(textJson));
                // 设置对应的资源文件
                ResourceManager.getInstance().parseFile(textJson);
            }
        } catch (Exception e) {
            throw new CodeMessageException(196877,
                    e.getMessage());
        }
        if (newTextResources.size() > 0) {
            textResources.putAll(newTextResources);
        }

        // 图片资源
        JSONArray replaceImageInfo = JsonUtil.getParameterFromJson(resourcesJson,
                "image", new JSONArray());
        if (replaceImageInfo == null) {
            replaceImageInfo = new JSONArray();
        }
        try {
            int originSize = imageResources.size();
            for (int i = 0; i < replaceImageInfo.length(); i++) {
                JSONObject imageJson = replaceImageInfo.getJSONObject(i);
                String defaultId = "res_image" + originSize;
                String oldId = JsonUtil.getParameterFromJson(imageJson,
                        "id", defaultId);
                if (isShareResource) {
                    // 共享资源时复用已分配的资源ID
                    String cachedId = sharedIdMap.get(oldId);
                    if (!TextUtils.isEmpty(cachedId)) {
                        originSize--;
                        defaultId = cachedId;
                    } else {
                        sharedIdMap.put(oldId, defaultId);
                    }
                }
                originSize++;
                imageResourceIdTable.put(oldId, defaultId);
                imageJson.put("id", defaultId);
                imageJson.put("name", defaultId);
                newImageResources.put(defaultId, new ResourceEntry(imageJson));
                // 设置对应的资源文件
                ResourceManager.getInstance().parseImage(imageJson);
            }
        } catch (Exception e) {
            throw new CodeMessageException(196869,
                    e.getMessage());
        }
        if (newImageResources.size() > 0) {
            imageResources.putAll(newImageResources);
        }

        // 动态GIF资源
        JSONArray replaceGifInfo = JsonUtil.getParameterFromJson(resourcesJson,
                "gif", new JSONArray());
        if (replaceGifInfo == null) {
            replaceGifInfo = new JSONArray();
        }
        try {
            int originSize = gifResources.size();
            for (int i = 0; i < replaceGifInfo.length(); i++) {
                JSONObject imageJson = replaceGifInfo.getJSONObject(i);
                String defaultId = "res_gif" + originSize;
                String oldId = JsonUtil.getParameterFromJson(imageJson,
                        "id", defaultId);
                originSize++;
                gifResourceIdTable.put(oldId, defaultId);
                imageJson.put("id", defaultId);
                imageJson.put("name", defaultId);
                newGifResources.put(defaultId, new ResourceEntry(imageJson));
                // 设置对应的资源文件
                ResourceManager.getInstance().parseText(imageJson);
            }
        } catch (Exception e) {
            throw new CodeMessageException(196869,
                    e.getMessage());
        }
        if (newGifResources.size() > 0) {
            gifResources.putAll(newGifResources);
        }

        // 视频资源
        JSONArray replaceVideoInfo = JsonUtil.getParameterFromJson(resourcesJson,
                "video", new JSONArray());
        if (replaceVideoInfo == null) {
            replaceVideoInfo = new JSONArray();
        }
        try {
            int originSize = videoResources.size();
            for (int i = 0; i < replaceVideoInfo.length(); i++) {
                JSONObject videoJson = replaceVideoInfo.getJSONObject(i);
                if (!JsonUtil.hasParameter(videoJson, "path")) {
                    // 不存在视频资源Path，不转换保持原值
                    continue;
                }
                String defaultId = "res_video" + originSize;
                String oldId = JsonUtil.getParameterFromJson(videoJson,
                        "id", defaultId);
                originSize++;
                videoResourceIdTable.put(oldId, defaultId);
                videoJson.put("id", defaultId);
                videoJson.put("name", defaultId);
                newVideoResources.put(defaultId, new ResourceEntry(videoJson));
                // 设置对应的资源文件
                ResourceManager.getInstance().parseVideo(videoJson);
            }
        } catch (Exception e) {
            throw new CodeMessageException(196869,
                    e.getMessage());
        }
        if (newVideoResources.size() > 0) {
            videoResources.putAll(newVideoResources);
        }
        // 音频资源
        JSONArray replaceAudioInfo = JsonUtil.getParameterFromJson(resourcesJson,
                "audio", new JSONArray());
        if (replaceAudioInfo == null) {
            replaceAudioInfo = new JSONArray();
        }
        try {
            int originSize = audioResources.size();
            for (int i = 0; i < replaceAudioInfo.length(); i++) {
                JSONObject audioJson = replaceAudioInfo.getJSONObject(i);
                if (!JsonUtil.hasParameter(audioJson, "path")) {
                    // 不存在音频资源Path，不转换保持原值
                    continue;
                }
                String defaultId = "res_audio" + originSize;
                String oldId = JsonUtil.getParameterFromJson(audioJson,
                        "id", defaultId);
                originSize++;
                audioResourceIdTable.put(oldId, defaultId);
                audioJson.put("id", defaultId);
                audioJson.put("name", defaultId);
                newAudioResources.put(defaultId, new ResourceEntry(audioJson));
                // 设置对应的资源文件
                ResourceManager.getInstance().parseAudio(audioJson);
            }
        } catch (Exception e) {
            throw new CodeMessageException(196869,
                    e.getMessage());
        }
        if (newAudioResources.size() > 0) {
            audioResources.putAll(newAudioResources);
        }

        // 1. 更新分层和音乐引用的资源ID
        try {
            JSONObject timelineJson = JsonUtil.getParameterFromJson(inputJson,
                    "timeline", new JSONObject());
            JSONArray stageJsons = JsonUtil.getParameterFromJson(timelineJson,
                    "stages", new JSONArray());
            JSONArray musicJsons = JsonUtil.getParameterFromJson(timelineJson,
                    "music", new JSONArray());
            for (int i = 0; i < stageJsons.length(); i++) {
                JSONObject stageJson = stageJsons.getJSONObject(i);
                String type = JsonUtil.getParameterFromJson(stageJson,
                        "resource_type", "video");
                String oldId = JsonUtil.getParameterFromJson(stageJson,
                        "resource_id", "");
                if (TextUtils.equals(type, "video")) {
                    // References with no entry in the id table keep their original value.
                    if (videoResourceIdTable.containsKey(oldId)) {
                        // Stage references are rewritten by resource_type, which defaults to
                        // video.
                        stageJson.put("resource_id",
                                videoResourceIdTable.get(oldId));
                    }
                } else if (TextUtils.equals(type, "image")) {
                    if (imageResourceIdTable.containsKey(oldId)) {
                        stageJson.put("resource_id",
                                imageResourceIdTable.get(oldId));
                    }
                }
                stageJsons.put(i, stageJson);
            }
            for (int i = 0; i < musicJsons.length(); i++) {
                JSONObject musicJson = musicJsons.getJSONObject(i);
                String oldId = JsonUtil.getParameterFromJson(musicJson,
                        "resource_id", "");
                if (audioResourceIdTable.containsKey(oldId)) {
                    musicJson.put("resource_id",
                            audioResourceIdTable.get(oldId));
                }
                musicJsons.put(i, musicJson);
            }
            timelineJson.put("stages", stageJsons);
            timelineJson.put("music", musicJsons);
            inputJson.put("timeline", timelineJson);
        } catch (Exception e) {
            throw new CodeMessageException(196869,
                    "新增Stage资源配置迁移出错");
        }
        // 2. 更新动效输入引用的资源ID
        try {
            JSONObject actionsJson = JsonUtil.getParameterFromJson(inputJson,
                    "actions", new JSONObject());
            JSONArray videoActionsJson = JsonUtil.getParameterFromJson(actionsJson,
                    "video_actions", new JSONArray());
            for (int i = 0; i < videoActionsJson.length(); i++) {
                JSONObject actionJson = videoActionsJson.getJSONObject(i);
                JSONArray dataJson = JsonUtil.getParameterFromJson(actionJson,
                        "inputs", new JSONArray());
                for (int j = 0; j < dataJson.length(); j++) {
                    JSONObject dJson = dataJson.getJSONObject(j);
                    if (!JsonUtil.hasParameter(dJson, "type")) {
                        continue;
                    }
                    String type = dJson.getString("type");
                    String oldId = JsonUtil.getParameterFromJson(dJson,
                            "id", "");
                    // Action inputs are rewritten by type, and gif inputs also get a clone of the
                    // new gif resource's JSON.
                    if (TextUtils.equals(type, "text")) {
                        dJson.put("id", textResourceIdTable.get(oldId));
                    } else if (TextUtils.equals(type, "image")) {
                        dJson.put("id", imageResourceIdTable.get(oldId));
                    } else if (TextUtils.equals(type, "gif")) {
                        String gifId = gifResourceIdTable.get(oldId);
                        dJson.put("id", gifId);
                        dJson.put("resource", gifResources.get(gifId).getJsonClone());
                    }
                    dataJson.put(j, dJson);
                }
                actionJson.put("inputs", dataJson);
                videoActionsJson.put(i, actionJson);
            }
            actionsJson.put("video_actions", videoActionsJson);
            inputJson.put("actions", actionsJson);
        } catch (Exception e) {
            throw new CodeMessageException(196872,
                    "全局水印actions出错");
        }
        textResourceIdTable.clear();
        imageResourceIdTable.clear();
        videoResourceIdTable.clear();
        audioResourceIdTable.clear();
        return inputJson;
    }

    // 第二步转换舞台Stage列表
    private LinkedList<BaseStage> parseStageList(JSONObject inputJson)
            throws CodeMessageException {
        // Like parseStages but for a batch: no id clash check, no negative shift, and stage-based
        // timing may only refer to stages earlier in the same batch. A failure reading an entry or
        // creating a stage returns null.
        JSONArray stagesJson = null;
        try {
            JSONObject timelineJson = inputJson.getJSONObject("timeline");
            stagesJson = timelineJson.getJSONArray("stages");
        } catch (Exception e) {
            throw new CodeMessageException(196880,
                    "解析舞台Stage出错");
        }
        if (stagesJson == null) {
            throw new CodeMessageException(196873,
                    "找不到stages");
        }
        LinkedList<BaseStage> newStages = new LinkedList<>();
        HashMap<String, BaseStage> newStageById = new HashMap<>();
        for (int i = 0; i < stagesJson.length(); i++) {
            String stageName;
            BaseStage stage;
            try {
                JSONObject stageInfo = stagesJson.getJSONObject(i);
                stageName = JsonUtil.getParameterFromJson(stageInfo,
                        "name", "");
                stage = (BaseStage) EntityGeneratorProtocol.generateEntity(stageName,
                        new Object[]{stageInfo, this.exporting, this.outputWidth, this.outputHeight });
            } catch (Exception e) {
                return null;
            }
            if (TextUtils.isEmpty(stageName)) {
                throw new CodeMessageException(197132,
                        "StageName为空，请检查Json。");
            } else if (stage == null) {
                throw new CodeMessageException(197134,
                        "找不到" + stageName + "，请确认该Stage是否已经注册。");
            }
            stage.playCount = i;
            // 设置输出宽高
            if (!outputSizeAuto) {
                stage.setOutputSize(outputWidth, outputHeight);
            }
            // 设置时间
            if (TIME_LINE_TYPE_MOMENTARY.equals(timelineType)) {
                stage.setAbsoluteStartPoint(0L);
                stage.setAbsoluteLength(1L);
            } else if (TIME_LINE_TYPE_CIRCULAR.equals(timelineType)) {
                applyStageTiming(0, length, stage);
            } else if (TIME_LINE_TYPE_ADAPTIVE.equals(timelineType)) {
                if (0 == i && !"timeline".equals(stage.base)) {
                    throw new CodeMessageException(196871,
                            "Adaptive类型的Timeline的第一个Stage的参考系必须为timeline");
                } else if ("timeline".equals(stage.base)) {
                    if (stage.startIsPercentage) {
                        throw new CodeMessageException(196871,
                                "在Adaptive类型的Timeline中，基于timeline为参考系的Stage的start_point不可以是百分比形式，因为此时Timeline的总长度还未形成。");
                    } else if (stage.fromEnd) {
                        throw new CodeMessageException(196871,
                                "在Adaptive类型的Timeline中，基于timeline为参考系的Stage的from_end不可以为true，因为此时Timeline的总长度还未形成。");
                    }
                    stage.setAbsoluteStartPoint((long) stage.startPoint);
                    stage.setAbsoluteLength((long) stage.length);
                } else if ("stage".equals(stage.base)) {
                    BaseStage baseStage = newStageById.get(stage.baseSuffix);
                    if (baseStage == null) {
                        throw new CodeMessageException(196871,
                                "找不到Stage" + stage.stageId + "的参考系（" +
                                        stage.base + ":" + stage.baseSuffix + "）");
                    }
                    applyStageTiming(baseStage.absoluteStartPoint,
                            baseStage.absoluteLength, stage);
                }
            }
            newStages.add(stage);
            newStageById.put(stage.stageId, stage);
        }
        newStageById.clear();
        return newStages;
    }

    // 第三步转换音乐Music列表
    private LinkedList<MusicStage> parseMusicList(JSONObject inputJson)
            throws CodeMessageException {
        // Each new music stage takes the current timeline length; a failing entry returns null for
        // the whole list.
        JSONArray musicJson = null;
        try {
            JSONObject timelineJson = inputJson.getJSONObject("timeline");
            musicJson = timelineJson.getJSONArray("music");
        } catch (Exception e) {
            throw new CodeMessageException(196880,
                    "解析舞台Music出错");
        }
        if (musicJson == null) {
            throw new CodeMessageException(196873,
                    "找不到music");
        }
        LinkedList<MusicStage> newMusics = new LinkedList<>();
        HashMap<String, MusicStage> newMusicStageById = new HashMap<>();
        for (int i = 0; i < musicJson.length(); i++) {
            MusicStage stage;
            try {
                JSONObject musicInfo = musicJson.getJSONObject(i);
                stage = new MusicStage(musicInfo);
                stage.setAbsoluteLength(length);
            } catch (Exception e) {
                return null;
            }
            newMusics.add(stage);
            newMusicStageById.put(stage.stageId, stage);
        }
        newMusicStageById.clear();
        return newMusics;
    }

    // 第四步转换视频动效Action列表
    private LinkedList<BaseAction> parseActionList(JSONObject inputJson,
                                                   LinkedList<BaseStage> newStages)
            throws CodeMessageException {
        // Stage-based timing resolves against the new batch, where the last match wins;
        // action-based timing resolves against live groups. Each action is initialised and given
        // the cache manager here.
        JSONArray actionsVideo = null;
        try {
            JSONObject actionsInfo = inputJson.getJSONObject("actions");
            actionsVideo = actionsInfo.getJSONArray("video_actions");
        } catch (Exception e) {
            throw new CodeMessageException(196872,
                    "解析视频actions出错");
        }
        if (actionsVideo == null) {
            throw new CodeMessageException(196873,
                    "找不到actions");
        }
        LinkedList<BaseAction> newActions = new LinkedList<>();
        for (int i = 0; i < actionsVideo.length(); i++) {
            String actionName;
            BaseAction action;
            try {
                JSONObject actionInfo = actionsVideo.getJSONObject(i);
                actionName = JsonUtil.getParameterFromJson(actionInfo, "name", "");
                action = (BaseAction) EntityGeneratorProtocol.generateEntity(actionName,
                        new Object[]{actionInfo});
            } catch (Exception e) {
                throw new CodeMessageException(196877, e.getMessage());
            }
            if (TextUtils.isEmpty(actionName)) {
                throw new CodeMessageException(196874,
                        "ActionName为空，请检查Json。");
            } else if (action == null) {
                throw new CodeMessageException(196877,
                        "找不到" + actionName + "，请确认该Action是否已经注册。");
            }
            action.setIndex(i);
            if (TIME_LINE_TYPE_MOMENTARY.equals(timelineType)) {
                action.setAbsoluteStartPoint(0L);
                action.setAbsoluteLength(1L);
            } else if ("timeline".equals(action.getBase())) {
                applyActionTiming(0, length, action);
            } else if ("stage".equals(action.getBase())) {
                BaseStage stage = null;
                for (BaseStage s : newStages) {
                    if (TextUtils.equals(action.getBaseInfo(), s.stageId)) {
                        stage = s;
                    }
                }
                if (stage == null) {
                    throw new CodeMessageException(196875,
                            "找不到" + action.getActionName() + action.getActionId() +
                                    "的参考系（" + action.getBase() + ":" + action.getBaseInfo() + "）");
                }
                applyActionTiming(stage.absoluteStartPoint, stage.absoluteLength, action);
            } else if ("action".equals(action.getBase())) {
                String baseInfo = action.getBaseInfo();
                FrameBufferBundle bundle = actionGroupById.get(baseInfo);
                if (bundle == null || bundle.getAction(baseInfo) == null) {
                    throw new CodeMessageException(196875,
                            "找不到" + action.getActionName() + action.getActionId()
                                    + "的参考系（" + action.getBase() + ":" + action.getBaseInfo() + "）");
                }
                BaseAction baseAction = bundle.getAction(baseInfo);
                applyActionTiming(baseAction.getAbsoluteStartPoint(),
                        baseAction.getAbsoluteLength(), action);
            }
            newActions.add(action);
            action.onInitialized();
            action.attachCacheManager(cachePoolsManager);
        }
        return newActions;
    }

    // 记录当前动效快照，abuseActionOption为true时记入撤回栈，否则记入其他记录栈
    private void pushRevertRecord(boolean abuseActionOption) throws CodeMessageException {
        // Each action is rebuilt from its JSON with the same timing into a group of its own, with
        // the current render time; actions the factory cannot rebuild are left out.
        LinkedList<BaseAction> snapShot = new LinkedList<>();
        HashMap<String, FrameBufferBundle> tableShot = new HashMap<>();
        for (BaseAction action : actions) {
            try {
                String actionId = action.getActionId();
                BaseAction newAction =
                        (BaseAction) EntityGeneratorProtocol.generateEntity(
                                action.getActionName(),
                                new Object[]{new JSONObject(action.getInputJson().toString())});
                if (newAction != null) {
                    newAction.setAbsoluteStartPoint(action.getAbsoluteStartPoint());
                    newAction.setAbsoluteLength(action.getAbsoluteLength());
                    newAction.onInitialized();
                    newAction.attachCacheManager(cachePoolsManager);
                    // Each snapshot copy is rebuilt from the action's input JSON, with the same id
                    // and timing. It gets a group of its own, so the live groups keep the live
                    // actions and each record keeps its own copies.
                    FrameBufferBundle bundle = new FrameBufferBundle(newAction);
                    snapShot.add(newAction);
                    tableShot.put(actionId, bundle);
                }
            } catch (Exception e) {
                throw new CodeMessageException(196872, "操作记录生成出错！");
            }
        }
        ActionRevertRecord record = new ActionRevertRecord(
                renderContext.getRenderAbsoluteDur(), snapShot, tableShot);
        LinkedList<ActionRevertRecord> stack = (abuseActionOption ? undoStack : recordStack);
        stack.add(record);
    }

    // 记录当前动效快照到恢复栈
    private void pushRevertSnapshot() throws CodeMessageException {
        // Same snapshot as pushRevertRecord, pushed onto the redo stack.
        LinkedList<BaseAction> snapShot = new LinkedList<>();
        HashMap<String, FrameBufferBundle> tableShot = new HashMap<>();
        for (BaseAction action : actions) {
            try {
                String actionId = action.getActionId();
                BaseAction newAction =
                        (BaseAction) EntityGeneratorProtocol.generateEntity(
                                action.getActionName(),
                                new Object[]{new JSONObject(action.getInputJson().toString())});
                if (newAction != null) {
                    newAction.setAbsoluteStartPoint(action.getAbsoluteStartPoint());
                    newAction.setAbsoluteLength(action.getAbsoluteLength());
                    newAction.onInitialized();
                    newAction.attachCacheManager(cachePoolsManager);
                    FrameBufferBundle bundle = new FrameBufferBundle(newAction);
                    snapShot.add(newAction);
                    tableShot.put(actionId, bundle);
                }
            } catch (Exception e) {
                throw new CodeMessageException(196872, "回退记录生成出错！");
            }
        }
        ActionRevertRecord record = new ActionRevertRecord(
                renderContext.getRenderAbsoluteDur(), snapShot, tableShot);
        redoStack.add(record);
    }

    // 丢弃最近的若干条记录
    private boolean discardRecords(int discardTimes, boolean discardUndos) {
        // Pops up to the requested number of the newest records and returns true even when fewer
        // existed.
        if (discardTimes <= 0) {
            return false;
        }
        LinkedList<ActionRevertRecord> recorder =
                (discardUndos ? undoStack : recordStack);
        while (discardTimes > 0) {
            ActionRevertRecord topRecord = recorder.pollLast();
            if (topRecord == null) {
                break;
            }
            discardTimes--;
        }
        return true;
    }

    // 撤回Action
    private boolean revertActions(int revertTimes, boolean undoOperate)
            throws CodeMessageException {
        if (revertTimes <= 0) {
            return false;
        }
        // 恢复栈为空时，先保存当前状态
        if (undoOperate && redoStack.size() == 0) {
            // When redo is empty the current state is saved first so a later restore can return to
            // it.
            pushRevertSnapshot();
        }

        ActionRevertRecord revertRecord = null;
        LinkedList<ActionRevertRecord> recorder =
                (undoOperate ? undoStack : recordStack);
        // Each popped record also goes onto redo; the last popped one is applied, e.g. undo [r1,
        // r2, r3] reverting 2 leaves redo [current, r3, r2] and applies r2.
        while (revertTimes > 0) {
            revertRecord = recorder.pollLast();
            if (revertRecord == null) {
                break;
            }
            // 存入恢复栈中
            if (undoOperate) {
                redoStack.add(revertRecord);
            }
            revertTimes--;
        }
        if (revertRecord != null) {
            LinkedList<BaseAction> recordedActions =
                    revertRecord.recordedActions;
            HashMap<String, FrameBufferBundle> recordedActionTable =
                    revertRecord.recordedActionTable;
            // 记录中的全局动效不参与恢复
            for (int i = 0; i < recordedActions.size(); i++) {
                // Global actions in the record are dropped and live non-global actions queued for
                // release, so the current benchmark, watermark, text layer and gifmarks stay.
                BaseAction action = recordedActions.get(i);
                if (action == null || (!TextUtils.equals(action.getActionId(), "benchmark") &&
                        !TextUtils.equals(action.getActionId(), "watermark") &&
                        !action.getActionId().contains("gifmark") &&
                        !TextUtils.equals(action.getActionId(), "text_layer"))) {
                    continue;
                }
                recordedActions.remove(i);
                recordedActionTable.remove(action.getActionId());
                i--;
            }
            // 移除当前的非全局动效
            for (int i = 0; i < actions.size(); i++) {
                BaseAction action = actions.get(i);
                if (action == null || (TextUtils.equals(action.getActionId(), "benchmark") ||
                        TextUtils.equals(action.getActionId(), "watermark") ||
                        action.getActionId().contains("gifmark") ||
                        TextUtils.equals(action.getActionId(), "text_layer"))) {
                    continue;
                }
                actions.remove(i);
                actionGroupById.remove(action.getActionId());
                actionsToRelease.add(action);
                i--;
            }
            actions.addAll(recordedActions);
            actionGroupById.putAll(recordedActionTable);
            updateActionsAt(renderContext.getRenderAbsoluteDur());
            return true;
        } else {
            return false;
        }
    }

    // 恢复撤回的Action
    private boolean restoreRevertActions(int restoreTimes) {
        // The count must be below the redo size. Popped records go back to undo and the new top is
        // applied, e.g. redo [current, r3, r2] restoring 1 applies r3 and restoring 2 applies
        // current.
        if (restoreTimes <= 0 || restoreTimes >= redoStack.size()) {
            return false;
        }
        while (restoreTimes > 0) {
            ActionRevertRecord record = redoStack.pollLast();
            if (record == null) {
                break;
            }
            // 存入撤回栈中
            undoStack.add(record);
            restoreTimes--;
        }
        ActionRevertRecord restoreRecord;
        try {
            restoreRecord = redoStack.getLast();
        } catch (NoSuchElementException e) {
            return false;
        }
        if (restoreRecord != null) {
            LinkedList<BaseAction> recordedActions =
                    restoreRecord.recordedActions;
            HashMap<String, FrameBufferBundle> recordedActionTable =
                    restoreRecord.recordedActionTable;
            // 记录中的全局动效不参与恢复
            for (int i = 0; i < recordedActions.size(); i++) {
                BaseAction action = recordedActions.get(i);
                if (action == null || (!TextUtils.equals(action.getActionId(), "benchmark") &&
                        !TextUtils.equals(action.getActionId(), "watermark") &&
                        !action.getActionId().contains("gifmark") &&
                        !TextUtils.equals(action.getActionId(), "text_layer"))) {
                    continue;
                }
                recordedActions.remove(i);
                recordedActionTable.remove(action.getActionId());
                i--;
            }
            // 移除当前的非全局动效
            for (int i = 0; i < actions.size(); i++) {
                BaseAction action = actions.get(i);
                if (action == null || (TextUtils.equals(action.getActionId(), "benchmark") ||
                        TextUtils.equals(action.getActionId(), "watermark") ||
                        action.getActionId().contains("gifmark") ||
                        TextUtils.equals(action.getActionId(), "text_layer"))) {
                    continue;
                }
                actions.remove(i);
                actionGroupById.remove(action.getActionId());
                actionsToRelease.add(action);
                i--;
            }
            actions.addAll(recordedActions);
            actionGroupById.putAll(recordedActionTable);
            updateActionsAt(renderContext.getRenderAbsoluteDur());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清空记录：-1全部，0撤回栈，1恢复栈，2其他记录栈
     */
    private void clearRevertRecords(int purpose) {
        switch (purpose) {
            case -1:
                undoStack.clear();
                redoStack.clear();
                recordStack.clear();
                break;
            case 0:
                undoStack.clear();
                break;
            case 1:
                redoStack.clear();
                break;
            case 2:
                recordStack.clear();
                break;
            default:
                break;
        }
    }

    // 获取Timeline的锁
    private void acquireOperation(int operation) throws Exception {
        // The CAS claims the free slot. A negative value read afterwards means it was freed in
        // between and is reported as plain busy.
        if (!operationState.compareAndSet(OPE_NULL, operation)) {
            int offer = operationState.get();
            if (offer < 0) {
                throw new CodeMessageException(196879,
                        "Timeline正忙，请稍后重试");
            } else {
                throw new CodeMessageException(196879,
                        "Timeline正在执行：" +
                                OPERATION_NAMES.get(offer) + "方法，请稍后重试");
            }
        }
    }

    // 释放Timeline的锁
    private void releaseOperation() {
        // Clears the slot unconditionally.
        operationState.set(OPE_NULL);
    }

    // 校验状态
    private void checkState(String message, int... states)
            throws CodeMessageException {
        // Passes when the current state equals any listed value.
        int matchIndex = 0;
        for (int i = 0; i < states.length; i++) {
            if (states[i] == state) {
                matchIndex += 1;
            }
        }
        if (matchIndex <= 0) {
            throw new CodeMessageException(196880,
                    message + "\n状态值不符合条件，当前状态值：" + state);
        }
    }

    // 校验动态操作状态
    private void checkDynamicState() throws CodeMessageException {
        // STOPPED is not a dynamic state, so edits after a stop fail until prepare or reprepare.
        checkState("开始动态操作 必须在正在播放、暂停、准备的状态下才可以执行",
                STATE_PREPARED, STATE_PLAYING, STATE_PAUSED, STATE_SEEKING);
    }

    // 发送状态
    private void sendStateMessage(int what) {
        // Posts to the main looper, so listener callbacks arrive later on the main thread.
        handler.sendEmptyMessage(what);
    }

    // 发送Json解析完毕状态
    private void sendJsonParsed(Object obj) {
        // The parse id travels as the message object and is cast back to String by the handler.
        Message message = Message.obtain();
        message.what = MSG_JSON_PARSED;
        message.obj = obj;
        handler.sendMessage(message);
    }

    /**
     * Reaches the Timeline through mOperatedEntityReference and drops messages when it yields null
     * or no listener is set; the listener is read when the message is handled, not when it was
     * sent.
     */
    private static class TimelineHandler
            extends MemorySafetyHandler<Timeline> {
        TimelineHandler(Timeline timeline, Looper looper) {
            super(timeline, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Timeline timeline = mOperatedEntityReference.get();
            if (timeline == null || timeline.listener == null) {
                return;
            }
            ITimelineListener listener = timeline.listener;
            switch (msg.what) {
                case MSG_JSON_PARSED:
                    String jsonId = (String) msg.obj;
                    listener.onJsonParsed(jsonId);
                    break;
                case MSG_PREPARED:
                    listener.onPrepared(timeline.renderContext);
                    break;
                case MSG_STARTED:
                    listener.onStarted(timeline.renderContext);
                    break;
                case MSG_PAUSED:
                    listener.onPaused(timeline.renderContext);
                    break;
                case MSG_RENDERING:
                    listener.onRendering(timeline.renderContext);
                    break;
                case MSG_RESUMED:
                    listener.onResumed(timeline.renderContext);
                    break;
                case MSG_STOPPED:
                    listener.onStopped(timeline.renderContext);
                    break;
                case MSG_FINISHED:
                    listener.onFinished(timeline.renderContext);
                    break;
                case MSG_RELEASED:
                    listener.onReleased(timeline.renderContext);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raw Comparator ordering stages by ascending playCount.
     */
    private static class StageOrderComparator
            implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareStageIndex((BaseStage) o1, (BaseStage) o2);
        }

        public int compareStageIndex(BaseStage stage1, BaseStage stage2) {
            return (stage1.playCount - stage2.playCount);
        }
    }

    /**
     * Action的操作记录（用于撤销恢复等操作）
     */
    private class ActionRevertRecord {
        /**
         * Render time when the snapshot was taken, the rebuilt actions, and their groups keyed by
         * action id.
         */
        private long recordAt;
        private LinkedList<BaseAction> recordedActions;
        private HashMap<String, FrameBufferBundle> recordedActionTable;

        ActionRevertRecord(long recordAt, LinkedList<BaseAction> recordedActions,
                           HashMap<String, FrameBufferBundle> actionsTable) {
            this.recordAt = recordAt;
            this.recordedActions = recordedActions;
            this.recordedActionTable = actionsTable;
        }

        @Override
        public String toString() {
            return "ActionRevertInfo{" +
                    "recordAt=" + recordAt +
                    "actions=" + recordedActions.toString() +
                    ", actionsTable=" + recordedActionTable.toString() +
                    '}';
        }
    }

    // 解析的输入数据包
    private class ParsedInput {
        /**
         * Any of the three lists may be null when parsing that part failed.
         */
        LinkedList<BaseStage> stages;
        LinkedList<MusicStage> musicStages;
        LinkedList<BaseAction> actions;

        ParsedInput(LinkedList<BaseStage> stages,
                    LinkedList<MusicStage> musicStages,
                    LinkedList<BaseAction> actions) {
            this.stages = stages;
            this.musicStages = musicStages;
            this.actions = actions;
        }
    }

    // Timeline的实体生成器
    public static class TimelineGenerator
            implements EntityGeneratorProtocol.EntityGenerator {
        /**
         * Builds a new Timeline for EntityGeneratorProtocol and ignores the parameters;
         * invokeStaticMethod returns null for any name.
         */
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] params)
                throws Exception {
            return (ENTITY) new Timeline();
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName,
                                                  Object[] params)
                throws Exception {
            return null;
        }
    }

}
