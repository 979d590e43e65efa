/*
 * Draws the input texture over the whole viewport with one GL program. onAdded builds the program
 * through initShaderProgram and looks up the attribute and uniform locations. beforeRender fetches
 * this frame's texture by inputType and inputId, and onRender binds it, sets the quad and the
 * matrix and draws a four-vertex strip. Subclasses swap the shader by overriding
 * initShaderProgram, set their own uniforms in beforeDrawArrays, and may render into a framebuffer
 * of their own made by createSelfFBO. onReleased deletes that framebuffer and the program and
 * resets mProgram, so a later onAdded rebuilds it.
 */
package com.zenvelor.action;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.NativeBuffer;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONObject;

/**
 * 用一个GL程序把输入纹理（inputType/inputId）画满当前帧缓冲的Action。
 * 本身即时间轴的基准层：原样输出输入画面；子类替换着色器（initShaderProgram）并在
 * beforeDrawArrays中设置自己的uniform。
 * <p>
 * 着色器约定：顶点属性aPosition、aTextureCoord，矩阵uPositionMatrix，输入采样器uTexture。
 */
public class OpenGLAction extends BaseAction {

    public static final String NAME = "OpenGLAction";

    private static final String DEFAULT_VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uPositionMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    private static final String DEFAULT_FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * 铺满视口的四边形（GL_TRIANGLE_STRIP）与对应的纹理坐标。
     */
    private static final float[] POSITIONS = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Vertices run bottom-left, bottom-right, top-left, top-right, so the strip forms two
     * triangles; texture (0, 0) sits at the bottom-left vertex, so the image is drawn without a
     * flip.
     */
    private static final float[] COORDINATES = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Zero means no program yet; initShaderProgram builds one only while this is zero or less, and
     * onReleased sets it back to zero.
     */
    protected int mProgram = 0;
    protected int glHPosition;
    protected int glHTexCoord;
    protected int glHTexture;
    protected int glHPosMatrix;

    /**
     * The MVP is recomputed each frame in updateMatrix from the two matrices below; all three
     * start as identity in initBuffers.
     */
    protected final float[] modelViewProjectMatrix = new float[16];
    protected final float[] projectionMatrix = new float[16];
    protected final float[] viewMatrix = new float[16];

    protected FloatBuffer bPos;
    protected FloatBuffer bCoord;

    /**
     * 本帧的输入纹理，beforeRender时从RenderContext取得。
     */
    protected TextureBundle mTextureBundle;

    /**
     * 自带帧缓冲（createSelfFBO创建）时的FBO、纹理与输出描述。
     */
    protected int[] mFbo;
    protected int[] mFboTexture;
    protected TextureBundle mFboTextureBundle;

    public OpenGLAction(JSONObject inputJson) throws Exception {
        super(inputJson);
        initBuffers();
    }

    public OpenGLAction(JSONObject inputJson, boolean autoCachePool) throws Exception {
        super(inputJson, autoCachePool);
        initBuffers();
    }

