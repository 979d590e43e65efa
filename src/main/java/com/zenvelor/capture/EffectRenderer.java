/*
 * Copies a camera or screen-capture texture, either an external OES texture or a plain 2D one,
 * into an RGBA texture attached to its own framebuffer, so later effects can sample an ordinary 2D
 * texture. setInputMode has to come before start, because start compiles the shader for the
 * current mode. setInput supplies the source texture and target size. Each frame, prepareFrame
 * resizes and binds the framebuffer, drawFrame draws a full-screen quad, and finishFrame rebinds
 * the default framebuffer. The output bundle is a single object updated in place, and onRemoved
 * deletes the GL objects.
 */
package com.zenvelor.capture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zenvelor.core.NativeBuffer;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 采集画面的第一步：把相机/录屏输出的纹理（OES外部纹理或普通2D纹理）画到自己的FBO中，
 * 得到后续特效可以使用的2D纹理。每帧依次调用prepareFrame、drawFrame、finishFrame。
 */
public class EffectRenderer {

    /**
     * Values for setInputMode; any value other than INPUT_MODE_OES is treated as a 2D texture.
     */
    public static final int INPUT_MODE_TEXTURE_2D = 0;
    public static final int INPUT_MODE_OES = 1;

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main(){\n"
            + "    gl_Position=aPosition;\n"
            + "    vTextureCoord=aTextureCoord;\n"
            + "}";
    private static final String FRAGMENT_SHADER_2D = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main(){\n"
            + "    gl_FragColor=texture2D(uTexture, vTextureCoord);\n"
            + "}";
    /**
     * The OES variant needs the external image extension and a samplerExternalOES, because a
     * sampler2D cannot read an external texture.
     */
    private static final String FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main(){\n"
            + "    gl_FragColor=texture2D(uTexture, vTextureCoord);\n"
            + "}";

    private int inputMode = INPUT_MODE_TEXTURE_2D;
    private TextureBundle input;
    private int width;
    private int height;
    /**
     * Starts at 0x0 so the first prepareFrame after start sees a size mismatch and allocates
     * storage.
     */
    private final TextureBundle output = new TextureBundle(-1, 0, 0, 0);
    private final int[] fbo = new int[]{0};
    private final int[] outputTexture = new int[]{0};
    private int program;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private boolean started = false;

    public EffectRenderer() {
        // Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right) with
        // matching texture coordinates, so the input is copied without rotation or flip.
        vertexBuffer = toFloatBuffer(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F});
        texCoordBuffer = toFloatBuffer(new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F});
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // A direct buffer in native byte order, which glVertexAttribPointer can read from.
        ByteBuffer byteBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(values.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public void setInputMode(int mode) {
        this.inputMode = mode;
    }

    /**
     * 输入纹理与输出尺寸。尺寸变化后在下一帧重建输出纹理。
     */
    public void setInput(TextureBundle input, int width, int height) {
        this.input = input;
        this.width = width;
        this.height = height;
    }

    /**
     * 在GL线程上创建程序与FBO。
     */
    public void start() {
        // The mode is read only here, so a later setInputMode does not change the compiled shader.
        program = OpenGlUtils.loadProgram(VERTEX_SHADER,
                inputMode == INPUT_MODE_OES ? FRAGMENT_SHADER_OES : FRAGMENT_SHADER_2D);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glGenTextures(1, outputTexture, 0);
        started = true;
    }

    public void prepareFrame() {
        // Does nothing before start or without a positive size; drawFrame checks the same
        // conditions and also returns.
        if (!started || width <= 0 || height <= 0) {
            return;
        }
        // Storage is reallocated only when the requested size differs from the last allocation;
        // glTexImage2D with null leaves the contents undefined until the clear below.
        if (output.width != width || output.height != height) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
            // The texture is attached once per size change while the FBO is bound, and the same
            // texture name stays attached afterwards.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, outputTexture[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            output.width = width;
            output.height = height;
        }
        output.textureId = outputTexture[0];
        // The copy passes on the input's orientation so later stages still know how to rotate the
        // frame.
        output.orientation = input == null ? 0 : input.orientation;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        // Clearing to opaque black means a frame without a usable input texture comes out black
        // instead of showing the previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void drawFrame() {
        // A texture id of 0 or below counts as no input, and the cleared framebuffer is left as it
        // is.
        if (!started || input == null || input.textureId <= 0 || width <= 0 || height <= 0) {
            return;
        }
        // The bind target has to match the sampler type that start compiled for.
        int target = inputMode == INPUT_MODE_OES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, input.textureId);
        // The sampler reads texture unit 0, which glActiveTexture selected above.
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(target, 0);
    }

    public void finishFrame() {
        // Restores the default framebuffer so that later drawing does not land in the capture FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public TextureBundle getOutputTexture() {
        return output;
    }

    public int getOutputFramebuffer() {
        return fbo[0];
    }

    /**
     * 在GL线程上释放程序、FBO与输出纹理。context未使用，可以为null。
     */
    public void onRemoved(RenderContext context) {
        if (!started) {
            return;
        }
        // Names go to 0 and the bundle to -1 and 0x0, so a later start and prepareFrame reallocate
        // everything; with started false the frame methods do nothing until then.
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        GLES20.glDeleteTextures(1, outputTexture, 0);
        GLES20.glDeleteProgram(program);
        fbo[0] = 0;
        outputTexture[0] = 0;
        output.textureId = -1;
        output.width = 0;
        output.height = 0;
        started = false;
    }
}
