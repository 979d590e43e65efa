/*
 * Wraps a PureSessiorTexture that draws an input texture to the current window or to its own FBO.
 * onAdded must run before onRender draws anything, and release returns it to the not-added state.
 */
package com.zenvelor.core.preview;

import com.zenvelor.core.codec.PureSessiorTexture;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;

/**
 * 把时间轴渲染出的默认纹理画到屏幕（预览）或自己的FBO（导出读回）上。
 */
public class Preview {

    private final boolean outputToFbo;
    private final PureSessiorTexture renderer;
    private boolean added = false;

    /**
     * @param outputToFbo true时画到FBO，供getFboId读回；false时画到当前窗口
     */
    public Preview(boolean outputToFbo) {
        this.outputToFbo = outputToFbo;
        this.renderer = new PureSessiorTexture(outputToFbo);
        this.renderer.setDisplayMode(0);
    }

    public void onAdded(int width, int height) {
        renderer.onAdded(width, height);
        added = true;
    }

    /**
     * 取本次渲染的画面方向。context可以为null，此时沿用上一次的设置。
     */
    public void onRenderPrepare(RenderContext context) {
        if (context != null) {
            // Rotation is reset to zero each time, and the viewport follows the context's output
            // size.
            renderer.setPreviewDegree(0);
            renderer.setViewportWidthAndHeight(context.getOutputWidth(), context.getOutputHeight());
        }
    }

    public void onRender(TextureBundle input, int width, int height) {
        // Nothing is drawn before onAdded, after release, or for a texture id of 0 or less, which
        // covers the -1 used for no texture.
        if (!added || input == null || input.textureId <= 0) {
            return;
        }
        renderer.setSourceWidthAndHeight(input.width, input.height);
        renderer.onTextureInput(input.textureId);
        renderer.onRender(null, width, height);
    }

    public int getFboId() {
        // A window target has no FBO to read back, so 0 is returned.
        return outputToFbo ? renderer.getFboId() : 0;
    }

    public TextureBundle getTextureBundle() {
        return renderer.getTextureBundle();
    }

    public void release() {
        // The flag makes a second release do nothing and skips releasing a renderer that was never
        // added.
        if (added) {
            renderer.release();
            added = false;
        }
    }
}
