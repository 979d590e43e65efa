/*
 * Base for render actions described by a JSON object. Both constructors parse the action's name
 * and id, then its input source, then its timeline placement, and any invalid field throws
 * CodeMessageException with a numeric code. Timeline values are kept as parsed, as a percentage or
 * absolute value relative to a base of timeline, stage or action, while absolute start and length
 * are only set from outside. A cache pool of framebuffers keyed by action name is used only when
 * the action was built with autoCachePool true and a manager has been attached. setTimeline,
 * setActionIdJson and setCloneInputIdJson write changes back into the same JSON object the action
 * was parsed from.
 */
package com.zenvelor.action;

import android.text.TextUtils;

import com.zenvelor.action.manager.GLCachePoolsManager;
import com.zenvelor.core.IAction;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.PercentageStruct;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseAction作为所有Action类的最基本实现。
 * 该类主要完成了与时间轴相关的操作。为子类完成相关的实现。
 *
 * @see IAction Action接口
 * @see RenderContext 渲染器上下文
 */

public abstract class BaseAction implements IAction {

    /**
     * Required to be non-empty after parsing. It also serves as the key for this action's cache
     * pool.
     */
    protected String actionName;
    /**
     * Stays null unless useCachePool is true, and every cache pool helper does nothing while it is
     * null.
     */
    private GLCachePoolsManager cachePoolsManager;
    /**
     * The last size passed to initCachePool while a manager was attached. getLastCacheFbo reads
     * index cacheSize - 1.
     */
    private int cacheSize = 0;
    protected String actionId;
    /**
     * After parsing it is exactly "timeline", "stage" or "action". For "stage2", base becomes
     * "stage" and baseInfo becomes "2".
     */
    protected String base;
    protected String baseInfo;


    protected boolean fromEnd = false;
    /**
     * Holds the parsed start value. isStartPointPercentage records whether
     * JsonUtil.parsePercentage treated it as a percentage.
     */
    protected double startPoint;
    protected boolean isStartPointPercentage = false;
    protected double length;
    protected boolean isLengthPercentage;
    protected String inputType;
    protected String inputId;

    protected JSONObject inputJson;
    /**
     * Only stored and returned through setIndex and getIndex; nothing here reads it.
     */
    private int index = 0;


    /**
     * True between onAdded and onRemoved on this class. isAlreadyAdded reports only this flag.
     */
    private boolean added = false;
    /**
     * Not derived from the parsed timeline; these values change only through their setters.
     */
    protected long absoluteStartPoint;
    protected long absoluteLength;

    /**
     * A value of -1 means the loop key was absent. Any value that was set must be greater than
     * zero.
     */
    protected long loopCycle;
    protected long loopStart;
    protected long loopLength;
    /**
     * Only the two-argument constructor can set this flag; the one-argument constructor leaves it
     * false.
     */
    private boolean useCachePool = false;


    /**
     * 完成基础的解析操作
     *
     * @param inputText 解析的JSON
     * @throws Exception 解析的过程中会抛出错误
     */
    public BaseAction(JSONObject inputText) throws Exception {
        this.inputJson = inputText;
        JSONObject obj = inputText;
        // The parse steps are protected and can be overridden. Because they run from the
        // constructor, a subclass override runs before the subclass's own field initializers.
        parseAction(obj);
        parseInput(obj);
        parseTimeline(obj);
    }

    /**
     * Runs the same parse sequence as the other constructor. The cache flag is set first, so the
     * parse steps can already read it.
     */
    public BaseAction(JSONObject inputText, boolean autoCachePool) throws Exception {
        this.inputJson = inputText;
        this.useCachePool = autoCachePool;
        JSONObject obj = inputText;
        parseAction(obj);
        parseInput(obj);
        parseTimeline(obj);
    }

    /**
     * 解析Action的名称与id
     */
    protected void parseAction(JSONObject inputJson) throws Exception {
        JSONObject obj = inputJson;
        actionName = JsonUtil.getParameterFromJson(obj, "name", "");
        // A missing "name" falls back to "" and is rejected with code 131329; a missing "id" is
        // rejected the same way with 131330.
        if (TextUtils.isEmpty(actionName)) {
            throw new CodeMessageException(131329, "ActionName不可为空");
        }

        actionId = JsonUtil.getParameterFromJson(obj, "id", "");
        if (TextUtils.isEmpty(actionId)) {
            throw new CodeMessageException(131330, "actionId不可为空");
        }
    }

