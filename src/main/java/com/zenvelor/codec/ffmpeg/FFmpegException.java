/*
 * Checked exception for failures in the native ffmpeg layer: grabber and recorder native methods
 * declare it, and their Java wrappers catch it and either log it or rethrow it wrapped.
 */
package com.zenvelor.codec.ffmpeg;

/**
 * @className com.zenvelor.codec.ffmpeg.FFmpegException
 * @description 由jni 对外抛出的异常
 */

public class FFmpegException extends Exception {

    private static final long serialVersionUID = -1383135269700071493L;

    public FFmpegException(String message){
        super(message);
    }

    public FFmpegException(String message, Throwable cause){
        super(message, cause);
    }

    public FFmpegException(Throwable cause){
        super(cause);
    }

}
