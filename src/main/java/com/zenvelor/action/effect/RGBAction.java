/*
 * Runs a shader pass that receives three separate float uniforms, red, green and blue, read from
 * the matching JSON keys with a default of 0. Their locations are resolved once in onAdded after
 * the base class setup, and the values are uploaded on every draw after the base class's own
 * pre-draw work.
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

public class RGBAction extends OpenGLAction {
  public static final String NAME = "RGBAction";

  private int redLocation;
  private int greenLocation;
  private int blueLocation;

  private float red = .0f;
  private float green = .0f;
  private float blue = .0f;

  /**
   * A missing key leaves its channel at 0.0; values pass through without range checks.
   */
  protected RGBAction(JSONObject jsonObject) throws Exception {
    super(jsonObject);
    red = JsonUtil.getParameterFromJson(jsonObject, "red", 0.0f);
    green = JsonUtil.getParameterFromJson(jsonObject, "green", 0.0f);
    blue = JsonUtil.getParameterFromJson(jsonObject, "blue", 0.0f);
  }

  @Override
  protected void initShaderProgram() {
    // Builds the program only once; a positive mProgram means it already exists.
    if (mProgram <= 0) {
      mProgram = ShaderHelper
              .getProgramByShaderId(AndroidGlobalResource.getApplication(),
                      R.raw.zenvelor_vertex_shader, R.raw.zenvelor_rgb_fragment_shader);
    }
  }

  @Override
  public void onAdded(RenderContext renderContext) {
    super.onAdded(renderContext);
    redLocation = GLES20.glGetUniformLocation(mProgram, "red");
    greenLocation = GLES20.glGetUniformLocation(mProgram, "green");
    blueLocation = GLES20.glGetUniformLocation(mProgram, "blue");
  }

  @Override
  protected void beforeDrawArrays(RenderContext renderContext) {
    // The base class's pre-draw step runs first, and then the three channel values are set on the
    // bound program.
    super.beforeDrawArrays(renderContext);
    GLES20.glUniform1f(redLocation, red);
    GLES20.glUniform1f(greenLocation, green);
    GLES20.glUniform1f(blueLocation, blue);
  }

  /**
   * Builds an RGBAction from param[0], which must be a JSONObject; invokeStaticMethod returns null
   * for any method.
   */
  public static class RGBEntityGenerator implements EntityGeneratorProtocol.EntityGenerator {

    @Override
    public <ENTITY> ENTITY generateEntity(Object[] param) throws Exception {
      return (ENTITY) new RGBAction((JSONObject) param[0]);
    }

    @Override
    public <RESULT> RESULT invokeStaticMethod(String method, Object[] param) throws Exception {
      return null;
    }
  }
}
