/*
 * Composites an animated GIF sprite over the action's input texture into the current target.
 * onRender clears to transparent black and enables blending. collectActiveInputs then draws the
 * input texture as one quad, and renderActiveInputs has the GIF sprite draw with a vertex buffer
 * whose texture coordinates come from the inherited bCoord. The sprite is reset in onAdded;
 * onRemoved releases it, deletes its GL buffers and installs a fresh VertexBuffers so the next
 * render rebuilds them.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.sprite.GifSprite;
import com.zenvelor.action.sprite.VertexBuffers;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;

import org.json.JSONObject;

public class GifMaskAction extends LayoutAction {

    public static final String NAME = "GifMaskAction";

    protected VertexBuffers mShaderProgram;

    private GifSprite gifRenderer = new GifSprite(AndroidGlobalResource.getApplication());

    public static class GifMaskActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] input) throws Exception {
            return (ENTITY) new GifMaskAction((JSONObject) input[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] inputs) throws Exception {
            return null;
        }
    }

    protected GifMaskAction(JSONObject config) throws Exception {
        super(config, true);
        gifRenderer.parseInput(config);
        mShaderProgram = new VertexBuffers();
    }

    @Override
    public void onRender(RenderContext context) {
        // Clearing to zero alpha leaves any area that neither draw covers fully transparent.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        TextureBundle mTextureBundle = this.mTextureBundle;
        GLES20.glViewport(0, 0, mTextureBundle.width, mTextureBundle.height);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Adds the source unscaled and keeps the destination by the source's remaining alpha, the
        // usual setting for premultiplied-alpha colors.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        collectActiveInputs(context);
        renderActiveInputs(context);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void collectActiveInputs(RenderContext context) {
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBundle.textureId);
        GLES20.glUniform1i(glHTexture, 0);
        GLES20.glUniform1f(glHTexAlpha, 1.0F);

        updateMatrix();

        GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);

        GLES20.glEnableVertexAttribArray(glHPosition);
        GLES20.glEnableVertexAttribArray(glHTexCoord);
        GLES20.glVertexAttribPointer(glHPosition, 2, GLES20.GL_FLOAT, false, 0, bPos);
        GLES20.glVertexAttribPointer(glHTexCoord, 2, GLES20.GL_FLOAT, false, 0, bCoord);
        // Four vertices as a triangle strip form the two triangles of one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glHPosition);
        GLES20.glDisableVertexAttribArray(glHTexCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void renderActiveInputs(RenderContext context) {
        // Buffers are created lazily on the first render and again after onRemoved; only texture
        // coordinates are supplied, and positions are passed as null.
        if (mShaderProgram.getBufferIds() == null) mShaderProgram.createBuffers(null, bCoord);

        GLES20.glUseProgram(mProgram);
        updateMatrix();
        GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);

        GLES20.glEnableVertexAttribArray(glHPosition);
        GLES20.glEnableVertexAttribArray(glHTexCoord);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mShaderProgram.getBufferIds()[1]);
        // A stride of 8 bytes is two 4-byte floats per vertex; the pointer records the buffer
        // bound now, so unbinding it on the next line does not detach it.
        GLES20.glVertexAttribPointer(glHTexCoord, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Passes the output size and the frame timestamp from the context; both attribute arrays
        // stay enabled for this call and are disabled afterward.
        gifRenderer.draw(mShaderProgram, mTextureBundle.width, mTextureBundle.height, context.getTimestamp());
        GLES20.glDisableVertexAttribArray(glHPosition);
        GLES20.glDisableVertexAttribArray(glHTexCoord);

    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        gifRenderer.requestReset();
    }

    @Override
    public void onRemoved(RenderContext context) {
        super.onRemoved(context);
        gifRenderer.release();
        int[] bufferIds = mShaderProgram.getBufferIds();
        // Deletes only when buffers exist, so a removal before any render touches no GL buffers.
        if (bufferIds != null) GLES20.glDeleteBuffers(bufferIds.length, bufferIds, 0);
        mShaderProgram = new VertexBuffers();
    }
}