    /**
     * 解析输入值
     */
    protected void parseInput(JSONObject inputJson) throws Exception {
        JSONObject obj = inputJson;
        inputType = JsonUtil.getParameterFromJson(obj, "input_type", "default");
        // A missing input_type becomes "default". Any type that RenderContext.isTypeAvailable
        // refuses is rejected with 131334.
        if (!RenderContext.isTypeAvailable(inputType)) {
            throw new CodeMessageException(131334, "输入类型非法");
        } else {
            if ("default".equals(inputType)) {
                // For the default input, any input_id in the JSON is ignored. For other types, an
                // absent input_id leaves inputId as "".
                inputId = "";
            } else {
                inputId = JsonUtil.getParameterFromJson(obj, "input_id", "");
            }
        }
    }

    protected void parseTimeline(JSONObject inputJson) throws Exception {
        JSONObject obj = inputJson;
        // Only the presence of the key is checked. Each timeline step then calls
        // getJSONObject("timeline"), which throws JSONException if the value is not an object.
        if (JsonUtil.hasParameter(obj, "timeline")) {
            parseTimelineBase(obj);
            parseTimelineStart(obj);
            parseTimelineLength(obj);
            parseLoopSettings(obj);
        } else {
            // With no "timeline" object, the action spans the whole timeline: start 0%, length
            // 100%, with no loop (the loop fields are -1, as for a timeline without loop keys).
            // baseInfo stays null.
            applyDefaultTimeline();
        }
    }

    /**
     * Sets 0% start and 100% length, with from_end false and all three loop fields at -1.
     */
    private void applyDefaultTimeline() {
        base = "timeline";
        fromEnd = false;
        startPoint = 0;
        isStartPointPercentage = true;
        length = 100;
        isLengthPercentage = true;
        loopCycle = -1;
        loopStart = -1;
        loopLength = -1;
    }

    /**
     * 解析base
     */
    private void parseTimelineBase(JSONObject inputJson) throws Exception {
        JSONObject obj = inputJson;
        obj = obj.getJSONObject("timeline");
        // A missing "base" defaults to "timeline", while an explicit empty string is rejected with
        // 131331.
        base = JsonUtil.getParameterFromJson(obj, "base", "timeline");
        if (TextUtils.isEmpty(base)) {
            throw new CodeMessageException(131331, "base不可为空");
        }
        // Matching is by prefix. "timelineX" collapses to base "timeline" with baseInfo "", and a
        // bare "stage" gives baseInfo "". Any other prefix is rejected with 131332.
        if (base.startsWith("timeline")) { //timeline
            baseInfo = "";
            base = "timeline"; //防止有timelinexx的情况到这里了
        } else if (base.startsWith("stage")) { //stagexxx
            baseInfo = base.substring("stage".length());
            base = "stage";
        } else if (base.startsWith("action")) { //actionxx
            baseInfo = base.substring("action".length());
            base = "action";
        } else { //非法
            throw new CodeMessageException(131332, "base非法，base只能是timeline、stage、action其中之一");
        }
    }

    /**
     * 解析fromEnd与StartPoint
     */
    private void parseTimelineStart(JSONObject inputJson) throws Exception {
        JSONObject obj = inputJson;
        obj = obj.getJSONObject("timeline");
        fromEnd = JsonUtil.getParameterFromJson(obj, "from_end", false);
        // A missing start_point defaults to "0". Unlike length, the start value is not
        // range-checked here.
        String startPointString = JsonUtil.getParameterFromJson(obj, "start_point", "0"); //参数格式为：20%
        PercentageStruct percentageStruct = JsonUtil.parsePercentage(startPointString);
        startPoint = percentageStruct.value;
        isStartPointPercentage = percentageStruct.isPercentage;
    }

