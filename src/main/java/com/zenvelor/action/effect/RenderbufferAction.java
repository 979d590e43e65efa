/*
 * Copies the input into a framebuffer it owns, made of a color texture plus a 16-bit depth
 * renderbuffer, and exposes that texture through getFrameBufferTextureBundle. beforeRender
 * allocates the buffers on the first valid frame or when the input size changes, then binds the
 * framebuffer. The inherited onRender draws into it, and afterRender binds framebuffer 0 again.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;

import org.json.JSONObject;

/**
 * 把输入画面画进自带的帧缓冲（颜色纹理加深度渲染缓冲），保存这一刻的画面。之后的Action可以用
 * input_type "action"与本Action的id取到它，基准层及其他Action对默认纹理的修改不影响它。
 */
public class RenderbufferAction extends OpenGLAction {

    public static final String NAME = "RenderbufferAction";

    private int[] depthBuffer;
    private int bufferWidth;
    /**
     * Size of the current allocation, compared with the input size on each frame.
     */
    private int bufferHeight;

    public RenderbufferAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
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
        // Without a usable input nothing is allocated or bound, and the inherited onRender also
        // skips drawing.
        if (mTextureBundle == null || mTextureBundle.width == 0 || mTextureBundle.height == 0) {
            return;
        }
        // Rebuilds on the first frame or after a size change; e.g. an input going from 720 x 1280
        // to 1080 x 1920 recreates the texture, the framebuffer and the depth buffer.
        if (mFbo == null || bufferWidth != mTextureBundle.width || bufferHeight != mTextureBundle.height) {
            bufferWidth = mTextureBundle.width;
            bufferHeight = mTextureBundle.height;
            createSelfFBO(bufferWidth, bufferHeight);
            // createSelfFBO frees only the color texture and the framebuffer, so the old depth
            // buffer is deleted here.
            releaseDepthBuffer();
            depthBuffer = new int[1];
            GLES20.glGenRenderbuffers(1, depthBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
                    bufferWidth, bufferHeight);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            // The snapshot keeps the input's orientation.
            mFboTextureBundle = new TextureBundle(mFboTexture[0], bufferWidth, bufferHeight,
                    mTextureBundle.orientation);
        }
        // Bound on every frame, not only on a rebuild, because afterRender switches back to 0.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
    }

    @Override
    public void afterRender(RenderContext context) {
        super.afterRender(context);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void releaseDepthBuffer() {
        if (depthBuffer != null) {
            GLES20.glDeleteRenderbuffers(1, depthBuffer, 0);
            depthBuffer = null;
        }
    }

    @Override
    public void onReleased() {
        // The depth buffer goes first, then the base class deletes the framebuffer, the texture
        // and the program.
        releaseDepthBuffer();
        super.onReleased();
    }

    public static class Factory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new RenderbufferAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
