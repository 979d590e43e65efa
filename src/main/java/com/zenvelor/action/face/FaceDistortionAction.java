/*
 * Renders the input texture as a full-screen quad through a face-warp shader, then warps it using
 * face landmarks. The constructor reads the eye and face-slimming strengths from JSON and fills
 * the vertex buffers. onAdded compiles the program and caches its handles, and beforeRender picks
 * the input texture. onRender first draws a plain copy with need_operate 0. It then optionally
 * reads those pixels back for the landmark engine and redraws with need_operate 1 for each face
 * result the engine reports. updateFeature changes the strengths at runtime, clamped to [0,1], and
 * saveUpdateToConfig writes them back into the construction JSON.
 */
package com.zenvelor.action.face;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.zenvelor.action.BaseAction;
import com.zenvelor.action.Configurable;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.IFaceLandmarkEngine;
import com.zenvelor.core.NativeBuffer;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceDistortionAction extends BaseAction implements Configurable {

    public static final String NAME = "FaceDistortionAction";

    private JSONObject config;


    /**
     * Clip-space corners ordered bottom-left, top-left, bottom-right, top-right, so a 4-vertex
     * GL_TRIANGLE_STRIP makes two triangles that cover the whole viewport.
     */
    private static final float VERTEX_COORDINATE[] = {
            -1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, -1.0f,
            1.0f, 1.0f,
    };

    /**
     * Paired vertex by vertex with VERTEX_COORDINATE, so corner (-1,-1) samples texel (0,0) and
     * the image is mapped without a flip.
     */
    private static final float TEXTURE_COORDINATE[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    };

    private float[] vertexCoords;
    private final float[] textureCoords;

    private ByteBuffer vertexBuffer;
    private FloatBuffer vertexFloatBuffer;

    private ByteBuffer texCoordBuffer;
    private FloatBuffer texCoordFloatBuffer;

    private final TextureBundle emptyTexture;
    private TextureBundle inputTexture;

    /**
     * All three are set to identity by applyDefaultTimeline and never changed afterwards, so
     * updateMatrix's projection×view product keeps mvpMatrix at identity and the quad passes
     * through untouched.
     */
    private float projectionMatrix[] = new float[16];
    private float viewMatrix[] = new float[16];
    private float mvpMatrix[] = new float[16];

    private int program;

    private int positionHandle;
    private int texCoordHandle;
    private int positionMatrixHandle;
    private int textureHandle;

    /**
     * Filled in onAdded; a name the shader does not declare yields -1, and GL ignores uniform
     * writes to location -1.
     */
    private int eyesHandle;
    private int faceLiteHandle;
    private int eyesShapeHandle;
    private int faceLiteShapeHandle;
    private int leftEyesRatioHandle;
    private int rightEyesRatioHandle;
    private int needOperateHandle;

    //大眼程度的参数
    private float eyes = 0f;

    //瘦脸程度
    private float faceLite = 0f;

    private ByteBuffer readBuffer;

    private IFaceLandmarkEngine landmarkEngine;

    /**
     * Only reachable through FaceDistortionGenerator. If the landmark engine cannot be created as
     * a non-null object, onRender still draws the plain first pass.
     */
    private FaceDistortionAction(JSONObject json) throws Exception {
        super(json);
        config = json;

        emptyTexture = new TextureBundle(-1, 0, 0, 0);

        vertexCoords = VERTEX_COORDINATE;
        textureCoords = TEXTURE_COORDINATE;

        landmarkEngine = (IFaceLandmarkEngine) EntityGeneratorProtocol.generateEntity("LandmarkEngine",
                new Object[]{AndroidGlobalResource.getApplication()});

        // A missing key keeps 0, which sends 0 to eyes_shape and facelite_shape. Values here are
        // not clamped the way updateFeature clamps them.
        eyes = JsonUtil.getParameterFromJson(json, "eyes", 0f);
        faceLite = JsonUtil.getParameterFromJson(json, "facelite", 0f);

        applyDefaultTimeline();
        initBuffers();
    }

    private void applyDefaultTimeline() {
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Each float takes 4 bytes, so each 8-float array needs 32 bytes. Native byte order is set
     * because GL reads the raw bytes.
     */
    private void initBuffers() {
        // 顶点属性buffer
        vertexBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(vertexCoords.length * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());
        vertexFloatBuffer = vertexBuffer.asFloatBuffer();
        vertexFloatBuffer.put(vertexCoords);
        // Rewinds after put(), which leaves the position at the end; glVertexAttribPointer reads
        // from the current position.
        vertexFloatBuffer.position(0);

        texCoordBuffer = (ByteBuffer) NativeBuffer.allocateNativeBuffer(textureCoords.length * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());
        texCoordFloatBuffer = texCoordBuffer.asFloatBuffer();
        texCoordFloatBuffer.put(textureCoords);
        texCoordFloatBuffer.position(0);
    }

    @Override
    public void onInitialized() {

    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);

        // Runs before the program is fetched; the handles below depend on program being valid, so
        // onAdded must precede any onRender.
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);

        // 顶点、纹理坐标attribute
        program = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(),
                R.raw.zenvelor_vertex_shader, R.raw.face_change_fra_shader);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");

        // uniform
        positionMatrixHandle = GLES20.glGetUniformLocation(program, "uPositionMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        eyesHandle = GLES20.glGetUniformLocation(program, "eyes");
        leftEyesRatioHandle = GLES20.glGetUniformLocation(program, "left_eyes_ratio");
        rightEyesRatioHandle = GLES20.glGetUniformLocation(program, "right_eyes_ratio");
        faceLiteHandle = GLES20.glGetUniformLocation(program, "face_lite");
        eyesShapeHandle = GLES20.glGetUniformLocation(program, "eyes_shape");
        faceLiteShapeHandle = GLES20.glGetUniformLocation(program, "facelite_shape");
        needOperateHandle = GLES20.glGetUniformLocation(program, "need_operate");
    }

    @Override
    public void beforeRender(RenderContext context) {
        // May be null when the context has no texture for inputType/inputId; onRender then binds
        // texture 0.
        inputTexture = context.getTexture(inputType, inputId);
    }

    @Override
    public void onRender(RenderContext context) {
        final int frameWidth = context.getOutputWidth();
        final int frameHeight = context.getOutputHeight();
        final int textureId = inputTexture != null ? inputTexture.textureId
                : 0;

        // Recomputed each frame so that any change to the view or projection matrices takes effect
        // without re-adding the action.
        updateMatrix();

        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        GLES20.glClearColor(0, 0, 0, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);


        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        //设置matrix
        GLES20.glUniformMatrix4fv(positionMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform1i(textureHandle, 0);

        // First pass with need_operate 0 draws the unwarped input; the face callbacks below set it
        // to 1 only for their own redraws.
        GLES20.glUniform1i(needOperateHandle, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);

        GLES20.glEnableVertexAttribArray(texCoordHandle);

        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false,
                0, vertexFloatBuffer);

        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                0, texCoordFloatBuffer);

        // This plain draw is what glReadPixels captures below, so detection sees the frame before
        // any warp.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (landmarkEngine != null) {
            byte[] imageData = null;
            ByteBuffer pixelBuffer = null;
            // Readback happens only on the engine's request. It allocates width×height×4 RGBA
            // bytes on the heap each time so array() is available; for example, 720×1280 gives
            // 3,686,400 bytes. When no readback happens, detectData receives null.
            if (landmarkEngine.shouldReadInputGraphic()) {
                pixelBuffer = ByteBuffer.allocate(frameWidth * frameHeight * 4);
                pixelBuffer.rewind();
                GLES20.glReadPixels(0, 0, frameWidth, frameHeight,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                imageData = pixelBuffer.array();
            }
            //拿到原始数据，进行人脸识别
            landmarkEngine.detectData(imageData, frameWidth, frameHeight, context.getTimestamp());
            // The callback issues GL calls and relies on the program, texture unit 0 and both
            // vertex attributes bound above still being current.
            landmarkEngine.iterateFaceResult(new IFaceLandmarkEngine.FaceResultCallback() {
                @Override
                public void requestFaceInfo(float[] eyesPoints, float[] faceLitePoints, float[] leftEyesRatio, float[] rightEyesRatio) {
                    // If any array is null that result is skipped, leaving the first-pass image
                    // for it.
                    if (eyesPoints == null || faceLitePoints == null || leftEyesRatio == null || rightEyesRatio == null) {
                        return;
                    }
                    GLES20.glUniform1i(needOperateHandle, 1);
                    // Counts are vec2 counts: 4 eye points consume 8 floats and 15 contour points
                    // consume 30, so the arrays must hold at least that many.
                    GLES20.glUniform2fv(eyesHandle, 4, FloatBuffer.wrap(eyesPoints));
                    GLES20.glUniform2fv(faceLiteHandle, 15, FloatBuffer.wrap(faceLitePoints));
                    GLES20.glUniform1f(leftEyesRatioHandle, 3f);
                    GLES20.glUniform1f(rightEyesRatioHandle, 3f);
                    // Maps the 0..1 strengths to shader ranges: for example, eyes 0.5 gives
                    // eyes_shape 0.15, and faceLite 0.5 gives facelite_shape 0.03.
                    GLES20.glUniform1f(eyesShapeHandle, 0.3f * eyes);
                    GLES20.glUniform1f(faceLiteShapeHandle, 0.06f * faceLite);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }
            });
            // 清空读取的buffer
            if (pixelBuffer != null) {
                // clear() only resets position and limit; the pixel bytes stay until the buffer is
                // garbage-collected.
                pixelBuffer.clear();
            }
        }


        // Undoes the attribute enables and the texture binding so that later actions sharing the
        // GL context start without them.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onRemoved(RenderContext context) {
        super.onRemoved(context);

    }

    @Override
    public void onReleased() {
        releaseResources();
    }

    private void updateMatrix() {
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Frees the native buffers allocated in initBuffers and deletes the GL program, so it must run
     * on the GL thread after the last onRender.
     */
    private void releaseResources() {
        if (readBuffer != null) {
            NativeBuffer.freeNativeBuffer(readBuffer);
            readBuffer = null;
        }
        GLES20.glDeleteProgram(program);

        if (vertexBuffer != null) {
            NativeBuffer.freeNativeBuffer(vertexBuffer);
            vertexBuffer = null;
        }

        if (texCoordBuffer != null) {
            NativeBuffer.freeNativeBuffer(texCoordBuffer);
            texCoordBuffer = null;
        }

        texCoordFloatBuffer.clear();
        vertexFloatBuffer.clear();
    }

    @Override
    public void updateFeature(String key, String value) {
        if (null == key || null == value || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        float cValue = Float.parseFloat(value);
        if (cValue > 1) {
            cValue = 1;
        }
        if (cValue < 0) {
            cValue = 0;
        }
        switch (key) {
            case "eyes":
                eyes = cValue;
                break;
            case "facelite":
                faceLite = cValue;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean saveUpdateToConfig() throws JSONException {
        if (config != null) {
            config.put("eyes", eyes);
            config.put("facelite", faceLite);
            return true;
        }
        return false;
    }

    @Override
    public JSONObject getReportFieldsJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("eyes", eyes);
            object.put("facelite", faceLite);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * args[0] must be a JSONObject or the cast throws ClassCastException. invokeStaticMethod
     * returns null for every method name.
     */
    public static class FaceDistortionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new FaceDistortionAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
