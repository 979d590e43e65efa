/*
 * Keeps only an elliptical part of the input, drawn into a framebuffer it owns with an 8-bit
 * stencil renderbuffer. beforeRender sizes and binds that framebuffer. onRender first draws the
 * ellipse with a second program into the stencil buffer only, then reuses the inherited onRender
 * with the stencil test limiting drawing to the ellipse, and afterRender binds framebuffer 0
 * again. The ellipse is given in texture-coordinate units, so the default center 0.5 and radii 0.5
 * touch all four edges.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.OpenGlUtils;

import org.json.JSONObject;

/**
 * 模板遮罩：只保留椭圆区域内的画面，区域外为透明黑。先用模板缓冲画出椭圆，再只在模板内画输入。
 * "center_x"、"center_y"、"radius_x"、"radius_y"为相对画面宽高的比例，默认是内切椭圆。
 */
public class StencilAction extends OpenGLAction {

    public static final String NAME = "StencilAction";

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uPositionMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    /**
     * Scales the offset from the center by the radii and discards fragments outside the unit
     * circle; with the defaults, (0.9, 0.5) gives 0.64 and is kept, while (0.9, 0.9) gives 1.28
     * and is discarded.
     */
    private static final String MASK_FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform vec2 uCenter;\n"
            + "uniform vec2 uRadius;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    vec2 d = (vTextureCoord - uCenter) / uRadius;\n"
            + "    if (dot(d, d) > 1.0) discard;\n"
            + "    gl_FragColor = vec4(1.0);\n"
            + "}\n";

    private final float centerX;
    private final float centerY;
    private final float radiusX;
    private final float radiusY;
    /**
     * A second program, separate from mProgram, with its own locations; it is built in onAdded and
     * deleted in onReleased.
     */
    private int maskProgram;
    private int maskPosition;
    private int maskCoord;
    private int maskMatrix;
    private int maskCenter;
    private int maskRadius;
    private int[] stencilBuffer;
    private int bufferWidth;
    /**
     * Size of the current allocation, compared with the input size on each frame.
     */
    private int bufferHeight;

    public StencilAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        centerX = JsonUtil.getParameterFromJson(jsonObject, "center_x", 0.5f);
        centerY = JsonUtil.getParameterFromJson(jsonObject, "center_y", 0.5f);
        radiusX = JsonUtil.getParameterFromJson(jsonObject, "radius_x", 0.5f);
        radiusY = JsonUtil.getParameterFromJson(jsonObject, "radius_y", 0.5f);
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        // The guard keeps a single mask program while the action stays alive.
        if (maskProgram <= 0) {
            maskProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, MASK_FRAGMENT_SHADER);
            maskPosition = GLES20.glGetAttribLocation(maskProgram, "aPosition");
            maskCoord = GLES20.glGetAttribLocation(maskProgram, "aTextureCoord");
            maskMatrix = GLES20.glGetUniformLocation(maskProgram, "uPositionMatrix");
            maskCenter = GLES20.glGetUniformLocation(maskProgram, "uCenter");
            maskRadius = GLES20.glGetUniformLocation(maskProgram, "uRadius");
        }
    }

    @Override
    public boolean isFrameBufferSelf() {
        return true;
    }

    @Override
    public int getSelfFbo() {
        return mFbo != null ? mFbo[0] : 0;
    }

    @Override
    public TextureBundle getFrameBufferTextureBundle() {
        return mFboTextureBundle;
    }

    @Override
    public void beforeRender(RenderContext context) {
        super.beforeRender(context);
        if (mTextureBundle == null || mTextureBundle.width == 0 || mTextureBundle.height == 0) {
            return;
        }
        // Rebuilds on the first frame or after a size change; the stencil buffer is freed here
        // because createSelfFBO frees only the color texture and the framebuffer.
        if (mFbo == null || bufferWidth != mTextureBundle.width || bufferHeight != mTextureBundle.height) {
            bufferWidth = mTextureBundle.width;
            bufferHeight = mTextureBundle.height;
            createSelfFBO(bufferWidth, bufferHeight);
            releaseStencilBuffer();
            stencilBuffer = new int[1];
            GLES20.glGenRenderbuffers(1, stencilBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, stencilBuffer[0]);
            // Eight stencil bits per pixel, of which only the values 0 and 1 are used.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8,
                    bufferWidth, bufferHeight);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, stencilBuffer[0]);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            mFboTextureBundle = new TextureBundle(mFboTexture[0], bufferWidth, bufferHeight,
                    mTextureBundle.orientation);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
    }

    @Override
    public void onRender(RenderContext context) {
        // Needs the framebuffer that beforeRender allocates; without it, or without an input, the
        // frame is skipped.
        if (mFbo == null || mTextureBundle == null || mTextureBundle.textureId <= 0) {
            return;
        }
        // The viewport matches the allocated buffer, not the output size.
        GLES20.glViewport(0, 0, bufferWidth, bufferHeight);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClearStencil(0);
        // The stencil is cleared to 0 so only this frame's ellipse holds 1.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        // 第一遍：椭圆区域写入模板值1，不写颜色
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 0xFF);
        // The third op applies when a fragment passes both tests, so every fragment the mask
        // shader keeps writes the reference value 1; discarded fragments leave 0.
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
        GLES20.glColorMask(false, false, false, false);
        GLES20.glUseProgram(maskProgram);
        // The mask pass uses the same MVP and quad buffers as the inherited draw, so the ellipse
        // lines up with the image.
        updateMatrix();
        GLES20.glUniformMatrix4fv(maskMatrix, 1, false, modelViewProjectMatrix, 0);
        GLES20.glUniform2f(maskCenter, centerX, centerY);
        GLES20.glUniform2f(maskRadius, radiusX, radiusY);
        GLES20.glEnableVertexAttribArray(maskPosition);
        GLES20.glEnableVertexAttribArray(maskCoord);
        GLES20.glVertexAttribPointer(maskPosition, 2, GLES20.GL_FLOAT, false, 0, bPos);
        GLES20.glVertexAttribPointer(maskCoord, 2, GLES20.GL_FLOAT, false, 0, bCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(maskPosition);
        GLES20.glDisableVertexAttribArray(maskCoord);
        // 第二遍：只在模板值为1处画输入画面
        GLES20.glColorMask(true, true, true, true);
        // Only pixels marked 1 pass, and KEEP leaves the mask unchanged during the image pass.
        GLES20.glStencilFunc(GLES20.GL_EQUAL, 1, 0xFF);
        GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
        super.onRender(context);
        // Turned off again so later drawing in the same context is not masked.
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);
    }

    @Override
    public void afterRender(RenderContext context) {
        super.afterRender(context);
        // Returns to the default framebuffer once the masked draw is done.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void releaseStencilBuffer() {
        if (stencilBuffer != null) {
            GLES20.glDeleteRenderbuffers(1, stencilBuffer, 0);
            stencilBuffer = null;
        }
    }

    @Override
    public void onReleased() {
        // Frees what this class added, then lets the base class delete the framebuffer, the
        // texture and the main program.
        releaseStencilBuffer();
        if (maskProgram > 0) {
            GLES20.glDeleteProgram(maskProgram);
            maskProgram = 0;
        }
        super.onReleased();
    }

    public static class Factory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new StencilAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