    /**
     * 解析时间轴长度
     */
    private void parseTimelineLength(JSONObject inputJson) throws Exception {
        JSONObject obj = inputJson;
        obj = obj.getJSONObject("timeline");
        String lengthString = JsonUtil.getParameterFromJson(obj, "length", "0");
        PercentageStruct percentageStruct = JsonUtil.parsePercentage(lengthString);
        length = percentageStruct.value;
        isLengthPercentage = percentageStruct.isPercentage;
        // The check applies to both percentage and absolute values. Because a missing "length"
        // defaults to "0", a timeline object without it is rejected with 131333.
        if (length <= 0) {
            throw new CodeMessageException(131333, "Length非法，length = " + length + "无效，其长度或百分比必须大于零。");
        }
    }


    private void parseLoopSettings(JSONObject obj) throws Exception {
        obj = obj.getJSONObject("timeline");
        loopCycle = JsonUtil.getParameterFromJson(obj, "loop_cycle_length", -1L);
        loopStart = JsonUtil.getParameterFromJson(obj, "loop_start", -1L);
        loopLength = JsonUtil.getParameterFromJson(obj, "loop_length", -1L);

        // -1 is the only non-positive value allowed; for example, loop_start 0 is rejected. All
        // three loop checks reuse code 131333, the same code as the length check.
        if (loopCycle <= 0 && loopCycle != -1) { // -1 表示不设置这个值
            throw new CodeMessageException(131333, "loopCycle非法，loopCycle = " + loopCycle + "无效，如设置，则其长度必须大于零。");
        }
        if (loopStart <= 0 && loopStart != -1) { // -1 表示不设置这个值
            throw new CodeMessageException(131333, "loopStart非法，loopStart = " + loopStart + "无效，如设置，则其长度必须大于零。");
        }
        if (loopLength <= 0 && loopLength != -1) { // -1 表示不设置这个值
            throw new CodeMessageException(131333, "loopLength非法，loopLength = " + loopLength + "无效，如设置，则其长度必须大于零。");
        }
    }

    @Override
    public void onAdded(RenderContext context) {
        // Subclasses that override onAdded or onRemoved without calling super leave this flag
        // unchanged.
        added = true;
    }

    @Override
    public void beforeRender(RenderContext context) {

    }


    @Override
    public void afterRender(RenderContext context) {

    }

    @Override
    public void onRemoved(RenderContext context) {
        added = false;
    }

    public void attachCacheManager(GLCachePoolsManager cachePoolsManager) {
        // When the action was built without the cache flag, the manager is ignored and the action
        // keeps no pool.
        if (useCachePool) {
            this.cachePoolsManager = cachePoolsManager;
        }
    }

    /**
     * 初始化即创建缓存池。
     *
     * @param size
     * @param width
     * @param height
     */
    protected void initCachePool(int size, int width, int height) {
        if (cachePoolsManager == null) {
            // Without a manager, cacheSize stays 0, so getLastCacheFbo keeps returning -1.
            return;
        }
        cacheSize = size;
        // The pool is created or resized under actionName with one entry per requested slot at the
        // given size.
        cachePoolsManager.updateCertainCachePool(actionName, size, width, height);
    }

    /**
     * 获取缓存池
     */
    protected GLCachePoolsManager.CachePool getCachePool() {
        if (cachePoolsManager == null || TextUtils.isEmpty(actionName)) {
            return null;
        }
        return cachePoolsManager.getCertainChachePool(actionName);
    }

    /**
     * 释放缓存池.
     */
    protected void releaseCachePool() {
        if ((cachePoolsManager == null || TextUtils.isEmpty(actionName))) {
            return;
        }
        cachePoolsManager.release(actionName);
    }

    /**
     * 缓存池最后一个FBO
     */
    protected int getLastCacheFbo() {
        GLCachePoolsManager.CachePool pool = getCachePool();
        // With a pool of size 3, this returns the FBO at index 2. It returns -1 when there is no
        // pool or the size is 0.
        if (pool != null && cacheSize > 0) {
            return pool.getFboId(cacheSize - 1);
        } else {
            return -1;
        }
    }

    /**
     * Reports the constructor flag, which can be true even when no manager was ever attached.
     */
    public boolean isFrameBufferSelf() {
        return useCachePool;
    }

    public boolean isAlreadyAdded() {
        return added;
    }

    /**
     * The base action has no framebuffer output of its own. Subclasses that render into pool
     * framebuffers override this and getSelfFbo.
     */
    public TextureBundle getFrameBufferTextureBundle() {
        return null;
    }

