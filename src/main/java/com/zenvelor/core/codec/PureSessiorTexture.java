/*
 * Draws one frame, taken either from an existing 2D texture or from uploaded RGBA bytes, through a
 * rotation and an aspect projection. The constructor flag decides whether the frame goes into its
 * own framebuffer texture or straight to the default framebuffer. onAdded builds the program, the
 * upload texture and, for framebuffer output, the render target, and it must come before onRender.
 * The setters store the sizes, degree, display mode and input that each onRender reads. onRender
 * resizes the target when the view size changes, rebuilds the matrix and draws a quad; release
 * deletes the GL objects.
 */
package com.zenvelor.core.codec;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zenvelor.core.NativeBuffer;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 把一帧RGBA画面（已有纹理，或RGBA字节数据）按角度与显示模式绘制到自己的FBO中，
 * 与YUVToRGBTexture用法相同，只是输入不是YUV三平面。
 */
public class PureSessiorTexture {

    /**
     * Positions are multiplied by projection times rotation, so rotation and letterboxing act on
     * the geometry while texture coordinates stay fixed.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uPositionMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main(){\n"
            + "    gl_Position=uPositionMatrix*aPosition;\n"
            + "    vTextureCoord=aTextureCoord;\n"
            + "}";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main(){\n"
            + "    gl_FragColor=texture2D(uTexture, vTextureCoord);\n"
            + "}";

    /**
     * Fixed at construction; it chooses the vertex order, whether onAdded creates a render target,
     * and which framebuffer onRender binds.
     */
    private final boolean outputToFbo;
    private final int[] fboIds = new int[]{0};
    private final int[] renderTextureIds = new int[]{0};
    private final int[] inputTextureIds = new int[]{0};
    /**
     * Updated in place and returned by getTextureBundle; its width and height track the current
     * render-target allocation that onRender compares against.
     */
    private final TextureBundle outputBundle = new TextureBundle(-1, 0, 0, 0);
    private final float[] projectionMatrix = new float[16];
    private final float[] rotationMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] vertexCoords;
    /**
     * Strip order (0,0),(0,1),(1,0),(1,1); vertexCoords lists the matching screen corners in the
     * same order.
     */
    private final float[] texCoords = new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ByteBuffer dataBuffer;
    private int programId = -1;
    private int positionLocation;
    private int texCoordLocation;
    private int textureLocation;
    private int mvpLocation;
    private int sourceWidth;
    private int sourceHeight;
    private int viewportWidth;
    private int viewportHeight;
    private int degree;
    /**
     * The default 1 shows the whole frame; updateMatrix handles the other modes.
     */
    private int displayMode = 1;
    /**
     * -1 means no external texture, so onRender falls back to the upload texture.
     */
    private int inputTextureId = -1;
    private byte[] data;

    public PureSessiorTexture(boolean outputToFbo) {
        this.outputToFbo = outputToFbo;
        // FBO中的内容不再上下翻转，直接输出到屏幕时需要翻转
        if (outputToFbo) {
            // For FBO output, texture v=0 maps to y=-1 (bottom); for screen output the y values
            // are swapped, so v=0 maps to y=1 and the image is flipped vertically.
            vertexCoords = new float[]{-1.0F, -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F};
        } else {
            vertexCoords = new float[]{-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F};
        }
        vertexBuffer = toFloatBuffer(vertexCoords);
        texCoordBuffer = toFloatBuffer(texCoords);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        ByteBuffer byteBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(values.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public void setSourceWidthAndHeight(int width, int height) {
        this.sourceWidth = width;
        this.sourceHeight = height;
    }

    public void setViewportWidthAndHeight(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public void setPreviewDegree(int degree) {
        // Brings any angle into 0..359: -90 gives ((-90%360)+360)%360=270, and 450 gives 90.
        // updateMatrix swaps sides only for exactly 90 or 270.
        this.degree = (degree % 360 + 360) % 360;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * 以已有纹理为输入，覆盖之前setData给的数据。
     */
    public void onTextureInput(int textureId) {
        this.inputTextureId = textureId;
        this.data = null;
    }

    /**
     * 以RGBA数据为输入（sourceWidth x sourceHeight x 4字节），绘制时上传到内部纹理。
     */
    public void setData(byte[] data) {
        this.data = data;
        // -1 sends onRender down the upload path; the two input setters exclude each other, and
        // the last one called wins.
        this.inputTextureId = -1;
    }

    public TextureBundle getTextureBundle() {
        return outputBundle;
    }

    public int getFboId() {
        return fboIds[0];
    }

    public void onAdded(int width, int height) {
        // Needs a current GL context; width and height size the first render target, which
        // onRender resizes later if needed.
        programId = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        textureLocation = GLES20.glGetUniformLocation(programId, "uTexture");
        mvpLocation = GLES20.glGetUniformLocation(programId, "uPositionMatrix");
        // The upload texture is created in both output modes and gets its parameters while bound.
        GLES20.glGenTextures(1, inputTextureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureIds[0]);
        setTextureParameters();
        if (outputToFbo) {
            // Only framebuffer output gets a render target; for screen output fboIds and
            // renderTextureIds stay 0.
            createRenderTarget(width, height);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Linear filtering without mipmaps and clamping at the edges; a min filter that needs no mip
     * levels keeps a texture with a single level complete and usable for sampling.
     */
    private void setTextureParameters() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private void createRenderTarget(int width, int height) {
        GLES20.glGenTextures(1, renderTextureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextureIds[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        setTextureParameters();
        GLES20.glGenFramebuffers(1, fboIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, renderTextureIds[0], 0);
        // Unbinds so later drawing does not go into this FBO; the recorded size is what onRender
        // checks before reallocating.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        outputBundle.width = width;
        outputBundle.height = height;
    }

    /**
     * 绘制一帧，输出尺寸为viewWidth x viewHeight；outBundle得到输出纹理。
     */
    public void onRender(TextureBundle outBundle, int viewWidth, int viewHeight) {
        if (outputToFbo) {
            // Storage is reallocated only when the view size changes; the same texture name stays
            // attached to the FBO.
            if (outputBundle.width != viewWidth || outputBundle.height != viewHeight) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTextureIds[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, viewWidth, viewHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                outputBundle.width = viewWidth;
                outputBundle.height = viewHeight;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[0]);
            outputBundle.textureId = renderTextureIds[0];
            // Reported as 0 because the rotation is already baked into the drawing.
            outputBundle.orientation = 0;
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        // Rebuilt every frame, so setter changes take effect on the next draw.
        updateMatrix(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        // Clearing to black first makes the bars left by fit mode black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // A positive id picks the external texture; otherwise the upload texture is bound first so
        // that glTexImage2D in uploadData writes into it.
        if (inputTextureId > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureIds[0]);
            uploadData();
        }
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (outputToFbo) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // outBundle only gets the texture id; size and orientation are kept in the bundle from
            // getTextureBundle.
            if (outBundle != null) {
                outBundle.textureId = renderTextureIds[0];
            }
        }
        // Data is used once; without a new setData, the next frame draws whatever the upload
        // texture last held.
        data = null;
    }

    private void uploadData() {
        if (data == null || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        // Expects tightly packed RGBA at 4 bytes per pixel, so 640x480 needs 1,228,800 bytes; a
        // shorter array is skipped and the texture keeps its old contents.
        int length = sourceWidth * sourceHeight * 4;
        if (data.length < length) {
            return;
        }
        // The direct buffer is reused from frame to frame and reallocated only when the frame size
        // changes.
        if (dataBuffer == null || dataBuffer.capacity() != length) {
            dataBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(length);
            dataBuffer.order(ByteOrder.nativeOrder());
        }
        dataBuffer.clear();
        // Copies exactly length bytes and ignores any extra at the end of the array, then rewinds
        // so GL reads from the start.
        dataBuffer.put(data, 0, length);
        dataBuffer.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, sourceWidth, sourceHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, dataBuffer);
    }

    /**
     * 旋转degree后按显示模式适配视口：0 拉伸，1 完整显示（留黑边），2 裁剪铺满。
     */
    private void updateMatrix(int viewWidth, int viewHeight) {
        Matrix.setIdentityM(rotationMatrix, 0);
        // rotateM with a positive angle turns counter-clockwise about z, so -degree turns the quad
        // clockwise by degree.
        Matrix.rotateM(rotationMatrix, 0, -degree, 0, 0, 1);
        Matrix.setIdentityM(projectionMatrix, 0);
        // A viewport size from setViewportWidthAndHeight takes priority as the content size;
        // otherwise the source size is used.
        int width = viewportWidth > 0 ? viewportWidth : sourceWidth;
        int height = viewportHeight > 0 ? viewportHeight : sourceHeight;
        // A quarter turn swaps the content's on-screen width and height: 1280x720 at 90 degrees is
        // compared as 720x1280.
        if (degree == 90 || degree == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        // Mode 0, or any missing size, keeps the identity projection, so the quad stretches over
        // the whole view.
        if (width > 0 && height > 0 && viewWidth > 0 && viewHeight > 0 && displayMode != 0) {
            float viewAspect = (float) viewWidth / viewHeight;
            float sourceAspect = (float) width / height;
            // Example: view 1080x1920 (0.5625) with content 1280x720 (1.778) gives scale ≈0.316.
            // Fit widens y to ±3.16 and shrinks the quad to about 607 pixels tall, leaving bars
            // above and below. Crop narrows x to ±0.316, which stretches the quad to about 3413
            // pixels wide and cuts off the sides. Both keep the 1.778 ratio, and equal aspects
            // give scale 1 and a full view.
            float scale = viewAspect / sourceAspect;
            boolean fit = displayMode == 1;
            if (scale >= 1.0F) {
                if (fit) {
                    Matrix.orthoM(projectionMatrix, 0, -scale, scale, -1, 1, -1, 1);
                } else {
                    Matrix.orthoM(projectionMatrix, 0, -1, 1, -1 / scale, 1 / scale, -1, 1);
                }
            } else {
                if (fit) {
                    Matrix.orthoM(projectionMatrix, 0, -1, 1, -1 / scale, 1 / scale, -1, 1);
                } else {
                    Matrix.orthoM(projectionMatrix, 0, -scale, scale, -1, 1, -1, 1);
                }
            }
        }
        // Projection times rotation, so each vertex is rotated first and then scaled.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, rotationMatrix, 0);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, fboIds, 0);
        GLES20.glDeleteTextures(1, renderTextureIds, 0);
        GLES20.glDeleteTextures(1, inputTextureIds, 0);
        // GL ignores deleting name 0, so release is harmless for the framebuffer objects never
        // created in screen mode; the program is deleted only if one was loaded.
        if (programId > 0) {
            GLES20.glDeleteProgram(programId);
        }
        // With names reset and programId at -1, onAdded must run again before the next onRender.
        fboIds[0] = 0;
        renderTextureIds[0] = 0;
        inputTextureIds[0] = 0;
        programId = -1;
        outputBundle.textureId = -1;
        data = null;
    }
}