    private void initBuffers() {
        bPos = toFloatBuffer(POSITIONS);
        bCoord = toFloatBuffer(COORDINATES);
        Matrix.setIdentityM(modelViewProjectMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
    }

    protected static FloatBuffer toFloatBuffer(float[] values) {
        // Four bytes per float, so the eight-value quad takes 32 bytes.
        ByteBuffer byteBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(values.length * 4);
        // The order must be set before asFloatBuffer, because the float view keeps the byte order
        // it was created with.
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(values);
        // put advances the position to the end; rewinding to 0 makes GL read from the first value.
        buffer.position(0);
        return buffer;
    }

    /**
     * 建立GL程序，只建一次。子类改用自己的着色器。
     */
    protected void initShaderProgram() {
        if (mProgram <= 0) {
            mProgram = OpenGlUtils.loadProgram(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
        }
    }

    @Override
    public void onInitialized() {
    }

    /**
     * 加入时间轴时（GL线程）建立程序并取得属性与uniform的位置。
     */
    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        initShaderProgram();
        // These lookups need the linked program, so they follow initShaderProgram; a name the
        // shader lacks yields -1.
        glHPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        glHTexCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        glHTexture = GLES20.glGetUniformLocation(mProgram, "uTexture");
        glHPosMatrix = GLES20.glGetUniformLocation(mProgram, "uPositionMatrix");
    }

    @Override
    public void beforeRender(RenderContext context) {
        super.beforeRender(context);
        mTextureBundle = context.getTexture(inputType, inputId);
    }

    @Override
    public void onRender(RenderContext context) {
        // With no usable input (null, a non-positive id or zero size) the frame is skipped
        // entirely, and the bound framebuffer is not even cleared.
        if (mTextureBundle == null || mTextureBundle.textureId <= 0
                || mTextureBundle.width == 0 || mTextureBundle.height == 0) {
            return;
        }
        // The output size wins when it is positive, otherwise the input's size is used: output 0 x
        // 0 with a 720 x 1280 input gives a 720 x 1280 viewport.
        int width = context.getOutputWidth() > 0 ? context.getOutputWidth() : mTextureBundle.width;
        int height = context.getOutputHeight() > 0 ? context.getOutputHeight() : mTextureBundle.height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        updateMatrix();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBundle.textureId);
        // Sampler value 0 matches texture unit 0, activated just above.
        GLES20.glUniform1i(glHTexture, 0);
        GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);
        GLES20.glEnableVertexAttribArray(glHPosition);
        GLES20.glEnableVertexAttribArray(glHTexCoord);
        GLES20.glVertexAttribPointer(glHPosition, 2, GLES20.GL_FLOAT, false, 0, bPos);
        GLES20.glVertexAttribPointer(glHTexCoord, 2, GLES20.GL_FLOAT, false, 0, bCoord);
        // Runs after glUseProgram and the attribute setup, so glUniform calls in subclasses go to
        // mProgram.
        beforeDrawArrays(context);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        afterDrawArrays(context);
        GLES20.glDisableVertexAttribArray(glHPosition);
        GLES20.glDisableVertexAttribArray(glHTexCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * 绘制前设置子类自己的uniform。
     */
    protected void beforeDrawArrays(RenderContext context) {
    }

    protected void afterDrawArrays(RenderContext context) {
    }

    /**
     * 由投影矩阵与视图矩阵得到MVP。输入纹理已是输出方向，默认两者都是单位矩阵。
     */
    protected void updateMatrix() {
        // Projection times view; with both left as identity the result is identity, which keeps
        // the input's orientation.
        Matrix.multiplyMM(modelViewProjectMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * 建立自带的帧缓冲（一张RGBA纹理作颜色附件），用于isFrameBufferSelf的Action。
     */
    protected void createSelfFBO(int width, int height) {
        // Frees any earlier buffer first so a resize does not leave the old framebuffer and
        // texture behind.
        releaseSelfFBO();
        mFbo = new int[1];
        mFboTexture = new int[1];
        GLES20.glGenTextures(1, mFboTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboTexture[0]);
        // Null data reserves storage without uploading pixels; the content is undefined until
        // something draws into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // OpenGL ES 2.0 requires clamp-to-edge wrapping and a non-mipmap min filter before a
        // non-power-of-two texture can be sampled.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, mFbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFboTexture[0], 0);
        // Leaves both bindings at their defaults; callers bind mFbo themselves before drawing.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void releaseSelfFBO() {
        if (mFbo != null) {
            GLES20.glDeleteFramebuffers(1, mFbo, 0);
            mFbo = null;
        }
        if (mFboTexture != null) {
            GLES20.glDeleteTextures(1, mFboTexture, 0);
            mFboTexture = null;
        }
        // Cleared too, so getFrameBufferTextureBundle stops returning a deleted texture.
        mFboTextureBundle = null;
    }

    @Override
    public void onReleased() {
        releaseSelfFBO();
        releaseCachePool();
        // Reset to zero so a later initShaderProgram builds a fresh program.
        if (mProgram > 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    public static class OpenGLActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            // args[0] must be the action's JSONObject; anything else fails the cast.
            return (ENTITY) new OpenGLAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
