/*
 * Declares the operations a timeline exposes: building from JSON and a workspace path, a prepare
 * and render lifecycle with pause, resume, seek and stop, and live edits to stages, actions,
 * music, text and filters. It also covers record methods that revert and restore edits by count.
 * It fixes integer codes for stage and action kinds and for timeline states, and string names for
 * timeline types. Lifecycle methods throw plain Exception, while most editing methods throw
 * CodeMessageException.
 */
package com.zenvelor.core;

import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.ActionMessage;
import com.zenvelor.core.struct.AudioInfo;
import com.zenvelor.core.struct.ExportInfo;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.RenderResult;
import com.zenvelor.core.struct.TextureBundle;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public interface ITimeline {

    /**
     * Stage and action kinds share one numbering, 0 for video and 1 for audio.
     */
    int STAGE_TYPE_VIDEO = 0;
    int STAGE_TYPE_AUDIO = 1;

    int ACTION_TYPE_VIDEO = 0;
    int ACTION_TYPE_AUDIO = 1;

    /**
     * Type names are String constants; compare them with equals, since a string parsed at run time
     * is a different object.
     */
    String TYPE_CIRCULAR = "circular";
    String TYPE_MOMENTARY = "momentary";
    String TYPE_ADAPTIVE = "adaptive";

    /**
     * The coarse states before rendering run from 0 to 3 and the rendering states from 16 to 19,
     * leaving a gap between the two ranges.
     */
    int TIMELINE_STATE_NO_DATA = 0;
    int TIMELINE_STATE_PARSING = 1;
    int TIMELINE_STATE_IDLE = 2;
    int TIMELINE_STATE_PREPARING = 3;
    int TIMELINE_STATE_RENDER_PREPARED = 16;
    int TIMELINE_STATE_RENDERING = 17;
    int TIMELINE_STATE_RENDER_PAUSED = 18;
    int TIMELINE_STATE_RENDER_END = 19;

    /**
     * The finer states are numbered 20 to 23, above the render range, so they never collide with
     * the coarse state codes.
     */
    int TIMELINE_MICRO_STATE_RENDER_SEEKING = 20;
    int TIMELINE_MICRO_STATE_RENDER_THEN_PAUSE = 21;
    int TIMELINE_MICRO_STATE_RENDER_RELEASE = 22;
    int TIMELINE_MICRO_STATE_GL_NO_DATA = 23;

    void parseJson(JSONObject json, String workspace) throws Exception;

    void prepare() throws Exception;

    void initSeek() throws Exception;

    void setExport(boolean isExport);

    boolean needLoadResource();

    void loadResource() throws Exception;

    void suspendSeek(boolean seek) throws Exception;

    void renderStart() throws Exception;

    void renderStop() throws Exception;

    /**
     * Unlike the other lifecycle calls, seeking takes a completion callback and declares no
     * checked exception.
     */
    void seekTo(long to, Runnable callback);

    void renderPause() throws Exception;

    void renderResume() throws Exception;

    void renderSingleThenPause() throws Exception;

    void release();

    void needReleaseInGlThread();

    void reprepare() throws Exception;

    boolean updateTextTexture(JSONObject json, boolean executeFinally) throws CodeMessageException;

    boolean changeGlobalWatermark(JSONObject json, boolean executeFinally) throws CodeMessageException;

    boolean changeGlobalFilter(JSONObject json, boolean executeFinally) throws CodeMessageException;

    /**
     * The degree is read as a float but set as an int, so a fractional value can only come from
     * the implementation.
     */
    float getDegree();

    void setDegree(int degree);

    float getSpeed();

    void setSpeed(float speed);

    float getVideoVolume();

    void setVideoVolume(float volume);

    float getMusicVolume();

    void setMusicVolume(float volume);

    long getStartAt();

    /**
     * Start and end are set together, while only the start has a getter here; getLength reports
     * the span.
     */
    void setTimelineRange(long startAt, long endAt) throws CodeMessageException;

    void setNeedEntopTextsLayer(boolean need);

    int getState();

    String getType();

    RenderResult render();

    int getDisplayMode();

    void setDisplayMode(int mode);

    void stopClear();

    void updateDeviceOrient(int deviceOrient);

    void generateRecord(boolean save) throws CodeMessageException;

    JSONObject generateFinalEditorResult() throws CodeMessageException;

    JSONObject getInputJson();

    void refreshAdaptiveTimestamp();

    void refreshCircularTimestamp(long timestamp);

    void setCircularStartRealTime(long realTime);

    void setOutputSize(int width, int height);

    void setLastRenderTime(long time);

    ExportInfo getExportInfo();

    void setInputTextureBundle(String stageName, String pluginName, TextureBundle bundle);

    LinkedList<AudioInfo> getAudiosInfo();

    List<ActionMessage> getActionMessage();

    void beforeRender();

    void afterRender();

    void setRenderMusic(boolean re);

    RenderContext getRenderContext();

    long getLength();

    /**
     * Returns a long, unlike the boolean results of the other dynamic edits.
     */
    long startDynamicActionAdd(JSONObject json, boolean isReverse) throws CodeMessageException;

    boolean finishDynamicActionAdd() throws CodeMessageException;

    boolean startDynamicMusicAdd(JSONObject json) throws CodeMessageException;

    boolean startDynamicMusicDel() throws CodeMessageException;

    boolean removeVideoStage(int at) throws CodeMessageException;

    boolean showCertainStage(int at) throws CodeMessageException;

    boolean insertVideoStage(JSONObject json, int at) throws CodeMessageException;

    boolean switchVideoStage(int first, int second) throws CodeMessageException;

    boolean deleteActionsIn(long from, long to) throws CodeMessageException;

    boolean insertAction(JSONObject json, long at, long till, boolean isReverse) throws CodeMessageException;

    /**
     * Among the count-based record methods, only this one declares CodeMessageException. It shares
     * the isReverse flag with abuseRecord, while restoreRevertAction takes the count alone.
     */
    boolean revertEditActionWithCount(int count, boolean isReverse) throws CodeMessageException;

    boolean abuseRecord(int count, boolean isReverse);

    boolean restoreRevertAction(int count);

    void clearMarkRecords(int state);

    /**
     * Stages are looked up by group key and actions by URL, each together with an int kind.
     */
    IStage getStage(String groupKey, int type);

    IAction getAction(String actionUrl, int type);

    void setListener(ITimelineListener listener);

    /**
     * The feature parameters arrive as a JSON string, whereas every other JSON input in this
     * interface is a JSONObject.
     */
    void updateFeatureParams(String groupId, String json);
}
