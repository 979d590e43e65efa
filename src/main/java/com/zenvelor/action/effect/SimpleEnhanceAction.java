/*
 * Adjusts brightness, contrast and saturation in one fragment pass over the input, using values
 * read once from the JSON in the constructor and uploaded as uniforms before each draw.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.OpenGlUtils;

import org.json.JSONObject;

/**
 * 简单画质增强：亮度、对比度与饱和度调整。"brightness"为加到RGB上的值（-1到1），
 * "contrast"与"saturation"为倍数，默认分别为0.0、1.1、1.15。
 */
public class SimpleEnhanceAction extends OpenGLAction {

    public static final String NAME = "SimpleEnhanceAction";

    /**
     * Same as the base class vertex shader; only the fragment stage differs.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uPositionMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    /**
     * Adds brightness, stretches around 0.5 by contrast, then pushes away from luma by saturation
     * and clamps. The luma weights sum to 1, so grays keep their value. With the defaults, (0.8,
     * 0.4, 0.2) becomes (0.83, 0.39, 0.17) with luma 0.468, then about (0.884, 0.378, 0.125).
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uBrightness;\n"
            + "uniform float uContrast;\n"
            + "uniform float uSaturation;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTextureCoord);\n"
            + "    vec3 rgb = color.rgb + vec3(uBrightness);\n"
            + "    rgb = (rgb - 0.5) * uContrast + 0.5;\n"
            + "    float luma = dot(rgb, vec3(0.2125, 0.7154, 0.0721));\n"
            + "    rgb = mix(vec3(luma), rgb, uSaturation);\n"
            + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n"
            + "}\n";

    /**
     * These are final, so changing the effect needs a new action built from new JSON.
     */
    private final float brightness;
    private final float contrast;
    private final float saturation;
    private int brightnessLocation;
    private int contrastLocation;
    private int saturationLocation;

    public SimpleEnhanceAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        brightness = JsonUtil.getParameterFromJson(jsonObject, "brightness", 0.0f);
        contrast = JsonUtil.getParameterFromJson(jsonObject, "contrast", 1.1f);
        saturation = JsonUtil.getParameterFromJson(jsonObject, "saturation", 1.15f);
    }

    @Override
    protected void initShaderProgram() {
        // Overrides the base program, so the inherited onAdded builds and locates this shader; the
        // guard keeps one program per lifetime.
        if (mProgram <= 0) {
            mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        // Runs after super.onAdded, which is where mProgram gets set.
        brightnessLocation = GLES20.glGetUniformLocation(mProgram, "uBrightness");
        contrastLocation = GLES20.glGetUniformLocation(mProgram, "uContrast");
        saturationLocation = GLES20.glGetUniformLocation(mProgram, "uSaturation");
    }

    @Override
    protected void beforeDrawArrays(RenderContext context) {
        // Called by the base onRender after glUseProgram, so these values land in this program.
        GLES20.glUniform1f(brightnessLocation, brightness);
        GLES20.glUniform1f(contrastLocation, contrast);
        GLES20.glUniform1f(saturationLocation, saturation);
    }

    public static class Factory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new SimpleEnhanceAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
