/*
 * Mutable texture descriptor; the constructor sets id, size and orientation, and nanoTime stays 0
 * until it is assigned.
 */
package com.zenvelor.core.struct;

/**
 * 一张GL纹理及其宽高与方向。textureId为-1表示没有纹理。
 */
public class TextureBundle {
    public int textureId;
    public int width;
    public int height;
    public int orientation;
    /**
     * 画面产生的时间（纳秒），录制时用于对齐时间戳。
     */
    public long nanoTime;

    public TextureBundle(int textureId, int width, int height, int orientation) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }
}
