/*
 * Keeps a process-wide map from a name to a CachePool, which is a set of framebuffers that each
 * have an RGBA texture of one shared width and height attached as the color target. Callers first
 * call updateCertainCachePool with a name, count and size, which either reuses a matching pool or
 * frees it and builds a new one. They then read FBO and texture ids by index through
 * getCertainChachePool. Building and releasing pools issue GLES20 calls, so they need a current GL
 * context, and every manager method is synchronized on the single instance.
 */
package com.zenvelor.action.manager;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 按Action名称管理的帧缓冲池：每个池有size组FBO与同尺寸的RGBA纹理，供多步渲染的Action使用。
 * 所有方法都须在GL线程上调用。
 */
public class GLCachePoolsManager {

    private static GLCachePoolsManager instance;

    /**
     * Holds at most one pool per name.
     */
    private final HashMap<String, CachePool> pools = new HashMap<>();

    private GLCachePoolsManager() {
    }

    public static synchronized GLCachePoolsManager getInstance() {
        if (instance == null) {
            instance = new GLCachePoolsManager();
        }
        return instance;
    }

    /**
     * 时间轴准备时调用。池在Action第一次渲染时按尺寸建立（updateCertainCachePool），这里不预先分配。
     */
    public synchronized void prepare() {
    }

    /**
     * 确保名为name的池有size组width x height的缓冲；大小或数量变化时重建。
     */
    public synchronized void updateCertainCachePool(String name, int size, int width, int height) {
        // Invalid arguments are ignored silently, and any existing pool under that name is left
        // untouched.
        if (name == null || size <= 0 || width <= 0 || height <= 0) {
            return;
        }
        CachePool pool = pools.get(name);
        // When the count and size both match, the pool is kept, so its textures and FBOs are
        // reused across frames instead of being reallocated.
        if (pool != null && pool.size == size && pool.width == width && pool.height == height) {
            return;
        }
        if (pool != null) {
            // The old GL objects are deleted before the map entry is replaced; otherwise their ids
            // would be lost and never freed.
            pool.release();
        }
        pools.put(name, new CachePool(size, width, height));
    }

    public synchronized CachePool getCertainChachePool(String name) {
        // Returns null when no pool exists for the name, which includes after invalid arguments or
        // after release.
        return pools.get(name);
    }

    public synchronized void release(String name) {
        // An unknown name does nothing, because remove returns null.
        CachePool pool = pools.remove(name);
        if (pool != null) {
            pool.release();
        }
    }

    public synchronized void releaseAll() {
        // Removing through the iterator lets entries be dropped while walking the map, without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, CachePool>> iterator = pools.entrySet().iterator();
        while (iterator.hasNext()) {
            iterator.next().getValue().release();
            iterator.remove();
        }
    }

    /**
     * 一组同尺寸的FBO，第i个FBO的颜色附件是第i张纹理。
     */
    public static class CachePool {
        private final int size;
        private final int width;
        private final int height;
        private final int[] fboIds;
        private final int[] textureIds;

        /**
         * Generates size framebuffers and size textures with one call each. Then, for every index
         * i, it gives texture i storage of width x height RGBA bytes, sets linear filtering and
         * edge clamping, and attaches it to FBO i.
         */
        CachePool(int size, int width, int height) {
            this.size = size;
            this.width = width;
            this.height = height;
            fboIds = new int[size];
            textureIds = new int[size];
            GLES20.glGenFramebuffers(size, fboIds, 0);
            GLES20.glGenTextures(size, textureIds, 0);
            for (int i = 0; i < size; i++) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                // Null data allocates the storage without uploading any pixels, so the contents
                // are undefined until something renders into them.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboIds[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, textureIds[i], 0);
            }
            // Both bindings are reset to 0, so later GL code does not draw into, or change, the
            // last entry of the pool.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        /**
         * 越界时返回-1。
         */
        public int getFboId(int index) {
            // With a size of 3, index 3 or index -1 returns -1 instead of throwing.
            return index >= 0 && index < size ? fboIds[index] : -1;
        }

        public int getTextureId(int index) {
            return index >= 0 && index < size ? textureIds[index] : -1;
        }

        void release() {
            // Deletes all size framebuffers and textures; the pool must not be used after this
            // call.
            GLES20.glDeleteFramebuffers(size, fboIds, 0);
            GLES20.glDeleteTextures(size, textureIds, 0);
        }
    }
}
