/*
 * Runs a list of shader filters one after another, with each filter drawing into its own
 * framebuffer from the action's cache pool. The constructor asks for a cache pool, and addFilter
 * sets the order in which filters run. onAdded initializes the filters, and beforeRender sizes the
 * pool to one framebuffer per filter at the input texture's size. onRender feeds each filter's
 * output texture to the next, and the last output is exposed through getFrameBufferTextureBundle
 * and getSelfFbo. onReleased releases and removes every filter.
 */
package com.zenvelor.action;

import android.opengl.GLES20;

import com.zenvelor.action.effect.filter.BaseShaderFilter;
import com.zenvelor.action.manager.GLCachePoolsManager;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * 该类主要用于依次执行多个Filter操作
 */
public abstract class BaseSubEffectsAction extends BaseAction {

    /**
     * List order is the render order. Filters added after onAdded are not initialized by this
     * class.
     */
    protected final LinkedList<BaseShaderFilter> mFilters;
    /**
     * One bundle reused on every frame, whose textureId is replaced after each filter pass. It
     * starts with texture -1 and zero size.
     */
    protected TextureBundle mOutputsTextureBundle;
    protected TextureBundle mDefaultTextureBundle;

    public BaseSubEffectsAction(JSONObject inputText) throws Exception {
        super(inputText, true);
        mFilters = new LinkedList<>();
        mOutputsTextureBundle = new TextureBundle(-1, 0, 0, 0);
    }

    @Override
    public int getSelfFbo() {
        // Returns -1 when no pool is available or the pool was sized to zero filters.
        return getLastCacheFbo();// 当最后一个子特效有缓存时，返回缓存的最后一个fbo
    }

    @Override
    public TextureBundle getFrameBufferTextureBundle() {
        return mOutputsTextureBundle;
    }

    protected void addFilter(BaseShaderFilter filter) {
        mFilters.add(filter);
    }

    @Override
    public void onInitialized() {

    }


    @Override
    public void onAdded(RenderContext context) {
        if (mFilters.size() > 0) {
            //初始化所有的filter
            for (int i = 0, size = mFilters.size(); i < size; i++) {
                BaseShaderFilter filter = mFilters.get(i);
                filter.onInit();
            }
        }
    }

    @Override
    public void beforeRender(RenderContext context) {
        if (mFilters == null) {
            return;
        }
        // The input texture is looked up again on every frame. Its width, height and orientation
        // are copied so the output describes the same frame shape as the input.
        mDefaultTextureBundle = context.getTexture(inputType, inputId);
        if (mOutputsTextureBundle.orientation != mDefaultTextureBundle.orientation ||
                mOutputsTextureBundle.width != mDefaultTextureBundle.width ||
                mOutputsTextureBundle.height != mDefaultTextureBundle.height) {
            mOutputsTextureBundle.width = mDefaultTextureBundle.width;
            mOutputsTextureBundle.height = mDefaultTextureBundle.height;
            mOutputsTextureBundle.orientation = mDefaultTextureBundle.orientation;
        }
        // Runs on every frame and does nothing when no cache manager was attached.
        initCachePool(mFilters.size(), mDefaultTextureBundle.width, mDefaultTextureBundle.height);

    }

    @Override
    public void onRender(RenderContext context) {
        GLCachePoolsManager.CachePool pool = getCachePool();
        if (pool == null) {
            // Without a pool nothing is drawn, and the output bundle keeps whatever texture it
            // last held.
            return;
        }
        int filterSize = mFilters.size();
        if (filterSize > 0) {
            // Example with two filters: filter 0 reads the input and draws into FBO 0, then output
            // becomes texture 0. Filter 1 reads texture 0 and draws into FBO 1, then output
            // becomes texture 1.
            TextureBundle bundle = mDefaultTextureBundle;
            for (int i = 0; i < filterSize; i++) {
                BaseShaderFilter filter = mFilters.get(i);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pool.getFboId(i));
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                filter.render(context, bundle);
                // The default framebuffer is rebound after each pass, so later GL drawing does not
                // land in the pool.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                mOutputsTextureBundle.textureId = pool.getTextureId(i);
                bundle = mOutputsTextureBundle;
            }
        }
    }

    @Override
    public void onRemoved(RenderContext context) {

    }


    @Override
    public void onReleased() {
        // Output is reset to the constructor state. Once the list is cleared, the action renders
        // nothing until filters are added again.
        mOutputsTextureBundle.textureId = -1;
        mOutputsTextureBundle.width = 0;
        mOutputsTextureBundle.height = 0;
        mOutputsTextureBundle.orientation = 0;
        for (int i = 0; i < mFilters.size(); i++) {
            mFilters.get(i).release();
            mFilters.get(i).onReleased();
        }
        mFilters.clear();
    }
}
