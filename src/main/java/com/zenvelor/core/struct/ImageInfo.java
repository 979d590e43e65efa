/*
 * Mutable image url, pixel size and byte size, with no validation.
 */
package com.zenvelor.core.struct;

/**
 * 上报用的图片资源信息。
 */
public class ImageInfo {
    public String url;
    public int width;
    public int height;
    public int size;
}
