/*
 * Abstract base for a timeline layer. Its parse methods read the layer JSON: the name and required
 * id, the reference (the whole timeline or another layer's id) and the start point as milliseconds
 * or percentage. Subclasses supply resource and length parsing, per-frame rendering and media
 * info. Setters accept the resolved absolute timing and the output, speed, volume, rotation and
 * display settings. setTimeline, setStageIdJson and setStageClipInfo write edits back into
 * inputJson.
 */
package com.zenvelor.timeline;

import android.text.TextUtils;

import com.zenvelor.core.ISoundTouch;
import com.zenvelor.core.IStage;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.FrameSegment;
import com.zenvelor.core.struct.ImageInfo;
import com.zenvelor.core.struct.MusicInfo;
import com.zenvelor.core.struct.PercentageStruct;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.VideoInfo;
import com.zenvelor.core.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间轴上的分层。解析配置中的名称、id、参考系（base）与起点、长度；绝对起点与长度由Timeline
 * 按参考系换算后写入。子类负责资源解析与逐帧渲染。
 */
public abstract class BaseStage implements IStage {

    /**
     * Layer JSON kept so edits can be written back, and the write-back methods do nothing while it
     * is null.
     */
    protected JSONObject inputJson;
    protected String stageName;
    protected String stageId;

    /**
     * 参考系：timeline或stage，stage时baseSuffix为所参考分层的id。
     */
    protected String base = "timeline";
    protected String baseSuffix = "";
    /**
     * Read from timeline.from_end, and by default the start is measured from the beginning.
     */
    protected boolean fromEnd = false;
    /**
     * The value and percentage flag come from timeline.start_point, and parseStartPoint rejects
     * negatives.
     */
    protected double startPoint = 0;
    protected boolean startIsPercentage = false;
    protected double length = 0;
    protected boolean lengthIsPercentage = false;

    /**
     * Resolved start and length in timeline time, changed only through the setters and 0 until
     * then.
     */
    protected long absoluteStartPoint = 0L;
    protected long absoluteLength = 0L;

    protected String resourceType;
    protected String resourceId;
    protected long duration;
    /**
     * 资源的总时长（音乐）或循环基准，Timeline按它决定何时重新排入分层。
     */
    protected long cachedTimestamp;

    /**
     * 播放序号，渲染时按它从小到大叠放。
     */
    protected int playCount;

    protected int outputWidth;
    protected int outputHeight;
    protected float speed = 1.0f;
    protected float volume = 1.0f;
    protected int degree = 0;
    protected int displayMode = 1;
    protected ISoundTouch soundTouch;

    /**
     * 无音轨时补空音频帧用的渲染时间（毫秒）。
     */
    protected double renderTimestamp;

    /**
     * Set by onAdded and cleared by onRemoved, so it tells whether the layer is currently added.
     */
    protected boolean added = false;

    /**
     * 名称取"name"，id取"id"，id不可为空。
     */
    protected void parseStageName(JSONObject config) throws Exception {
        // The name may be missing and falls back to empty. Only the id is mandatory, and a missing
        // id fails with code 197121.
        stageName = JsonUtil.getParameterFromJson(config, "name", "");
        stageId = JsonUtil.getParameterFromJson(config, "id", "");
        if (TextUtils.isEmpty(stageId)) {
            throw new CodeMessageException(197121, "StageId为空，请检查Json。");
        }
    }

    protected abstract void parseResource(JSONObject config) throws Exception;

    /**
     * timeline.base："timeline"，或"stage"加所参考分层的id（如"stage1"）。没有timeline时以时间轴为参考。
     */
    protected void parseBase(JSONObject config) throws Exception {
        // A missing timeline object falls back to an empty one, so base defaults to "timeline".
        JSONObject timeline = JsonUtil.getParameterFromJson(config, "timeline", new JSONObject());
        String baseText = JsonUtil.getParameterFromJson(timeline, "base", "timeline");
        // An explicitly empty base is rejected with 131331 rather than defaulting.
        if (TextUtils.isEmpty(baseText)) {
            throw new CodeMessageException(131331, "base不可为空");
        }
        // Matching is by prefix: "stage1" gives base "stage" and suffix "1", and any text
        // beginning with "timeline" counts as timeline. Anything else fails with 131332.
        if (baseText.startsWith("timeline")) {
            base = "timeline";
            baseSuffix = "";
        } else if (baseText.startsWith("stage")) {
            base = "stage";
            baseSuffix = baseText.substring("stage".length());
        } else {
            throw new CodeMessageException(131332, "Stage的base只能是timeline或stage");
        }
    }