    public int getSelfFbo() {
        return 0;
    }

    public JSONObject getInputJson() {
        return inputJson;
    }

    public JSONObject getReportFieldsJson() {
        //子类可实现该部分
        return null;
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionId() {
        return actionId;
    }

    public String getBase() {
        return base;
    }

    public String getBaseInfo() {
        return baseInfo;
    }

    public boolean isFromEnd() {
        return fromEnd;
    }

    public double getStartPoint() {
        return startPoint;
    }

    public boolean isStartPointPercentage() {
        return isStartPointPercentage;
    }

    public double getLength() {
        return length;
    }

    public boolean isLengthPercentage() {
        return isLengthPercentage;
    }

    public String getInputType() {
        return inputType;
    }


    public String getInputId() {
        return inputId;
    }

    public int getIndex() {
        return index;
    }

    public long getAbsoluteStartPoint() {
        return absoluteStartPoint;
    }

    public long getAbsoluteLength() {
        return absoluteLength;
    }


    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changes only the field. setActionIdJson also writes the new id into inputJson.
     */
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setAbsoluteStartPoint(long absoluteStartPoint) {
        this.absoluteStartPoint = absoluteStartPoint;
    }

    public void setAbsoluteLength(long absoluteLength) {
        this.absoluteLength = absoluteLength;
    }

    public long getLoopCycle() {
        return loopCycle;
    }

    public void setLoopCycle(long loopCycle) {
        this.loopCycle = loopCycle;
    }

    public long getLoopStart() {
        return loopStart;
    }

    public void setLoopStart(long loopStart) {
        this.loopStart = loopStart;
    }

    public long getLoopLength() {
        return loopLength;
    }

    public void setLoopLength(long loopLength) {
        this.loopLength = loopLength;
    }

    public void updateDeviceOrient(int deviceOrient) {

    }

    /**
     * 将时间轴设置写入inputJson
     *
     * @param start  起始点
     * @param length 长度
     * @return inputJson存在时返回true，否则返回false
     */
    public boolean setTimeline(long start, long length) throws JSONException {
        // Rewrites the JSON timeline as absolute values on base "timeline", e.g. start 500 becomes
        // "500". When inputJson has no "timeline" object, as with an action parsed with the
        // default timeline, a new one is created. The parsed fields (startPoint, length,
        // base) are not updated.
        if (inputJson != null) {
            JSONObject timeline = inputJson.optJSONObject("timeline");
            if (timeline == null) {
                timeline = new JSONObject();
            }
            timeline.put("base", "timeline");
            timeline.put("from_end", false);
            timeline.put("start_point", start + "");
            timeline.put("length", length + "");
            // Putting the object back is needed when a new timeline object was just created; for
            // an existing object it replaces the entry with itself.
            inputJson.put("timeline", timeline);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 将输入的actionId放入json中。
     *
     * @param actionId 新的actionId
     * @return inputJson存在时返回true，否则返回false
     */
    public boolean setActionIdJson(String actionId) throws JSONException {
        // The field is updated even when inputJson is null and the method returns false.
        this.actionId = actionId;
        if (inputJson != null) {
            inputJson.put("id", actionId);
            return true;
        }
        return false;
    }


    /**
     * 当输入类型为action时，按actionInputsMap中的对应关系替换input_id。
     *
     * @param actionInputsMap 原id与更改后id的对应关系
     */
    public boolean setCloneInputIdJson(LinkedHashMap<String, String> actionInputsMap) throws Exception {
        // Only actions whose input type is "action" and whose inputId is non-empty are rewritten;
        // all others return false. actionInputsMap must be non-null when this point is reached.
        if (inputJson != null && "action".equals(inputType)) {
            if (!TextUtils.isEmpty(inputId)) {
                String id = inputId;
                String inputIdActionId = actionInputsMap.get(id);
                // Example: with the map {"a1" to "a7"} and inputId "a1", both input_id and inputId
                // become "a7". An id missing from the map is written back unchanged and the method
                // still returns true.
                if (inputIdActionId != null) {
                    id = inputIdActionId;
                }
                if (id != null) {
                    inputJson.put("input_id", id);
                    inputId = id;
                    return true;
                }
            }
        }
        return false;
    }
}
