/*
 * Owns one GL framebuffer with a single RGBA texture attachment, plus a map of actions kept by id.
 * prepare creates both GL objects on first use, reallocates the texture when the requested size
 * changes, and binds the framebuffer with a matching viewport. getTextureBundle then describes
 * that texture, unbind restores the default framebuffer, and release deletes the GL objects and
 * forgets the actions. Only the action map methods and release are synchronized.
 */
package com.zenvelor.timeline;

import android.opengl.GLES20;

import com.zenvelor.action.BaseAction;
import com.zenvelor.core.struct.TextureBundle;

import java.util.HashMap;

/**
 * 一组Action共用的帧缓冲：组内的Action（原Action与它的副本）按id登记，渲染时画进同一个FBO，
 * 其纹理作为下一个Action或导出的输入。FBO在第一次prepare时按输出尺寸建立，尺寸变化时重建。
 * GL相关的方法须在GL线程上调用。
 */
public class FrameBufferBundle {

    private final HashMap<String, BaseAction> actions = new HashMap<>();
    private final int[] framebuffer = new int[]{0};
    private final int[] texture = new int[]{0};
    /**
     * Current texture id and size. Id -1 and size 0 mean nothing is allocated, which also forces
     * the first prepare to allocate storage.
     */
    private final TextureBundle textureBundle = new TextureBundle(-1, 0, 0, 0);

    FrameBufferBundle(BaseAction action) {
        if (action != null) {
            actions.put(action.getActionId(), action);
        }
    }

    public synchronized BaseAction getAction(String actionId) {
        return actions.get(actionId);
    }

    public synchronized void putAction(String actionId, BaseAction action) {
        actions.put(actionId, action);
    }

    /**
     * 准备width x height的帧缓冲并绑定为当前渲染目标。
     */
    public void prepare(int width, int height) {
        // A non-positive size returns early without binding and leaves the framebuffer that was
        // already bound in place.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (framebuffer[0] == 0) {
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glGenTextures(1, texture, 0);
        }
        // Storage is reallocated only when the size changes: prepare(720, 1280) twice allocates
        // once, and a later prepare(1080, 1920) allocates again.
        if (textureBundle.width != width || textureBundle.height != height) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            textureBundle.width = width;
            textureBundle.height = height;
        }
        textureBundle.textureId = texture[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * 当前帧缓冲中的画面。每次返回新的描述对象，渲染上下文保存它时不受之后尺寸变化影响。
     */
    public TextureBundle getTextureBundle() {
        return new TextureBundle(textureBundle.textureId, textureBundle.width, textureBundle.height, 0);
    }

    public int getFramebufferId() {
        return framebuffer[0];
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public synchronized void release() {
        // Zeroing the ids and size lets a later prepare recreate everything from scratch.
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
            framebuffer[0] = 0;
            texture[0] = 0;
        }
        textureBundle.textureId = -1;
        textureBundle.width = 0;
        textureBundle.height = 0;
        actions.clear();
    }
}
