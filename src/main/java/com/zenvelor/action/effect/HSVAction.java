/*
 * Applies an HSV fragment shader whose alpha, hue, saturation and value come from the JSON config.
 * Uniform locations are found in onAdded and the four floats are uploaded in beforeDrawArrays, so
 * onAdded has to run before drawing.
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

public class HSVAction extends OpenGLAction {

    public static final String NAME = "HSVAction";

    private int valLocation;
    private int satLocation;
    private int hueLocation;
    private float hue;


    private float saturation;


    private float value;


    private int alphaLocation;
    private float alpha;


    public static class HSVActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] input) throws Exception {
            // Casts input[0] to JSONObject for the constructor.
            return (ENTITY) new HSVAction((JSONObject) input[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] inputs) throws Exception {
            return null;
        }
    }

    protected HSVAction(JSONObject config) throws Exception {
        super(config);
        // These assignments are overwritten below with the same defaults, so the JSON lookups
        // alone decide the values.
        alpha = 1.0f;
        hue = 0;
        saturation = 1.0f;
        value = 1.0f;


        alpha = JsonUtil.getParameterFromJson(config, "alpha", new Float(1.0f)).floatValue();
        // Hue is read from the key "hub"; with no keys at all the result is alpha 1, hue 0,
        // saturation 1 and value 1.
        hue = JsonUtil.getParameterFromJson(config, "hub", new Float(0.0f)).floatValue();
        saturation = JsonUtil.getParameterFromJson(config, "sat", new Float(1.0f)).floatValue();
        value = JsonUtil.getParameterFromJson(config, "val", new Float(1.0f)).floatValue();
    }

    @Override
    protected void initShaderProgram() {
        if (mProgram <= 0) {
            mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_vertex_shader, R.raw.zenvelor_hsv_fragment_shader);
        }
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        // A name that is missing from the linked shader yields location -1, and GL ignores uniform
        // writes to -1.
        alphaLocation = GLES20.glGetUniformLocation(mProgram, "uTextureAlpha");
        hueLocation = GLES20.glGetUniformLocation(mProgram, "uHue");
        satLocation = GLES20.glGetUniformLocation(mProgram, "uSat");
        valLocation = GLES20.glGetUniformLocation(mProgram, "uVal");
    }

    @Override
    protected void beforeDrawArrays(RenderContext context) {
        // Uniform writes go to the program currently in use, so this depends on mProgram being
        // bound when it is called.
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glUniform1f(hueLocation, hue);
        GLES20.glUniform1f(satLocation, saturation);
        GLES20.glUniform1f(valLocation, value);
    }

}
