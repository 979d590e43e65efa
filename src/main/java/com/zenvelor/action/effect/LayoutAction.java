/*
 * Composites one or more input textures into a single output frame, each drawn as a sprite with
 * its own transform, optional keyframe animation and optional time window. The JSON "inputs" array
 * is parsed into LayoutInput objects at construction, or again in setCloneInputIdJson. On each
 * render, the inputs active at the current render time are gathered into activeInputs and the
 * shared program and blend state are set once. Each active input then samples its animation,
 * builds its quad and draws through the shared mShaderProgram. The inputs list is owned here:
 * onReleased releases every input and empties both lists.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.zenvelor.action.AnimationPlayer;
import com.zenvelor.action.OpenGLAction;
import com.zenvelor.action.sprite.SpriteBase;
import com.zenvelor.action.sprite.VertexBuffers;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.other.CodeMessageException;
import com.zenvelor.core.struct.PercentageStruct;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutAction extends OpenGLAction {
  public static final String NAME = "LayoutAction";

  /**
   * Rebuilt from inputs at the start of every onRender; holds the inputs whose time window
   * contains the current render time, in the same order, which is also the draw order.
   */
  final LinkedList<LayoutInput> activeInputs = new LinkedList<>();
  /**
   * Every parsed input in JSON order; later entries draw over earlier ones when they are active
   * together.
   */
  final LinkedList<LayoutInput> inputs = new LinkedList<>();

  /**
   * Buffer and handle holder shared by every LayoutInput; its buffers are created on the first
   * onRender and freed in onReleased.
   */
  protected VertexBuffers mShaderProgram;
  protected int glHTexAlpha;

  private String blendFunc = "balance";

  protected LayoutAction(JSONObject jsonObject) throws Exception {
    super(jsonObject);

    // Only "overflow" selects additive blending in onRender; "balance" and any other string fall
    // back to standard alpha blending.
    blendFunc = JsonUtil.getParameterFromJson(jsonObject, "blend_func", "balance");

    JSONArray jsonArray;
    // A missing or non-array "inputs" key is rethrown as code 132097 and an empty array as 132098,
    // so a built action always has at least one input.
    try {
      jsonArray = jsonObject.getJSONArray("inputs");
    } catch (Exception e) {
      throw new CodeMessageException(132097, "输入源解析失败" + e
        .getMessage());
    }
    if (jsonArray == null || jsonArray.length() < 1) {
      throw new CodeMessageException(132098, "输入源至少有一个");
    }
    for (int index = 0; index < jsonArray.length(); index++) {
      // Each entry may itself throw for an unknown type or an invalid timeline, which aborts
      // construction.
      LayoutInput layoutInput = new LayoutInput(jsonArray.getJSONObject(index));
      inputs.add(layoutInput);
    }
    mShaderProgram = new VertexBuffers();
  }

  /**
   * Skips reading "inputs", so the action starts with no inputs and blendFunc stays "balance".
   */
  protected LayoutAction(JSONObject jsonObject, boolean bInputs) throws Exception {
    super(jsonObject);
    mShaderProgram = new VertexBuffers();
  }

  @Override
  public boolean setCloneInputIdJson(LinkedHashMap<String, String> linkedHashMap)
    throws Exception {
    // Returns false and leaves the current inputs untouched when inputJson is null; otherwise the
    // inputs are rebuilt from inputJson's "inputs" array with the same error codes as the
    // constructor.
    if (inputJson != null) {
      JSONArray jsonArray = null;
      try {
        jsonArray = inputJson.getJSONArray("inputs");
      } catch (Exception e) {
        throw new CodeMessageException(132097, "输入源解析失败");
      }
      if (jsonArray == null || jsonArray.length() < 1) {
        throw new CodeMessageException(132098, "输入源至少有一个");
      }
      //remove inputs config
      for (LayoutInput layoutInput : inputs) {
        // Each old input releases its animation before the list is emptied.
        layoutInput.release();
      }
      inputs.clear();
      for (int index = 0; index < jsonArray.length(); index++) {
        JSONObject jsonObjectInput = jsonArray.getJSONObject(index);
        // Null elements are skipped rather than failing the rebuild.
        if (jsonObjectInput != null) {
          String type = JsonUtil.getParameterFromJson(jsonObjectInput, "type", "");
          String idKey = "id";
          String idString = JsonUtil.getParameterFromJson(jsonObjectInput, idKey, "");

          // Only inputs of type "action" with a non-empty id are remapped: id "a1" becomes "a7"
          // when the map holds a1 to a7, and an id absent from the map is kept. The new id is
          // written into the JSON before the LayoutInput is built, so it becomes the textureId
          // used at render time.
          if (!TextUtils.isEmpty(idString) && "action".equals(type)) {
            idString = linkedHashMap.get(idString) != null ? linkedHashMap
              .get(idString) : idString;
            jsonObjectInput.put(idKey, idString);
          }

          LayoutInput layoutInput = new LayoutInput(jsonObjectInput);
          inputs.add(layoutInput);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public void updateDeviceOrient(int deviceOrient) {
    // Stores the orientation as each input's layer, which renderInput passes to buildRotatedBuffer
    // for image and text inputs.
    for (int index = 0; index < inputs.size(); index++) {
      LayoutInput layoutInput = inputs.get(index);
      layoutInput.setDeviceOrient(deviceOrient);
    }
  }

  @Override
  public void onInitialized() {
    // Restarts every input's animation at absoluteStartPoint, including those whose constructor
    // had started them at their timeline startTime.
    syncAnimationStart();
  }

  @Override
  protected void initShaderProgram() {
    // Builds the program only once; a positive mProgram means it already exists.
    if (mProgram <= 0) {
      mProgram = ShaderHelper
        .getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_vertex_shader,
          R.raw.zenvelor_layout_fragment_shader);
      mShaderProgram.setMatrixHandle(mProgram);
    }
  }

  @Override
  public void onAdded(RenderContext renderContext) {
    super.onAdded(renderContext);
    // Needs mProgram to be linked already; the alpha location found here and the inherited handles
    // are handed to mShaderProgram, which every LayoutInput's draw call receives.
    glHTexAlpha = GLES20.glGetUniformLocation(mProgram, "uTextureAlpha");
    mShaderProgram.setAlphaHandle(glHTexAlpha);
    mShaderProgram.setPositionHandle(glHPosition);
    mShaderProgram.setTextureHandle(glHTexCoord);
    mShaderProgram.setCoordHandle(glHTexture);
    mShaderProgram.setTexCoordHandle(glHPosMatrix);

  }

  @Override
  public void onRender(RenderContext renderContext) {
    // Buffers are created once, on the first frame, since getBufferIds stays null until then.
    if (mShaderProgram.getBufferIds() == null) {
      mShaderProgram.createBuffers(null, bCoord);
    }
    // Active inputs and the matrix are updated before any GL state is set, so the draw below uses
    // this frame's time and matrix.
    collectActiveInputs(renderContext);
    updateMatrix();
    // Clears to fully transparent so blending of the first input starts from an empty frame.
    GLES20.glClearColor(0, 0, 0, 0);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    GLES20.glViewport(0, 0,
            renderContext.getOutputWidth(), renderContext.getOutputHeight());
    GLES20.glUseProgram(mProgram);
    GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);

    GLES20.glEnable(GLES20.GL_BLEND);
    // 3155 is the polygon smooth hint, which GLES20 has no constant for
    GLES20.glHint(3155, GLES20.GL_NICEST);
    // With a source color of 1.0 at alpha 0.5 over a destination of 0.8, "balance" gives 0.5 + 0.8
    // × 0.5 = 0.9, while "overflow" gives 0.5 + 0.8 = 1.3, which a normalized color buffer clamps
    // to 1.0.
    switch (blendFunc) {
      case "overflow":
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
        break;
      case "balance":
      default:
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
    GLES20.glEnableVertexAttribArray(glHPosition);
    GLES20.glEnableVertexAttribArray(glHTexCoord);
    // Texture coordinates come from the second buffer id at two floats per vertex, so the stride
    // is 2 × 4 = 8 bytes; the attribute keeps this buffer after the binding is reset to 0.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mShaderProgram.getBufferIds()[1]);
    GLES20.glVertexAttribPointer(glHTexCoord, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    // Inputs draw in activeInputs order under the blend state set above, and blending is switched
    // off afterwards so later passes do not inherit it.
    renderInputs(renderContext);
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  @Override
  public void onReleased() {
    // Frees the shared buffers and then every input's animation; both lists end up empty.
    super.onReleased();
    mShaderProgram.release();
    releaseInputs();
  }

  /**
   * Builds a LayoutAction from param[0], which must be a JSONObject or the cast fails;
   * invokeStaticMethod returns null for any method name.
   */
  public static class LayoutEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

    @Override
    public <ENTITY> ENTITY generateEntity(Object[] param) throws Exception {
      return (ENTITY) new LayoutAction((JSONObject) param[0]);
    }

    @Override
    public <RESULT> RESULT invokeStaticMethod(String method, Object[] param) throws Exception {
      return null;
    }
  }

  private void syncAnimationStart() {
    if (inputs != null) {
      for (LayoutInput layoutInput : inputs) {
        if (layoutInput.animation != null) {
          layoutInput.animation.setStartTime(absoluteStartPoint);
        }
      }
    }
  }

  private void collectActiveInputs(RenderContext renderContext) {
    if (inputs != null && activeInputs != null) {
      // The render context's absolute duration is the time tested against each input's window.
      long relativeTime = renderContext.getRenderAbsoluteDur();
      activeInputs.clear();
      for (int index = 0; index < inputs.size(); index++) {
        LayoutInput layoutInput = inputs.get(index);
        // An input with startTime 1000 and duration 500 is active for every time from 1000 to
        // 1500, both ends included; inputs without a timeline are always active.
        if (layoutInput.isActiveAt(relativeTime)) {
          activeInputs.add(layoutInput);
        }
      }
    }
  }

  private void renderInputs(RenderContext renderContext) {
    if (activeInputs != null) {
      for (int index = 0; index < activeInputs.size(); index++) {
        activeInputs.get(index).renderInput(renderContext);
      }
    }
  }

  private void releaseInputs() {
    if (inputs != null) {
      for (LayoutInput layoutInput : inputs) {
        layoutInput.release();
      }
      inputs.clear();
    }
    if (activeInputs != null) {
      activeInputs.clear();
    }
  }

  /**
   * One layer of the layout: a sprite whose texture is looked up by type and id on every frame,
   * whose transform comes from JSON and may be overridden per frame by animation tracks, and whose
   * visibility is limited to a time window when a "timeline" object is given.
   */
  protected class LayoutInput extends SpriteBase {
    private JSONObject json;

    private AnimationPlayer animation;

    private String type;
    private String textureId;

    private boolean fromEnd = false;
    private double startPoint;
    private String baseType;
    private String baseId;
    private boolean startIsPercentage = false;
    private double length;
    private boolean lengthIsPercentage = false;

    /**
     * startTime and duration are startPoint and length cast to long, so 2.9 becomes 2; isActiveAt
     * compares them to render time as raw numbers.
     */
    private long startTime;
    private long duration;
    private boolean timelineEnabled = false;

    LayoutInput(JSONObject jsonObject) throws Exception {
      json = jsonObject;
      // Transform is parsed first because it sets type and the base scale; the timeline is parsed
      // before the animation start is set because that start reads startTime.
      parseTransform(json);
      parseAnimation(json);
      parseTimeline(json);
      Matrix.setIdentityM(matrix, 0);
      if (animation != null) {
        // Animations start at the input's own startTime when a timeline exists, or else at the
        // action's absoluteStartPoint as read at this moment.
        animation.setStartTime(timelineEnabled ? startTime : absoluteStartPoint);
      }

    }

    void setDeviceOrient(int deviceOrient) {
      layer = deviceOrient;
    }

    void renderInput(RenderContext renderContext) {
      // The texture is looked up by type and id on each frame, before the animation rewrites the
      // transform fields.
      texture = renderContext.getTexture(type, textureId);
      applyAnimation(renderContext);
      // Image and text quads are sized against the output and rotated by layer; every other type
      // uses the texture's own width and height.
      if (type.equals("image")
        || type.equals("text")) {
        buildRotatedBuffer(renderContext.getOutputWidth(), renderContext.getOutputHeight(), layer);
      } else {
        buildBuffer(texture.width, texture.height);
      }
      draw(mShaderProgram);
    }

    boolean isActiveAt(long relativeTime) {
      if (timelineEnabled) {
        return relativeTime >= startTime && relativeTime <= startTime + duration;

      } else {
        return true;
      }
    }

    @Override
    public void release() {
      json = null;
      if (animation != null) {
        animation.release();
        animation = null;
      }
    }

    private void parseTransform(JSONObject jsonObject) throws Exception {
      type = JsonUtil.getParameterFromJson(json, "type", "default");
      // An unknown type throws 132099; the "default" type takes no id, and every other type reads
      // it from "id", defaulting to empty.
      if (RenderContext.isTypeAvailable(type)) {
        if ("default".equals(type)) {
          textureId = "";
        } else {
          textureId = JsonUtil.getParameterFromJson(json, "id", "");
        }
      } else {
        throw new CodeMessageException(132099, "输入类型未知：" + type);
      }
      baseWidth = JsonUtil.getParameterFromJson(jsonObject, "scale_width", 1f);
      baseHeight = JsonUtil.getParameterFromJson(jsonObject, "scale_height", 1f);
      anchorX = JsonUtil.getParameterFromJson(jsonObject, "anchor_x", 0.5f);
      anchorY = JsonUtil.getParameterFromJson(jsonObject, "anchor_y", 0.5f);
      rotation = JsonUtil.getParameterFromJson(jsonObject, "angle", 0f);
      alpha = JsonUtil.getParameterFromJson(jsonObject, "alpha", 1f);
      translateX = JsonUtil.getParameterFromJson(jsonObject, "x", 0f);
      translateY = JsonUtil.getParameterFromJson(jsonObject, "y", 0f);
      depth = JsonUtil.getParameterFromJson(jsonObject, "z", 0f);
      this.normalizedAnchor = JsonUtil
        .getParameterFromJson(jsonObject, "hiden_direct_center", false);
      this.stretch = JsonUtil.getParameterFromJson(jsonObject, "scale_base_on_input", false);

      // Scale starts equal to the base size; a "scale" animation track may later overwrite scaleX
      // and scaleY but leaves baseWidth and baseHeight.
      scaleX = baseWidth;
      scaleY = baseHeight;
    }

    private void parseAnimation(JSONObject json) throws Exception {
      if (JsonUtil.hasParameter(json, "animation")) {
        animation = new AnimationPlayer(json.getJSONObject("animation"));
        // Each track is loaded on its own, so a track that fails to load is skipped without
        // stopping the others.
        try {
          animation.loadTrack("anchor");
        } catch (Exception e) {
          //ignore
        }
        try {
          animation.loadTrack("translation");
        } catch (Exception e) {
          //ignore
        }
        try {
          animation.loadTrack("angle");
        } catch (Exception e) {
          //ignore
        }
        try {
          animation.loadTrack("scale");
        } catch (Exception e) {
          //ignore
        }
        try {
          animation.loadTrack("alpha");
        } catch (Exception e) {
          //ignore
        }
      }
    }

    private void applyAnimation(RenderContext renderContext) {
      if (animation == null || renderContext == null) {
        return;
      }
      // Each sample overwrites its field, and the value stays until a later sample replaces it; a
      // null sample keeps the previous value. Anchor, translation and scale need exactly two
      // values, while angle and alpha use the first.
      double[] sample;
      sample = animation.sample("anchor", renderContext);
      if (sample != null && sample.length == 2) {
        anchorX = (float) sample[0];
        anchorY = (float) sample[1];
      }
      sample = animation.sample("translation", renderContext);
      if (sample != null && sample.length == 2) {
        translateX = (float) sample[0];
        translateY = (float) sample[1];
      }
      sample = animation.sample("scale", renderContext);
      if (sample != null && sample.length == 2) {
        scaleX = (float) sample[0];
        scaleY = (float) sample[1];
      }
      sample = animation.sample("angle", renderContext);
      if (sample != null) {
        rotation = (float) sample[0];
      }
      sample = animation.sample("alpha", renderContext);
      if (sample != null) {
        alpha = (float) sample[0];
      }
    }

    public void parseTimeline(JSONObject json) throws Exception {
      if (JsonUtil.hasParameter(json, "timeline")) {
        parseTimelineBase(json);
        parseStartPoint(json);
        parseLength(json);
        startTime = (long) startPoint;
        duration = (long) length;
        timelineEnabled = true;
      } else {
        // Without a "timeline" object the defaults span 0 to 100 percent of the timeline, and
        // timelineEnabled false makes the input always active.
        uploadBuffer();
        timelineEnabled = false;
      }
    }

    private void uploadBuffer() {
      baseType = "timeline";
      fromEnd = false;
      startPoint = 0;
      startIsPercentage = true;
      length = 100;
      lengthIsPercentage = true;
    }

    private void parseTimelineBase(JSONObject json) throws Exception {
      // 获取type配置
      String rawTypeString = JsonUtil.getParameterFromJson(json.getJSONObject("timeline"),
        "base", "timeline");
      baseType = rawTypeString;

      if (TextUtils.isEmpty(baseType)) {
        throw new CodeMessageException(131331, "base不可为空");
      }
      // 解析type字符串， 分离id/type
      if (baseType.startsWith("timeline")) {
        baseId = "";
        baseType = "timeline";
      } else if (baseType.startsWith("stage")) {
        baseId = rawTypeString.substring("stage".length());
        baseType = "stage";
      } else if (baseType.startsWith("action")) {
        baseId = rawTypeString.substring("action".length());
        baseType = "action";
      } else {
        throw new CodeMessageException(131332, "base非法，base只能是timeline、stage、action其中之一");
      }
    }

    private void parseStartPoint(JSONObject json) throws Exception {
      JSONObject object = json.getJSONObject("timeline");
      fromEnd = JsonUtil
        .getParameterFromJson(object, "from_end", false);
      // start_point is read as a string, default "0", and split by parsePercentage into a value
      // and a percentage flag.
      PercentageStruct percentageStruct = JsonUtil.parsePercentage(JsonUtil
        .getParameterFromJson(object, "start_point", "0"));
      startPoint = percentageStruct.value;
      startIsPercentage = percentageStruct.isPercentage;
    }

    private void parseLength(JSONObject json) throws Exception {
      JSONObject object = json.getJSONObject("timeline");
      PercentageStruct percentageStruct = JsonUtil.parsePercentage(JsonUtil
        .getParameterFromJson(object, "length", "0"));

      length = percentageStruct.value;
      lengthIsPercentage = percentageStruct.isPercentage;
      // The default "0" fails this check, so a timeline object without a positive length throws
      // 131333.
      if (length <= 0) {
        throw new CodeMessageException(131333,
          "Length非法，length = " + length + "无效，其长度或百分比必须大于零。");
      }

    }

  }
}
