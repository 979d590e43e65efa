/*
 * Overlays a vertical color ramp on the input. The constructor parses the two colors and the
 * intensity, and onLoadFilterTexture bakes the ramp into a 1 by 256 texture. The fragment shader
 * then blends each pixel toward the ramp color by the ramp's alpha times the intensity, keeping
 * the input alpha. With the default colors the same orange fades from opaque to fully transparent,
 * so the tint goes from full strength to none along the ramp.
 */
package com.zenvelor.action.filter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.OpenGlUtils;

import org.json.JSONObject;

/**
 * 渐变：画面上叠加一层自上而下的颜色渐变。"start_color"与"end_color"为#AARRGGBB，
 * "intensity"为叠加强度（0到1）。
 */
public class GradientAction extends BaseBlendFilterAction {

    public static final String NAME = "GradientAction";

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uPositionMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    /**
     * The blend weight is the gradient alpha times the intensity: at alpha 127 and intensity 0.4
     * the weight is about 0.2, so a red of 0.2 moves to about 0.36, toward a red of 1.0.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D uTexture2;\n"
            + "uniform float uIntensity;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTextureCoord);\n"
            + "    vec4 gradient = texture2D(uTexture2, vTextureCoord);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, gradient.rgb, gradient.a * uIntensity), color.a);\n"
            + "}\n";

    private final int startColor;
    private final int endColor;
    private final float intensity;
    private int intensityLocation;

    public GradientAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        // Color.parseColor throws IllegalArgumentException for an unknown string, so a bad color
        // fails construction.
        startColor = Color.parseColor(JsonUtil.getParameterFromJson(jsonObject, "start_color", "#FFFF9A3C"));
        endColor = Color.parseColor(JsonUtil.getParameterFromJson(jsonObject, "end_color", "#00FF9A3C"));
        intensity = JsonUtil.getParameterFromJson(jsonObject, "intensity", 0.4f);
    }

    @Override
    protected void initShaderProgram() {
        if (mProgram <= 0) {
            mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
    }

    @Override
    protected void onInitAdditionHandler() {
        super.onInitAdditionHandler();
        // uIntensity is looked up in the program that initShaderProgram builds from this class's
        // shaders.
        intensityLocation = GLES20.glGetUniformLocation(mProgram, "uIntensity");
    }

    /**
     * 1x256的渐变纹理，第0行为start_color。
     */
    @Override
    protected void onLoadFilterTexture() {
        int[] pixels = new int[256];
        for (int i = 0; i < 256; i++) {
            float t = i / 255f;
            // Each channel, alpha included, is interpolated with rounding; at i = 128, t is about
            // 0.502 and the default alpha goes from 255 to 127.
            int a = Math.round(Color.alpha(startColor) + (Color.alpha(endColor) - Color.alpha(startColor)) * t);
            int r = Math.round(Color.red(startColor) + (Color.red(endColor) - Color.red(startColor)) * t);
            int g = Math.round(Color.green(startColor) + (Color.green(endColor) - Color.green(startColor)) * t);
            int b = Math.round(Color.blue(startColor) + (Color.blue(endColor) - Color.blue(startColor)) * t);
            pixels[i] = Color.argb(a, r, g, b);
        }
        // Width 1 and height 256, so the ramp runs down the rows.
        mFilterTexture = OpenGlUtils.loadTexture(Bitmap.createBitmap(pixels, 1, 256, Bitmap.Config.ARGB_8888),
                OpenGlUtils.NO_TEXTURE, true);
    }

    @Override
    protected void beforeDrawArrays(RenderContext context) {
        GLES20.glUniform1f(intensityLocation, intensity);
    }

    public static class GradientActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new GradientAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
