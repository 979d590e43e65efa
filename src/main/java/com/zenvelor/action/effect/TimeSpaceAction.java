/*
 * Builds a motion-trail effect: every frameInterval-th input frame is deep-copied into a ring of
 * history textures, and on each frame the history is blended at a fixed alpha into the action's
 * own framebuffer, with the live frame composited last. beforeRender sizes the output and sets up
 * the pool and the free list. onRender fills the whole history on the first frame, then calls
 * renderFrame, and obtainFreeTexture moves pool textures between the free and active lists.
 * onRemoved returns all history to the free list and re-arms the first-frame fill.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.action.manager.GLCachePoolsManager;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 时空特效
 *
 */

public class TimeSpaceAction extends OpenGLAction {
    public static final String NAME = "TimeSpaceAction";

    /**
     * Output descriptor handed to the next stage; it starts with texture -1 and zero size, and
     * beforeRender points it at pool slot 0 and copies the input size once that is non-zero.
     */
    private TextureBundle frameBundle = new TextureBundle(-1,0,0, 0);

    /**
     * 前后两帧之间的时间间隔
     */
    private int frameInterval = 5;

    /**
     * Number of history textures; the constructor replaces this with past_frame_count, whose
     * default is 8.
     */
    private int frameCount = 5;

    /**
     * Per-layer opacity sent to uTextureAlpha for each history frame; the live frame is drawn with
     * 1.0 instead.
     */
    private float alpha = 0.6f;

    /**
     * History textures in age order: the head is the oldest snapshot and new ones are appended at
     * the tail, so renderFrame draws the newest last.
     */
    private LinkedList<Integer> activeFrames;

    /**
     * Pool textures not holding history; its size plus the size of activeFrames stays equal to
     * frameCount.
     */
    private LinkedList<Integer> freeTextures;

    /**
     * Framebuffer of pool slot 0, which renderFrame draws the composite into.
     */
    private int selfFbo;
    /**
     * Framebuffer of pool slot 1, used only as a read source: its colour attachment is swapped to
     * the input texture before each copy.
     */
    private int copyFbo;

    /**
     * Frames rendered since the action was added; a snapshot is stored whenever this is a multiple
     * of frameInterval.
     */
    private int frameCounter = 0;

    private int alphaLocation;

    /**
     * Set again by onRemoved so the history is refilled from the next live frame.
     */
    private boolean firstFrame = true;


    /**
     * Reads past_frame_interval (default 5), past_frame_count (default 8) and alpha (default 0.6)
     * from the action's JSON.
     */
    private TimeSpaceAction(JSONObject jSONObject) throws Exception {
        super(jSONObject, true);
        frameInterval = JsonUtil.getParameterFromJson(jSONObject, "past_frame_interval", 5).intValue();
        frameCount = JsonUtil.getParameterFromJson(jSONObject, "past_frame_count", 8).intValue();
        alpha = JsonUtil.getParameterFromJson(jSONObject, "alpha", 0.6f).floatValue();
    }

    @Override
    public boolean isFrameBufferSelf() {
        // Tells the pipeline this action draws into its own framebuffer, the one getSelfFbo
        // returns.
        return true;
    }

    @Override
    public int getSelfFbo() {
        return selfFbo;
    }

    @Override
    public TextureBundle getFrameBufferTextureBundle() {
        return frameBundle;
    }

