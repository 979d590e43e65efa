/*
 * Darkens alternate horizontal bands of the input and scrolls them over time. Before each draw,
 * the time elapsed since the action's start, multiplied by the speed, becomes the band offset,
 * uploaded alongside the fixed count and darkness read from the JSON.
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
 * 条纹：画面上叠加横向的明暗条纹（扫描线），条纹随时间向下移动。"stripe_count"为画面高度内的
 * 条纹数，"darkness"为暗条的压暗比例，"speed"为每秒移动的条纹数。
 */
public class StripeAction extends OpenGLAction {

    public static final String NAME = "StripeAction";

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uPositionMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    /**
     * Half of each period is darkened: with 60 stripes, y = 0.005 gives fract 0.3 and stays
     * unchanged, while y = 0.01 gives 0.6 and is scaled by 1 - 0.25 = 0.75.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uStripeCount;\n"
            + "uniform float uDarkness;\n"
            + "uniform float uOffset;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTextureCoord);\n"
            + "    float band = step(0.5, fract(vTextureCoord.y * uStripeCount + uOffset));\n"
            + "    gl_FragColor = vec4(color.rgb * (1.0 - band * uDarkness), color.a);\n"
            + "}\n";

    private final float stripeCount;
    private final float darkness;
    private final float speed;
    private int stripeCountLocation;
    private int darknessLocation;
    private int offsetLocation;

    public StripeAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        stripeCount = JsonUtil.getParameterFromJson(jsonObject, "stripe_count", 60f);
        darkness = JsonUtil.getParameterFromJson(jsonObject, "darkness", 0.25f);
        speed = JsonUtil.getParameterFromJson(jsonObject, "speed", 1f);
    }

    @Override
    protected void initShaderProgram() {
        // Overrides the base program so the inherited onAdded builds this one.
        if (mProgram <= 0) {
            mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        // Looked up after super.onAdded, which builds this class's program through the override.
        stripeCountLocation = GLES20.glGetUniformLocation(mProgram, "uStripeCount");
        darknessLocation = GLES20.glGetUniformLocation(mProgram, "uDarkness");
        offsetLocation = GLES20.glGetUniformLocation(mProgram, "uOffset");
    }

    @Override
    protected void beforeDrawArrays(RenderContext context) {
        // Timestamp minus start, divided by 1000: 2500 minus 1000 gives 1.5, so at speed 1 the
        // bands have moved one and a half periods; because of fract, every whole period looks the
        // same.
        float seconds = (context.getTimestamp() - absoluteStartPoint) / 1000f;
        GLES20.glUniform1f(stripeCountLocation, stripeCount);
        GLES20.glUniform1f(darknessLocation, darkness);
        // A growing offset moves each band toward smaller texture y, which the base quad, under
        // the default identity matrix, maps to the bottom of the viewport.
        GLES20.glUniform1f(offsetLocation, seconds * speed);
    }

    public static class Factory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new StripeAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
