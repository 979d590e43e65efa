/*
 * Declares video compression and its cancellation, both tied to a VideoCompressListener.
 */
package com.common.gmacs.core;

/**
 * 媒体工具：发送视频前的压缩。
 */
public interface IMediaToolManager {

    /**
     * 压缩视频；没有设置压缩实现时直接以原路径回调成功。
     */
    void compressVideo(String videoPath, MediaToolManager.VideoCompressListener listener);

    /**
     * Takes the same path and listener passed to compressVideo, which identify the compression to
     * stop.
     */
    void cancelCompressVideo(String videoPath, MediaToolManager.VideoCompressListener listener);
}