    @Override
    protected void initShaderProgram() {
        // The program is built only when none exists yet, so repeated calls reuse it.
        if(mProgram<=0){
            mProgram= ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_vertex_shader, R.raw.zenvelor_layout_fragment_shader);
        }
    }

    @Override
    public void onAdded(RenderContext renderContext) {
        super.onAdded(renderContext);
        // Looked up here because it needs mProgram; if the shader lacks the uniform GL returns -1,
        // and the later glUniform1f calls are then ignored.
        alphaLocation = GLES20.glGetUniformLocation(mProgram, "uTextureAlpha");
    }

    @Override
    public void beforeRender(RenderContext mContext) {
        super.beforeRender(mContext);

        // A zero-sized input leaves the previous output size in place.
        if(mTextureBundle.width!=0&&mTextureBundle.height!=0){
            frameBundle.width =mTextureBundle.width;
            frameBundle.height =mTextureBundle.height;
            frameBundle.orientation = mTextureBundle.orientation;
        }

        // One extra slot: index 0 holds the output and indices 1 to frameCount hold history, so
        // frameCount 8 requests 9 slots.
        initCachePool(frameCount+1,mTextureBundle.width,mTextureBundle.height);

        GLCachePoolsManager.CachePool cachePool = getCachePool();

        selfFbo = cachePool.getFboId(0);
        copyFbo = cachePool.getFboId(1);
        frameBundle.textureId = cachePool.getTextureId(0);

        // The lists are built once; later calls keep the history textures already in use.
        if (freeTextures == null) {
            activeFrames = new LinkedList<>();
            freeTextures = new LinkedList<>();

            for (int i=0; i<frameCount; i++) {
                freeTextures.add(cachePool.getTextureId(i+1));
            }
        }
    }

    @Override
    public void onRender(RenderContext mContext) {
        // Seeding the whole history with the first live frame makes the trail appear at full
        // length instead of growing over the first frames.
        if (firstFrame) {
            firstFrame = false;

            fillHistory();
        }
        renderFrame();
    }

    @Override
    public void afterRender(RenderContext mContext) {
        super.afterRender(mContext);
    }

    @Override
    public void onRemoved(RenderContext renderContext) {
        super.onRemoved(renderContext);

        frameCounter = 0;
        firstFrame = true;

        recycleFrames();


    }

    @Override
    public void onReleased() {
        super.onReleased();
        // Empties both texture lists after the base release.
        clearFrames();

    }

    public static class EntityFactory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            // args[0] must be the action's JSON object; the generic return is an unchecked cast.
            return (ENTITY)new TimeSpaceAction((JSONObject)args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String action, Object[] args) throws Exception {
            // This action exposes no static methods, so every action name returns null.
            return null;
        }
    }

    /**
     * 填充队列
     */
    private void fillHistory() {
        //确保队列里有frameCount帧
        final int sourceTexture = mTextureBundle.textureId;
        // Each pass takes a texture through obtainFreeTexture, which appends it to activeFrames,
        // so the loop stops after frameCount minus the current history size copies.
        int width = mTextureBundle.width;
        int height = mTextureBundle.height;
        //用当前帧纹理填充帧队列

        while (activeFrames.size() < frameCount) {
            //强制取纹理，如果已满frameCount帧，取最远的复用
            final int targetTexture = obtainFreeTexture();
            //防止放进去的图被污染，深拷贝
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, copyFbo);
            // glCopyTexSubImage2D reads from the bound framebuffer, so the input texture is
            // attached to copyFbo to make it the read source; the target has to be at least width
            // by height, which is why the pool is requested at the input size.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, sourceTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTexture);
            GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

    }

    private void renderFrame() {
        if (null == mTextureBundle) {
            return;
        }

        final int sourceTexture = mTextureBundle.textureId;
        int width = mTextureBundle.width;
        int height = mTextureBundle.height;

        // With frameInterval 5, frames 0, 5, 10 and so on are stored; with 8 history slots the
        // trail then spans about 40 frames.
        boolean addFrame = frameCounter % frameInterval == 0;
        if (addFrame) {
            // 存储当前帧图像
            //强制取纹理，如果已满frameCount帧，取最远的复用
            final int targetTexture = obtainFreeTexture();
            //防止放进去的图被污染，深拷贝
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, copyFbo);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, sourceTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTexture);
            GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        }

        // Clearing to opaque black sets destination alpha to 1, where the target has an alpha
        // channel, before the layers are blended.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,selfFbo);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(mProgram);
        updateMatrix();
        GLES20.glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);
        GLES20.glEnableVertexAttribArray(glHPosition);
        GLES20.glEnableVertexAttribArray(glHTexCoord);

        //顶点坐标和纹理坐标
        GLES20.glVertexAttribPointer(glHPosition, 2,
                GLES20.GL_FLOAT, false,
                0, bPos);

        GLES20.glVertexAttribPointer(glHTexCoord, 2,
                GLES20.GL_FLOAT, false,
                0, bCoord);

        //混合模式
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glHint(3155, GLES20.GL_NICEST);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,selfFbo);

        // Over blending: each history layer mixes into the framebuffer by its source alpha.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (activeFrames.size() >= 1) {
            // Walks from oldest to newest so later snapshots land on top.
            for (int i=0; i<frameCount && i<activeFrames.size(); i++) {
                int frameTexture = activeFrames.get(i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
                GLES20.glUniform1i(glHTexture, 0);
                //不透明度
                GLES20.glUniform1f(alphaLocation, alpha);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }

        //逆混合，处理alpha没有设置到纹理里导致的问题
        GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_DST_ALPHA);

        // With this blend the result is src times (1 - dstA) plus dst times dstA, so where the
        // layers have left destination alpha at 1 the composite is kept, and where it is 0 the
        // live frame shows through.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
        GLES20.glUniform1i(glHTexture, 0);
        //不透明度
        GLES20.glUniform1f(alphaLocation, 1.0f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(glHPosition);
        GLES20.glDisableVertexAttribArray(glHTexCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);

        // Incremented after drawing, so the first renderFrame call always stores a snapshot.
        frameCounter++;
    }

    /**
     * 从空闲纹理中取一个加入activeFrames，activeFrames已满时先把最远的帧纹理回收为空闲
     */
    private int obtainFreeTexture() {
        // Evicts from the head until a slot is free; e.g. frameCount 3, active [a,b,c], free []: a
        // moves to free, is then popped and appended, giving [b,c,a].
        while (activeFrames.size() >= frameCount) {
            int farTextureId = activeFrames.pop();
            freeTextures.add(farTextureId);

        }
        // pop throws NoSuchElementException on an empty list; since both lists together hold
        // frameCount textures, the loop above leaves at least one free entry.
        int freeTextureId = freeTextures.pop();
        activeFrames.add(freeTextureId);
        return freeTextureId;
    }

    /**
     * 回收已激活的帧
     */
    private void recycleFrames() {
        // Moves every history texture back to the free list without touching GL data, so the same
        // pool textures are reused on the next add.
        if (null != activeFrames && null != freeTextures) {
            freeTextures.addAll(activeFrames);
            activeFrames.clear();
        }
    }

    /**
     * 清空所有帧
     */
    private void clearFrames() {
        // Drops the texture ids from both lists; the textures themselves are not deleted here.
        if (null != activeFrames) {
            activeFrames.clear();
        }

        if (null != freeTextures) {
            freeTextures.clear();
        }
    }
}
