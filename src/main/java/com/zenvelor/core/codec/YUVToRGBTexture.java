/*
 * Converts planar YUV frames into RGB with OpenGL ES 2.0 by drawing one textured quad. The quad
 * goes either to the screen framebuffer or to an offscreen framebuffer, whose colour texture is
 * handed out through a TextureBundle. The caller sets the source size, the viewport size, the
 * display mode and the rotation, then calls onAdded once on the GL thread to build the shader
 * program, the three plane textures and the render target. Each frame needs setData followed by
 * onRender, which rebuilds the rotation and projection matrices when dirty flags say so, uploads
 * the Y, U and V planes as luminance textures on units 1 to 3, and draws. release frees the GL
 * objects and the native buffers.
 */
package com.zenvelor.core.codec;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zenvelor.core.NativeBuffer;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.LogUtils;
import com.zenvelor.core.util.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class YUVToRGBTexture {
    private static final String TAG = "YUVToRGBTexture";
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Single-element arrays so glGenFramebuffers and glGenTextures can write the ids; they hold 0
     * until createRenderTarget runs and become null after freeResources.
     */
    private int[] fboIds = new int[]{0};
    private int[] renderTextureIds = new int[]{0};
    /**
     * Returned by getTextureBundle; bindRenderTarget fills in its size and texture id on each
     * offscreen frame.
     */
    private final TextureBundle outputBundle = new TextureBundle(-1, 0, 0, 0);
    private boolean outputToFbo = false;
    /**
     * The matrix chain is combined in updateMvpMatrix as projection × rotation × modelView;
     * modelViewMatrix and baseMatrix stay identity in this class.
     */
    private float[] modelViewMatrix = new float[16];
    private float[] baseMatrix = new float[16];
    private float[] rotationMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] projectionRotationMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    /**
     * View aspect divided by the source aspect, with the source rotated; a value above 1 means the
     * view is relatively wider than the image.
     */
    private float aspectScale;
    private int programId = -1;
    private int positionLocation;
    private int texCoordLocation;
    private int samplerYLocation;
    private int samplerULocation;
    private int samplerVLocation;
    private int mvpLocation;
    private FloatBuffer vertexFloatBuffer;
    private FloatBuffer texCoordFloatBuffer;
    /**
     * Two floats per vertex for a four-vertex triangle strip; the constructor replaces this array.
     */
    private float[] vertexCoords = new float[]{-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F};
    /**
     * Each entry pairs with the vertex at the same index in vertexCoords; (0,0) is the first row
     * and column of an uploaded plane.
     */
    private final float[] texCoords = new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
    private int[] planeTextureIds;
    private int displayMode;
    private ByteBuffer vertexByteBuffer;
    private ByteBuffer texCoordByteBuffer;
    /**
     * Byte length last allocated for each plane buffer; a mismatch in uploadPlane forces
     * reallocation.
     */
    private int[] planeSizes;
    private ByteBuffer[] planeBuffers;
    private int sourceWidth;
    private int sourceHeight;
    /**
     * Luma sample count; chromaArea is a quarter of it because U and V are each half width and
     * half height.
     */
    private int sourceArea;
    private int chromaArea;
    private byte[] yuvData;
    /**
     * Both flags start true, so the first onRender computes the rotation and the projection.
     */
    private boolean degreeDirty;
    private boolean displayModeDirty;
    private int degree;
    /**
     * These start at 0, so the first onRender with a positive size also triggers the aspect
     * update.
     */
    private int lastViewWidth;
    private int lastViewHeight;

    public YUVToRGBTexture() {
        // On screen, no rotation: the same set-up, matrices included, as the other constructor.
        this(false, 0);
    }

    /**
     * The FBO vertex order lists the bottom-left corner first where the on-screen order lists the
     * top-left, so with the same texture coordinates the offscreen image is flipped vertically
     * relative to the screen. The display mode starts at 1. Only CPU-side matrices and buffers are
     * prepared here; no GLES20 call is made.
     */
    public YUVToRGBTexture(boolean outputToFbo, int rotationDegrees) {
        this.displayMode = 1;
        this.planeSizes = new int[3];
        this.planeBuffers = new ByteBuffer[3];
        this.degreeDirty = true;
        this.displayModeDirty = true;
        this.degree = rotationDegrees;
        Matrix.setIdentityM(this.modelViewMatrix, 0);
        Matrix.setIdentityM(this.rotationMatrix, 0);
        Matrix.setIdentityM(this.baseMatrix, 0);
        Matrix.setIdentityM(this.projectionMatrix, 0);
        Matrix.setIdentityM(this.projectionRotationMatrix, 0);
        Matrix.setIdentityM(this.mvpMatrix, 0);
        this.outputToFbo = outputToFbo;
        if (outputToFbo) {
            this.vertexCoords = new float[]{-1.0F, -1.0F, -1.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F};
        } else {
            this.vertexCoords = new float[]{-1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F};
        }

        this.initVertexBuffers();
    }

    /**
     * Example: 640×480 gives sourceArea 307200 and chromaArea 76800; integer division drops
     * remainders for odd sizes. Setting degreeDirty makes the next onRender recompute the aspect.
     */
    public void setSourceWidthAndHeight(int width, int height) {
        this.sourceWidth = width;
        this.sourceHeight = height;
        this.sourceArea = width * height;
        this.chromaArea = this.sourceArea / 4;
        this.degreeDirty = true;
    }

    /**
     * onRender passes these to glViewport instead of the view size it receives, so they must be
     * set before the first frame.
     */
    public void setViewportWidthAndHeight(int width, int height) {
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    /**
     * Only a real change marks the projection dirty; values other than 0 to 3 leave the projection
     * as it is in updateProjection.
     */
    public void setDisplayMode(int mode) {
        if (this.displayMode == mode) {
            return;
        }
        this.displayMode = mode;
        this.displayModeDirty = true;
    }

    /**
     * Normalises into 0 to 359 for inputs from -360 upward; for example, -90 becomes 270.
     */
    public void setPreviewDegree(int degrees) {
        if (this.degree == degrees) {
            return;
        }
        this.degree = (degrees + 360) % 360;
        this.degreeDirty = true;
    }

    /**
     * The array is held, not copied, and onRender drops the reference after drawing, so a frame
     * must be supplied before every onRender.
     */
    public void setData(byte[] data) {
        this.yuvData = data;
    }

    public int getFboId() {
        return this.fboIds[0];
    }

    public TextureBundle getTextureBundle() {
        return this.outputBundle;
    }

    /**
     * The float data is copied into native-order buffers for glVertexAttribPointer; position is
     * reset to 0 so GL reads from the first vertex.
     */
    private void initVertexBuffers() {
        this.vertexByteBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(this.vertexCoords.length * 4);
        this.vertexByteBuffer.order(ByteOrder.nativeOrder());
        this.vertexFloatBuffer = this.vertexByteBuffer.asFloatBuffer();
        this.vertexFloatBuffer.put(this.vertexCoords);
        this.vertexFloatBuffer.position(0);
        this.texCoordByteBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(this.texCoords.length * 4);
        this.texCoordByteBuffer.order(ByteOrder.nativeOrder());
        this.texCoordFloatBuffer = this.texCoordByteBuffer.asFloatBuffer();
        this.texCoordFloatBuffer.put(this.texCoords);
        this.texCoordFloatBuffer.position(0);
    }

    /**
     * Must run on the thread that owns the GL context. The program is made current before
     * setupPlaneTexture sets the sampler uniforms, because glUniform1i acts only on the current
     * program. The render target is created whether or not output goes to an FBO, and its storage
     * is fixed at this view size.
     */
    public void onAdded(int viewWidth, int viewHeight) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        // The fragment shader subtracts 16/255 from Y and 0.5 from U and V, then multiplies by a
        // fixed 3×3 matrix to get RGB. All three planes are sampled at the same coordinate, so the
        // half-size chroma textures stretch over the full quad.
        this.programId = OpenGlUtils.loadProgram("attribute vec4 aPosition;\nattribute vec2 aTextureCoord;\nuniform mat4 uPositionMatrix;\nvarying vec2 vTextureCoord;\nvoid main(){\n    gl_Position=uPositionMatrix*aPosition;\n    vTextureCoord=aTextureCoord;\n}", "precision highp float;\nuniform sampler2D SamplerV;\nuniform sampler2D SamplerY;\nuniform sampler2D SamplerU;\nvarying highp vec2 vTextureCoord;\nvoid main()\n{\n    highp vec3 yuv;\n    highp vec3 rgb;    \n    yuv.x = texture2D(SamplerY, vTextureCoord).r - (16.0 / 255.0);    \n    yuv.y = texture2D(SamplerU, vTextureCoord).r - 0.5;    \n    yuv.z = texture2D(SamplerV, vTextureCoord).r - 0.5 ;    \n    rgb = mat3(      1.164,  1.164,  1.164,\n                     0.0,   -0.213,  2.112,\n                     1.793, -0.533,  0.0)*yuv;    \n    gl_FragColor = vec4(rgb, 1.0);\n}\n");
        GLES20.glUseProgram(this.programId);
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "aPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "aTextureCoord");
        this.samplerYLocation = GLES20.glGetUniformLocation(this.programId, "SamplerY");
        this.samplerULocation = GLES20.glGetUniformLocation(this.programId, "SamplerU");
        this.samplerVLocation = GLES20.glGetUniformLocation(this.programId, "SamplerV");
        this.mvpLocation = GLES20.glGetUniformLocation(this.programId, "uPositionMatrix");
        this.genPlaneTextures();
        // Arguments are 1-based plane numbers: 1 is Y, 2 is U and 3 is V.
        this.setupPlaneTexture(1);
        this.setupPlaneTexture(2);
        this.setupPlaneTexture(3);
        this.createRenderTarget(viewWidth, viewHeight);
    }

    /**
     * outBundle receives the render texture id only in FBO mode; in screen mode drawing goes to
     * framebuffer 0.
     */
    public void onRender(TextureBundle outBundle, int viewWidth, int viewHeight) {
        if (this.outputToFbo) {
            this.bindRenderTarget(viewWidth, viewHeight);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        // The aspect and rotation are recomputed when the degree, the source size or the view size
        // has changed. The projection is rebuilt here too because it
        // depends on aspectScale.
        if (this.degreeDirty || viewWidth != this.lastViewWidth || viewHeight != this.lastViewHeight) {
            this.degreeDirty = false;
            this.lastViewWidth = viewWidth;
            this.lastViewHeight = viewHeight;
            this.updateAspectRotation(viewWidth, viewHeight, this.sourceWidth, this.sourceHeight, this.degree);
            this.updateProjection(this.displayMode);
        }

        if (this.displayModeDirty) {
            this.displayModeDirty = false;
            this.updateProjection(this.displayMode);
        }

        this.updateMvpMatrix();
        // Clearing comes after the target is bound, so it clears whichever framebuffer this frame
        // draws into.
        GLES20.glViewport(0, 0, this.viewportWidth, this.viewportHeight);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        // Each plane uses its own texture unit, 1, 2 or 3, matching the sampler values set in
        // setupPlaneTexture; unit 0 is the one createRenderTarget used.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.planeTextureIds[0]);
        GLES20.glUniform1i(this.samplerYLocation, 1);
        this.uploadPlane(1, this.sourceWidth, this.sourceHeight, 0, this.sourceArea);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.planeTextureIds[1]);
        GLES20.glUniform1i(this.samplerULocation, 2);
        // Example for 640×480: U reads 76800 bytes from offset 307200 into a 320×240 texture, and
        // V reads from offset 384000, which is a planar Y, then U, then V layout.
        this.uploadPlane(2, this.sourceWidth / 2, this.sourceHeight / 2, this.sourceArea, this.chromaArea);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.planeTextureIds[2]);
        GLES20.glUniform1i(this.samplerVLocation, 3);
        this.uploadPlane(3, this.sourceWidth / 2, this.sourceHeight / 2, this.sourceArea + this.chromaArea, this.chromaArea);
        GLES20.glUniformMatrix4fv(this.mvpLocation, 1, false, this.mvpMatrix, 0);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, this.vertexFloatBuffer);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.texCoordFloatBuffer);
        // Four vertices in strip order form two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unbinding restores the default framebuffer for whatever draws next.
        if (this.outputToFbo) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (this.renderTextureIds != null) {
                outBundle.textureId = this.renderTextureIds[0];
            }
        }
        this.yuvData = null;
    }

    public void release() {
        this.freeResources();
    }

    /**
     * Rotating by 90 or 270 degrees swaps the source's width and height for the aspect. Example: a
     * 1080×1920 view, a 640×480 source and 90 degrees give viewAspect 0.5625, sourceAspect 0.75
     * and aspectScale 0.75. The z rotation is written column-major, as android.opengl.Matrix
     * expects, and turns counter-clockwise for positive angles. With a zero view size, nothing
     * changes.
     */
    private void updateAspectRotation(int viewWidth, int viewHeight, int sourceWidth, int sourceHeight, int degrees) {
        degrees = (degrees + 360) % 360;
        if (viewWidth > 0 && viewHeight > 0) {
            float viewAspect = (float) viewWidth / (float) viewHeight;
            float sourceAspect;
            if (degrees != 90 && degrees != 270) {
                sourceAspect = (float) sourceWidth / (float) sourceHeight;
            } else {
                sourceAspect = (float) sourceHeight / (float) sourceWidth;
            }

            this.aspectScale = viewAspect / sourceAspect;
            float radians = (float) ((double) degrees * Math.PI / 180.0);
            float sinValue = (float) Math.sin(radians);
            float cosValue = (float) Math.cos(radians);
            float[] rotateMatrix = new float[]{cosValue, sinValue, 0.0F, 0.0F, -sinValue, cosValue, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
            Matrix.multiplyMM(this.rotationMatrix, 0, this.baseMatrix, 0, rotateMatrix, 0);
        }
    }

    /**
     * Orthographic bounds are measured against the quad's -1 to 1 extent. Mode 0 maps the quad to
     * the whole view. Mode 1 widens one axis so the whole image fits: with aspectScale 0.75, y
     * spans about -1.333 to 1.333 and the image fills the width. Mode 2 narrows an axis so the
     * image covers the view and is cropped: with 0.75, x spans -0.75 to 0.75.
     */
    private void updateProjection(int displayMode) {
        switch (displayMode) {
            case 0:
                Matrix.orthoM(this.projectionMatrix, 0, -1.0F, 1.0F, -1.0F, 1.0F, -1.0F, 1.0F);
                break;
            case 1:
                if (this.aspectScale >= 1.0F) {
                    Matrix.orthoM(this.projectionMatrix, 0, -this.aspectScale, this.aspectScale, -1.0F, 1.0F, -1.0F, 1.0F);
                } else {
                    Matrix.orthoM(this.projectionMatrix, 0, -1.0F, 1.0F, -1.0F / this.aspectScale, 1.0F / this.aspectScale, -1.0F, 1.0F);
                }
                break;
            case 2:
                if (this.aspectScale >= 1.0F) {
                    Matrix.orthoM(this.projectionMatrix, 0, -1.0F, 1.0F, -1.0F / this.aspectScale, 1.0F / this.aspectScale, -1.0F, 1.0F);
                } else {
                    Matrix.orthoM(this.projectionMatrix, 0, -this.aspectScale, this.aspectScale, -1.0F, 1.0F, -1.0F, 1.0F);
                }
                break;
            // Mode 3 matches mode 2 when aspectScale is below 1. Otherwise it shows only a band at
            // the high-y edge of the quad; for example, aspectScale 2 gives y from 0.75 to 1.
            case 3:
                if (this.aspectScale >= 1.0F) {
                    Matrix.orthoM(this.projectionMatrix, 0, -1.0F, 1.0F, 1.0F - 1.0F / (2.0F * this.aspectScale), 1.0F, -1.0F, 1.0F);
                } else {
                    Matrix.orthoM(this.projectionMatrix, 0, -this.aspectScale, this.aspectScale, -1.0F, 1.0F, -1.0F, 1.0F);
                }
        }
    }

    /**
     * A vertex gets modelViewMatrix first, then the rotation, then the projection.
     */
    protected void updateMvpMatrix() {
        Matrix.multiplyMM(this.projectionRotationMatrix, 0, this.projectionMatrix, 0, this.rotationMatrix, 0);
        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionRotationMatrix, 0, this.modelViewMatrix, 0);
    }

    /**
     * An existing id array is reused, and each slot receives its own generated id.
     */
    private void genPlaneTextures() {
        if (this.planeTextureIds == null) {
            this.planeTextureIds = new int[3];
        }

        for (int i = 0; i < this.planeTextureIds.length; ++i) {
            GLES20.glGenTextures(1, this.planeTextureIds, i);
        }

    }

    /**
     * Takes a 1-based plane number. Linear filtering and edge clamping are set once here, and
     * sampler i is tied to texture unit i+1, the same units onRender binds.
     */
    private void setupPlaneTexture(int index) {
        --index;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.planeTextureIds[index]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (index == 0) {
            GLES20.glUniform1i(this.samplerYLocation, index + 1);
        } else if (index == 1) {
            GLES20.glUniform1i(this.samplerULocation, index + 1);
        } else if (index == 2) {
            GLES20.glUniform1i(this.samplerVLocation, index + 1);
        }

    }

    /**
     * Takes a 1-based plane number, and the texture is re-specified with glTexImage2D on every
     * frame. yuvData must hold at least offset+length bytes, or ByteBuffer.put throws
     * IndexOutOfBoundsException.
     */
    private void uploadPlane(int index, int width, int height, int offset, int length) {
        --index;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.planeTextureIds[index]);
        if (this.planeBuffers == null) {
            this.planeBuffers = new ByteBuffer[3];
        }

        // Reallocate the plane buffer when it is missing or its size changed
        if (this.planeBuffers[index] == null || (this.planeSizes != null && this.planeSizes[index] != length)) {
            this.planeSizes[index] = length;

            try {
                if (this.planeBuffers[index] != null) {
                    NativeBuffer.freeNativeBuffer(this.planeBuffers[index]);
                }

                this.planeBuffers[index] = (ByteBuffer) NativeBuffer.allocateNativeBuffer(length);
                this.planeBuffers[index].order(ByteOrder.nativeOrder());
            } catch (Exception e) {
                LogUtils.d(TAG, "allocate error: " + e.toString());
            }
        }

        // clear resets position and limit so the plane is written from the start; position(0)
        // afterwards lets GL read the whole plane.
        this.planeBuffers[index].clear();
        this.planeBuffers[index].put(this.yuvData, offset, length);
        this.planeBuffers[index].position(0);
        // GL_LUMINANCE copies each byte into the r, g and b channels, which is why the shader
        // reads only .r.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.planeBuffers[index]);
    }

    /**
     * The texture storage is allocated empty at the given size and attached as colour attachment
     * 0. The framebuffer is unbound at the end so later drawing goes to the default target.
     */
    private void createRenderTarget(int width, int height) {
        GLES20.glGenTextures(1, this.renderTextureIds, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.renderTextureIds[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, this.fboIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.fboIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.renderTextureIds[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Records the current view size in outputBundle, while the attached texture keeps the size
     * given to createRenderTarget.
     */
    private void bindRenderTarget(int width, int height) {
        this.outputBundle.width = width;
        this.outputBundle.height = height;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.fboIds[0]);
        this.outputBundle.textureId = this.renderTextureIds[0];
    }

    /**
     * Needs the GL context to be current. The framebuffer and render-texture id arrays are set to
     * null once deleted, which the null checks here and in onRender test for.
     */
    private void freeResources() {
        if (this.fboIds != null) {
            GLES20.glDeleteFramebuffers(1, this.fboIds, 0);
            this.fboIds = null;
        }

        if (this.renderTextureIds != null) {
            GLES20.glDeleteTextures(1, this.renderTextureIds, 0);
            this.renderTextureIds = null;
        }

        GLES20.glDeleteProgram(this.programId);
        if (this.planeTextureIds != null) {
            GLES20.glDeleteTextures(this.planeTextureIds.length, this.planeTextureIds, 0);
        }

        for (ByteBuffer planeBuffer : planeBuffers) {
            if (planeBuffer != null) {
                NativeBuffer.freeNativeBuffer(planeBuffer);
            }
        }

        if (this.vertexByteBuffer != null) {
            NativeBuffer.freeNativeBuffer(this.vertexByteBuffer);
            this.vertexByteBuffer = null;
        }

        if (this.texCoordByteBuffer != null) {
            NativeBuffer.freeNativeBuffer(this.texCoordByteBuffer);
            this.texCoordByteBuffer = null;
        }

        // clear only resets the position and limit of the float views; the byte buffers they view
        // were passed to freeNativeBuffer above.
        this.texCoordFloatBuffer.clear();
        this.vertexFloatBuffer.clear();
        this.yuvData = null;
        this.planeSizes = null;
    }
}