    /**
     * timeline.from_end与timeline.start_point（"20%"或毫秒数）。
     */
    protected void parseStartPoint(JSONObject config) throws Exception {
        JSONObject timeline = JsonUtil.getParameterFromJson(config, "timeline", new JSONObject());
        // from_end defaults to false and start_point to "0", so a layer without a timeline block
        // starts at 0 from the beginning.
        fromEnd = JsonUtil.getParameterFromJson(timeline, "from_end", false);
        PercentageStruct struct = JsonUtil.parsePercentage(
                JsonUtil.getParameterFromJson(timeline, "start_point", "0"));
        startPoint = struct.value;
        startIsPercentage = struct.isPercentage;
        // Only negative values are rejected, and no upper bound is checked here.
        if (startPoint < 0) {
            throw new CodeMessageException(131333, "start_point非法，start_point = " + startPoint);
        }
    }

    protected abstract void parseLength(JSONObject config) throws Exception;

    public JSONObject getInputJson() {
        return inputJson;
    }

    public long getAbsoluteStartPoint() {
        return absoluteStartPoint;
    }

    public long getAbsoluteLength() {
        return absoluteLength;
    }

    public void setAbsoluteStartPoint(long absoluteStartPoint) {
        this.absoluteStartPoint = absoluteStartPoint;
    }

    public void setAbsoluteLength(long absoluteLength) {
        this.absoluteLength = absoluteLength;
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void setCurrentSpeed(float speed) {
        this.speed = speed;
    }

    public void setCurrentVolume(float volume) {
        this.volume = volume;
    }

    public void setCurrentDegree(int degree) {
        this.degree = degree;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void attachSoundTouch(ISoundTouch soundTouch) {
        this.soundTouch = soundTouch;
    }

    /**
     * 把时间设置写回配置：以timeline为参考系的绝对起点与长度。
     */
    public void setTimeline(long start, long length) throws JSONException {
        // Without stored JSON there is nothing to update, so the call does nothing.
        if (inputJson == null) {
            return;
        }
        // Takes either the existing timeline object or a new one and stores it back under
        // "timeline". base and from_end are reset so the numbers are absolute, so start 1500 and
        // length 3000 become "1500" and "3000".
        JSONObject timeline = JsonUtil.getParameterFromJson(inputJson, "timeline", new JSONObject());
        timeline.put("base", "timeline");
        timeline.put("from_end", false);
        timeline.put("start_point", String.valueOf(start));
        timeline.put("length", String.valueOf(length));
        inputJson.put("timeline", timeline);
    }

    public void setStageIdJson(String stageId) throws JSONException {
        // Updates both the field and the JSON, so later serialization carries the new id.
        this.stageId = stageId;
        if (inputJson != null) {
            inputJson.put("id", stageId);
        }
    }

    /**
     * 把素材的裁剪范围（毫秒）、变速与旋转写回配置。
     */
    public void setStageClipInfo(long clipStart, long clipLength, double speed, int degree) {
        if (inputJson == null) {
            return;
        }
        try {
            // These keys sit at the top level of the JSON, outside the timeline block, and all but
            // degree are stored as strings. The speed and degree fields of this object are not
            // changed. A JSONException is only printed.
            inputJson.put("start_point", String.valueOf(clipStart));
            inputJson.put("length", String.valueOf(clipLength));
            inputJson.put("speed", String.valueOf(speed));
            inputJson.put("degree", degree);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdded(RenderContext context) {
        added = true;
    }

    @Override
    public void onRemoved(RenderContext context) {
        added = false;
    }

    @Override
    public abstract void beforeRender(RenderContext context);

    @Override
    public abstract FrameSegment render(RenderContext context);

    @Override
    public abstract void afterRender(RenderContext context);

    public abstract double getFrameRate();

    public abstract long getFrameDeltaTime();

    public abstract AudioInfo getAudioInfo();

    public abstract ExportInfo getExportInfo();

    public abstract ImageInfo getImageInfo();

    public abstract VideoInfo getVideoInfo();

    public abstract MusicInfo getMusicInfo();
}
