/*
 * Holds the audio and video encoding settings for a recording, built only through the static
 * factories because the constructor is private. createH264Config fills every field except
 * videoQuality, which stays 0. The MPEG4 factories start from that result and overwrite only
 * videoCodec, and videoBitrate for the high variant. createRecorderConfig chooses between the two
 * by configType.
 */
package com.zenvelor.core.struct;

import android.media.AudioFormat;

/**
 * 录制信息源
 * 该类为跨层级配置数据类，用于统一库内数据管理与通信
 *
 */

public class RecorderConfig {

    public static final String DEFAULT_CONTAINER_FORMAT = "mp4";
    public static final String h264_CONTAINER_FORMAT = "h264";

    public static int[] SAMPLE_RATE_LIST = new int[] {
            44100,
            48000,
            22050,
            16000,
            11025,
            8000 };
    /**
     * AudioFormat encoding constants narrowed to short; they use Android's numbering, not the
     * AV_SAMPLE_FMT codes below.
     */
    public static short[] SAMPLE_FROMAT_LIST = new short[] {
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_PCM_8BIT };
    public static short[] SAMPLE_CHANNEL_LIST = new short[] {
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.CHANNEL_IN_MONO };

    /**
     * Interleaved layouts take codes 0 to 4 and their planar counterparts 5 to 9, so each planar
     * code is its interleaved code plus 5 (S16 is 1, S16P is 6).
     */
    public static final int AV_SAMPLE_FMT_NONE = -1;
    public static final int AV_SAMPLE_FMT_U8 = 0;          ///< unsigned 8 bits
    public static final int AV_SAMPLE_FMT_S16 = 1;         ///< signed 16 bits
    public static final int AV_SAMPLE_FMT_S32 = 2;         ///< signed 32 bits
    public static final int AV_SAMPLE_FMT_FLT = 3;         ///< float
    public static final int AV_SAMPLE_FMT_DBL = 4;         ///< double

    public static final int AV_SAMPLE_FMT_U8P = 5;         ///< unsigned 8 bits, planar
    public static final int AV_SAMPLE_FMT_S16P = 6;        ///< signed 16 bits, planar
    public static final int AV_SAMPLE_FMT_S32P = 7;        ///< signed 32 bits, planar
    public static final int AV_SAMPLE_FMT_FLTP = 8;        ///< float, planar
    public static final int AV_SAMPLE_FMT_DBLP = 9;        ///< double, planar

    public static final int DEFAULT_AUDIO_CHANNELS = 2;
    public static final int DEFAULT_SAMPLE_RATE = 44100;

    public static final int DEFAULT_TARGET_VIDEO_WIDTH = 360;
    public static final int DEFAULT_TARGET_VIDEO_HEIGHT = 360;

    public static final int DEFAULT_FRAME_RATE = 24;

    public static final int DEFAULT_VIDEO_BITRATE = 1200000;
    public static final int LONG_VIDEO_WIDTH = 360;
    public static final int LONG_VIDEO_HEIGHT = 360;

    public static final int VIDEO_BITRATE_HIGH = 1200000;

    public static final int CONFIG_TYPE_MPEG4 = 0;
    public static final int CONFIG_TYPE_H264 = 1;

    /**
     * 输出编码格式
     */
    public String format;

    /**
     * 输出文件采样率
     */
    public int sampleAudioRateInHz;
    public int sampleFormat;
    public int audioCodec;
    /**
     * 声道
     */
    public int audioChannels;

    /**
     * 帧率
     */
    public int frameRate;
    /**
     * 目标宽度
     */
    public int targetWidth;
    /**
     * 目标高度
     */
    public int targetHeight;
    /**
     * No factory here sets this, so it keeps Java's default of 0.
     */
    public int videoQuality;
    /**
     * 视频码率
     */
    public int videoBitrate;
    /**
     * 音频码率
     */
    public int audioBitrate;

    public int videoCodec;

    private RecorderConfig() { }

    /**
     * Only CONFIG_TYPE_H264 (1) selects the H264 config; 0 and any other value, such as 7, fall
     * through to createMPEG4Config.
     */
    public static RecorderConfig createRecorderConfig(int configType){
        if (configType == CONFIG_TYPE_H264) {
            return createH264Config();
        } else {
            return createMPEG4Config();
        }
    }

    public static RecorderConfig createH264Config(){
        RecorderConfig conf = new RecorderConfig();
        conf.format = DEFAULT_CONTAINER_FORMAT;
        conf.sampleAudioRateInHz = DEFAULT_SAMPLE_RATE;
        conf.audioCodec = 0x15002;
        conf.audioChannels = DEFAULT_AUDIO_CHANNELS;
        conf.audioBitrate = 64000;
        // Holds an AV_SAMPLE_FMT code, here 8 for planar float, not an Android encoding from
        // SAMPLE_FROMAT_LIST.
        conf.sampleFormat = AV_SAMPLE_FMT_FLTP;
        conf.frameRate = DEFAULT_FRAME_RATE;
        conf.videoBitrate = DEFAULT_VIDEO_BITRATE;
        conf.videoCodec = 28;
        conf.targetWidth = LONG_VIDEO_WIDTH;
        conf.targetHeight = LONG_VIDEO_HEIGHT;
        return conf;
    }

    public static RecorderConfig createMPEG4Config(){
        // Built on the H264 config, so changing any shared default there changes this config too.
        RecorderConfig conf = createH264Config();
        conf.videoCodec = 13;
        return conf;
    }

    public static RecorderConfig createMPEG4HighConfig(){
        RecorderConfig conf = createMPEG4Config();
        // VIDEO_BITRATE_HIGH and DEFAULT_VIDEO_BITRATE are both 1200000, so with these constants
        // the result matches createMPEG4Config field for field.
        conf.videoBitrate = VIDEO_BITRATE_HIGH;
        return conf;
    }
}
