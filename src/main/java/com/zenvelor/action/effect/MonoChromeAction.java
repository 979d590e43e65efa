/*
 * Sets up a shader pass driven by two uniforms: an intensity read from the JSON "intensity" key,
 * default 1, and a fixed color vector. The uniform locations are looked up once in onAdded and
 * written before every draw in beforeDrawArrays.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

public class MonoChromeAction extends OpenGLAction {
  public static final String NAME = "MonoChromeAction";

  private int intensityLocation;
  private int filterColorLocation;

  private float intensity = 1f;

  protected MonoChromeAction(JSONObject jsonObject) throws Exception {
    super(jsonObject);
    // Any float is accepted, with no range check.
    intensity = JsonUtil.getParameterFromJson(jsonObject, "intensity", 1f);
  }

  @Override
  protected void initShaderProgram() {
    // Builds the program only once; a positive mProgram means it already exists.
    if (mProgram <= 0) {
      mProgram = ShaderHelper
        .getProgramByShaderId(AndroidGlobalResource.getApplication(),
          R.raw.zenvelor_vertex_monochrome, R.raw.zenvelor_fragment_shader_monochrome);
    }
  }

  @Override
  public void onAdded(RenderContext renderContext) {
    super.onAdded(renderContext);
    intensityLocation = GLES20.glGetUniformLocation(mProgram, "intensity");
    filterColorLocation = GLES20.glGetUniformLocation(mProgram, "filterColor");
  }

  @Override
  protected void beforeDrawArrays(RenderContext renderContext) {
    GLES20.glUniform1f(intensityLocation, intensity);
    // The filter color is a constant RGB triple of 0.6, 0.45 and 0.3, uploaded as one vec3 on
    // every draw.
    GLES20.glUniform3fv(filterColorLocation, 1, new float[]{0.6f, 0.45f, 0.3f}, 0);
  }

  /**
   * Builds a MonoChromeAction from param[0], which must be a JSONObject; invokeStaticMethod
   * returns null for any method.
   */
  public static class MonoChromeEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

    @Override
    public <ENTITY> ENTITY generateEntity(Object[] param) throws Exception {
      return (ENTITY) new MonoChromeAction((JSONObject) param[0]);
    }

    @Override
    public <RESULT> RESULT invokeStaticMethod(String method, Object[] param) throws Exception {
      return null;
    }
  }
}
