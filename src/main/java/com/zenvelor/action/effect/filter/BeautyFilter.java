/*
 * Smoothing filter whose shader reads three frames at once, the current one and the two before it,
 * each on its own texture unit with the same quad coordinates. onInit extends the base lookup with
 * three sampler uniforms, three coordinate attributes and uSmoothDegree. Callers must use
 * renderThreeTextures, because the single-texture render draws nothing. The smoothing strength
 * travels through the queued uniform setter of the base class.
 */
package com.zenvelor.action.effect.filter;

import android.opengl.GLES20;

import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.dortefen.action.R;

/**
 * 美颜滤镜
 *
 */

public class BeautyFilter extends BaseShaderFilter {

    private int texture1Uniform;
    private int texCoord1Attrib;
    private int texture2Uniform;
    private int texCoord2Attrib;
    private int texture3Uniform;
    private int texCoord3Attrib;

    private int smoothDegreeLocation;

    /**
     * Call only after onInit: the location is read when this runs, and the value is uploaded on
     * the next draw.
     */
    public void setSmoothDegree(final float smoothDegree) {
        setFloat(smoothDegreeLocation, smoothDegree);
    }

    public BeautyFilter() {
        super(R.raw.zenvelor_beauty_vertex_shader,R.raw.zenvelor_beauty_fragment_shader);
    }

    @Override
    public void onInit() {
        // The base lookup must run first because it creates or reuses program.
        super.onInit();
        texCoord1Attrib = GLES20.glGetAttribLocation(program, "aTextureCoord1");
        texCoord2Attrib = GLES20.glGetAttribLocation(program, "aTextureCoord2");
        texCoord3Attrib = GLES20.glGetAttribLocation(program, "aTextureCoord3");
        texture1Uniform = GLES20.glGetUniformLocation(program, "uTexture1");
        texture2Uniform = GLES20.glGetUniformLocation(program, "uTexture2");
        texture3Uniform = GLES20.glGetUniformLocation(program, "uTexture3");

        smoothDegreeLocation = GLES20.glGetUniformLocation(program, "uSmoothDegree");
    }

    /**
     * Left empty so single-frame callers draw nothing; all drawing goes through
     * renderThreeTextures.
     */
    @Override
    @Deprecated
    public void render(RenderContext context, TextureBundle bundle) {

    }

    public void renderThreeTextures(RenderContext context, TextureBundle currentFrame, TextureBundle previousFrame1, TextureBundle previousFrame2) {

        // If any of the three frames is missing nothing is drawn and the target keeps its
        // contents.
        if (null == currentFrame || null == previousFrame1 || null == previousFrame2) { // ignore absent resource
            return;
        }

        int currentTextureId = currentFrame.textureId;
        int previousTexture1Id = previousFrame1.textureId;
        int previousTexture2Id = previousFrame2.textureId;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        GLES20.glUseProgram(program);

        // The queued smoothing degree is applied here, after glUseProgram.
        runPendingTasks();

        // The output takes the current frame's size; the two previous frames are sampled over the
        // same quad whatever their size.
        GLES20.glViewport(0, 0, currentFrame.width, currentFrame.height);
        //纹理0绑定到当前帧
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Units 0, 1 and 2 map to uTexture1, uTexture2 and uTexture3 for the current frame, the
        // previous one and the one before that.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D ,currentTextureId);
        GLES20.glUniform1i(texture1Uniform, 0);
        //纹理1绑定到前一帧
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture1Id);
        GLES20.glUniform1i(texture2Uniform, 1);
        //纹理2绑定到前前一帧
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture2Id);
        GLES20.glUniform1i(texture3Uniform, 2);

        updateMatrix();
        // 矩阵
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        //纹理0坐标
        GLES20.glEnableVertexAttribArray(texCoord1Attrib);
        //纹理1坐标
        GLES20.glEnableVertexAttribArray(texCoord2Attrib);
        //纹理2坐标
        GLES20.glEnableVertexAttribArray(texCoord3Attrib);

        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, positionFloatBuffer);
        // All three coordinate attributes read the same buffer, so each frame is sampled at the
        // same point.
        GLES20.glVertexAttribPointer(texCoord1Attrib, 2, GLES20.GL_FLOAT, false, 0, texCoordFloatBuffer);
        GLES20.glVertexAttribPointer(texCoord2Attrib, 2, GLES20.GL_FLOAT, false, 0, texCoordFloatBuffer);
        GLES20.glVertexAttribPointer(texCoord3Attrib, 2, GLES20.GL_FLOAT, false, 0, texCoordFloatBuffer);
        // The callback sees all three textures bound, letting it add uniforms before the draw.
        if (drawCallback != null) {
            drawCallback.onDraw(context);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoord1Attrib);
        GLES20.glDisableVertexAttribArray(texCoord2Attrib);
        GLES20.glDisableVertexAttribArray(texCoord3Attrib);
        // 使用完成后解除texture绑定
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
