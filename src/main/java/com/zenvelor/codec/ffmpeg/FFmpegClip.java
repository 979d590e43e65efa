/*
 * Exposes one native call that joins video files. The static block loads the native library
 * through Frame before that call can be used.
 */
package com.zenvelor.codec.ffmpeg;

/**
 * 基于ffmpeg 的视频拼接。
 * Description : 由jni实现，按顺序拼接多个视频片段并写入旋转角度
 */
public class FFmpegClip {

    static {
        Frame.loadLibrary();
    }

    /**
     * 把videoArrays中的片段按顺序拼接为outPath。rotation为写入输出文件的旋转角度（十进制文本，
     * 如"90"），"0"表示不旋转。失败时抛出运行时异常。
     */
    public static native void stitchVideosWithRotate(String[] videoArrays, String outPath, String rotation);
}
