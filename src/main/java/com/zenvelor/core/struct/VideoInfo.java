/*
 * Plain mutable holder describing one video: URL, mime strings, size, orientation, bitrates, audio
 * sample rate, frame rate, duration, preset speed and crop duration. It has no behavior, and every
 * field starts at Java's default of null, 0 or 0.0 until a caller assigns it.
 */
package com.zenvelor.core.struct;

public class VideoInfo {
    /**
     * VideoInfo.url
     */
    public String url;
    /**
     * VideoInfo.video_mine
     */
    public String video_mine;
    /**
     * VideoInfo.audio_mine
     */
    public String audio_mine;
    /**
     * VideoInfo.width
     */
    public int width;
    /**
     * VideoInfo.height
     */
    public int height;
    /**
     * VideoInfo.orient
     */
    public int orient;
    /**
     * VideoInfo.video_bitrate
     */
    public int video_bitrate;
    /**
     * VideoInfo.audio_bitrate
     */
    public int audio_bitrate;
    /**
     * VideoInfo.audio_sample_rate
     */
    public int audio_sample_rate;
    /**
     * VideoInfo.fps
     */
    public double fps;
    /**
     * VideoInfo.duration
     */
    public long duration;
    /**
     * VideoInfo.preset_speed
     */
    public double preset_speed;
    /**
     * VideoInfo.crop_duration
     */
    public float crop_duration;

    /**
     * Stored separately from orient; nothing in this class keeps the two values in step.
     */
    public int preset_orient;
}
