/*
 * Media decoder contract that reads a file frame by frame into a BaseFrame. Setters pick video or
 * audio output, texture or image mode, image size, orientation and audio format. init and start
 * prepare decoding, grabFrame fills a frame and returns a boolean, restart and setTimestamp change
 * the position, and stop and release end decoding. The getters report stream facts such as
 * duration, mime types, frame rate, bitrates, channels and sample rates.
 */
package com.zenvelor.core;

import com.zenvelor.core.recorder.BaseFrame;

/**
 * 抽帧器：从媒体文件中按顺序解出视频帧与音频帧。
 */
public interface IGrabber {

    void setGrabEnable(boolean grabVideo, boolean grabAudio);

    void useTextureMode(boolean textureMode);

    String getFilePath();

    long getDuration();

    String getVideoMime();

    String getAudioMime();

    boolean isAlreadyAtEnd();

    void init() throws Exception;

    void start() throws Exception;

    void stop();

    void restart(long startMsTime) throws Exception;

    void release();

    boolean grabFrame(BaseFrame frame);

    boolean grabFrame(BaseFrame frame, boolean doVideo, boolean doAudio);

    void setImageMode(int format);

    void setImageWidth(int imageWidth);

    void setImageHeight(int imageHeight);

    void setOrientation(int orientation);

    void setAudioChannels(int audioChannels);

    void setSampleRate(int sampleRate);

    void setSampleFormat(int sampleFormat);

    void setTimestamp(long timestamp) throws Exception;

    int getImageWidth();

    int getImageHeight();

    int getPixelFormat();

    double getFrameRate();

    int getVideoBitrate();

    int getAudioBitrate();

    int getAudioChannels();

    int getSampleRate();

    int getSelfSampleRate();

    int getSampleFormat();

    boolean hasAudioStream();
}
