/*
 * Configures a blend action whose fragment shader takes a target color, a threshold sensitivity
 * and a smoothing value, all read from the JSON config. The constructor fills the fields, onAdded
 * looks up the three uniform locations in the current program, and beforeDrawArrays uploads the
 * stored values on each call, so onAdded has to run before any draw.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

public class ColorMaskAction extends BlendAction {

    public static final String NAME = "ColorMaskAction";
    private float thresholdSensitivity = 0.4f;
    private float smoothing = 0.06f;
    /**
     * Holds red, green and blue in that order; the default is pure green, matching the mask_* JSON
     * defaults.
     */
    private float[] colorToReplace = {0.0f, 1.0f, 0.0f};

    private int thresholdLocation, smoothingLocation, colorToReplaceLocation;


    public static class ColorMaskActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] input) throws Exception {
            // Expects the JSON config at input[0]; any other type there throws ClassCastException.
            return (ENTITY) new ColorMaskAction((JSONObject) input[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] inputs) throws Exception {
            // Serves no static methods; every name returns null.
            return null;
        }
    }

    public ColorMaskAction(JSONObject config) throws Exception {
        super(config);

        // Each key falls back to the field default when absent, so an empty config gives threshold
        // 0.4, smoothing 0.06 and color (0, 1, 0).
        thresholdSensitivity = JsonUtil.getParameterFromJson(config, "threshold_sensitivity", new Float(0.4)).floatValue();
        smoothing = JsonUtil.getParameterFromJson(config, "smoothing", new Float(0.06)).floatValue();
        colorToReplace = new float[3];
        float red = JsonUtil.getParameterFromJson(config, "mask_red", new Float(0.0f)).floatValue();
        float green = JsonUtil.getParameterFromJson(config, "mask_green", new Float(1.0f)).floatValue();
        float blue = JsonUtil.getParameterFromJson(config, "mask_blue", new Float(0.0f)).floatValue();
        colorToReplace[0] = red;
        colorToReplace[1] = green;
        colorToReplace[2] = blue;
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        thresholdLocation = GLES20.glGetUniformLocation(mProgram, "thresholdSensitivity");
        smoothingLocation = GLES20.glGetUniformLocation(mProgram, "smoothing");
        colorToReplaceLocation = GLES20.glGetUniformLocation(mProgram, "colorToReplace");
    }

    @Override
    protected void initShaderProgram() {
        // Builds the program only when no positive handle is set, so one from an earlier call is
        // kept.
        if (mProgram <= 0) {
            mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_color_mask);
        }
    }

    @Override
    protected void beforeDrawArrays(RenderContext context) {
        GLES20.glUniform1f(thresholdLocation, thresholdSensitivity);
        GLES20.glUniform1f(smoothingLocation, smoothing);
        // A count of 1 reads exactly three floats starting at index 0 of the array.
        GLES20.glUniform3fv(colorToReplaceLocation, 1, colorToReplace, 0);
    }
}
