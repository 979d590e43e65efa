/*
 * Base for two-texture filters: it draws the input texture on unit 0 and a subclass-supplied
 * filter texture on unit 1 (uTexture2) over a full-screen quad. The program, vertex buffers,
 * matrix and other handles come from OpenGLAction. onAdded runs super first, then looks up
 * uTexture2, then calls onLoadFilterTexture, so mProgram must be ready once super.onAdded returns.
 * onRemoved deletes the filter texture and marks it -1.
 */
package com.zenvelor.action.filter;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.struct.RenderContext;

import org.json.JSONObject;

public abstract class BaseBlendFilterAction extends OpenGLAction {
    private int filterHandle;

    protected abstract void onLoadFilterTexture();

    protected int mFilterTexture;

    public BaseBlendFilterAction(JSONObject json) throws Exception {
        super(json);
    }

    protected void onInitAdditionHandler() {
        filterHandle = GLES20.glGetUniformLocation(mProgram, "uTexture2");
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        onInitAdditionHandler();
        onLoadFilterTexture();
    }

    @Override
    public void onRender(RenderContext context) {
        // Skips the frame when there is no input texture or it has zero size, since a 0-sized
        // viewport or an unbound sampler has nothing to draw.
        if (mTextureBundle == null || mTextureBundle.width == 0 || mTextureBundle.height == 0) {
            return;
        }
        GLES20.glViewport(0, 0, mTextureBundle.width, mTextureBundle.height);

        GLES20.glClearColor(0, 0, 0, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(mProgram);

        updateMatrix();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBundle.textureId);
        GLES20.glUniform1i(glHTexture, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterTexture);
        GLES20.glUniform1i(filterHandle, 1);

        GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);

        GLES20.glEnableVertexAttribArray(glHPosition);
        GLES20.glEnableVertexAttribArray(glHTexCoord);

        GLES20.glVertexAttribPointer(glHPosition, 2, GLES20.GL_FLOAT, false,
                0, bPos);

        GLES20.glVertexAttribPointer(glHTexCoord, 2, GLES20.GL_FLOAT, false,
                0, bCoord);

        // Hooks for subclasses around the single draw, with the program, both textures and the
        // attributes already bound.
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

        // Resetting to -1 stops a second onRemoved from deleting the texture again; when no
        // texture was loaded the field is 0, and GL ignores deleting name 0.
        if (mFilterTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{mFilterTexture}, 0);
            mFilterTexture = -1;
        }
    }
}
