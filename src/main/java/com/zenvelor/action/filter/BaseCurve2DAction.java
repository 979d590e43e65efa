/*
 * Base for lookup-table filters: it samples the input on unit 0 and a subclass's lookup texture on
 * unit 1. It also uploads a 4×4 color matrix and a 3×3 texture-coordinate matrix before drawing
 * one full-screen quad. Unless a program already exists, it uses the shared vertex shader with the
 * curve_2d fragment shader. onAdded runs super, then the uniform lookups, then
 * onLoadFilterTexture, then onInitMatrix. Subclasses supply only the texture and the color matrix.
 */
package com.zenvelor.action.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

/**
 * 2D查找表的滤镜 公共部分
 */
public abstract class BaseCurve2DAction extends OpenGLAction {
    protected int glHFilterTexture;
    protected int glHColorMatrix;
    protected int glHGlobalTexCoMatrix;

    // 滤镜贴图资源
    protected int mFilterTexture;
    /**
     * Identity from the constructor until onInitMatrix replaces or resets it in onAdded; it is
     * uploaded every frame, so later changes apply on the next render.
     */
    protected float[] mColorMatrix = new float[16];
    /**
     * Overwritten with a 3×3 identity in the constructor; nothing in this class changes it
     * afterwards.
     */
    protected float[] mGlobalTexCoordMatrix = new float[9];

    protected abstract void onLoadFilterTexture();

    protected abstract void onInitMatrix();

    public BaseCurve2DAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        Matrix.setIdentityM(mColorMatrix, 0);
        mGlobalTexCoordMatrix = new float[]{
                1.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 1.0f
        };
    }

    @Override
    protected void initShaderProgram() {
        // Keeps a program that already exists (mProgram > 0) instead of compiling another;
        // subclasses may override this to pick a different fragment shader.
        if (mProgram <= 0) {
            mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(),
                    R.raw.zenvelor_vertex_shader, R.raw.filter_fragment_shader_curve_2d);
        }
    }

    /**
     * Requires a linked mProgram; a missing uniform name yields -1 and its uploads in onRender are
     * ignored.
     */
    protected void initAdditionHandler() {
        glHFilterTexture = GLES20.glGetUniformLocation(mProgram, "uTexture2");
        glHColorMatrix = GLES20.glGetUniformLocation(mProgram, "uColorMatrix");
        glHGlobalTexCoMatrix = GLES20.glGetUniformLocation(mProgram, "uGlobalTexCoordMatrix");
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);

        initAdditionHandler();
        onLoadFilterTexture();
        // Runs after the texture load, so a subclass can assume mFilterTexture is set when it
        // builds the matrix.
        onInitMatrix();
    }

    @Override
    public void onRender(RenderContext context) {
        if (mTextureBundle == null || mTextureBundle.width == 0 || mTextureBundle.height == 0) {
            return;
        }
        GLES20.glViewport(0, 0, mTextureBundle.width, mTextureBundle.height);

        GLES20.glClearColor(0, 0, 0, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(mProgram);

        // Uploaded after glUseProgram because glUniform* writes to the program currently in use.
        GLES20.glUniformMatrix4fv(glHColorMatrix, 1, false, mColorMatrix, 0);

        GLES20.glUniformMatrix3fv(glHGlobalTexCoMatrix, 1, false, mGlobalTexCoordMatrix, 0);

        updateMatrix();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBundle.textureId);
        GLES20.glUniform1i(glHTexture, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterTexture);
        GLES20.glUniform1i(glHFilterTexture, 1);

        GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);

        GLES20.glEnableVertexAttribArray(glHPosition);
        GLES20.glEnableVertexAttribArray(glHTexCoord);

        GLES20.glVertexAttribPointer(glHPosition, 2, GLES20.GL_FLOAT, false,
                0, bPos);

        GLES20.glVertexAttribPointer(glHTexCoord, 2, GLES20.GL_FLOAT, false,
                0, bCoord);

        beforeDrawArrays(context);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        afterDrawArrays(context);

        GLES20.glDisableVertexAttribArray(glHPosition);
        GLES20.glDisableVertexAttribArray(glHTexCoord);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onRemoved(RenderContext context) {
        super.onRemoved(context);

        // Same guard as the blend base: -1 prevents a double delete, and name 0 is ignored by GL.
        if (mFilterTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{mFilterTexture}, 0);
            mFilterTexture = -1;
        }
    }
}
