/*
 * Holds the string names used as keys for report fields, grouped by the part of a report they
 * belong to. The groups cover shared device and SDK base data, the raw video, raw image, preset
 * and composite sections, editor actions, editor settings and error reports. Each constant is a
 * public static String holding a lower snake_case name.
 */
package com.zenvelor.report;

/**
 * The fields are not final, so they are not compile-time constants: readers fetch the current
 * value at run time, and an assignment anywhere would change that key for every later read in the
 * process.
 */
public class ReportKeys {
    // base
    public static String baseKey = "base";
    public static String bizKey = "biz";
    public static String deviceModelKey = "device_model";
    public static String deviceIdKey = "device_id";
    public static String osVersionKey = "os_version";
    public static String sdkVersionKey = "sdk_version";
    public static String osTypeKey = "os_type";

    // section
    public static String sectionKey = "section";
    /**
     * rawVideosKey and rawVideoKey differ only by the plural s, so picking the wrong one yields a
     * different key.
     */
    public static String rawVideosKey = "raw_videos";
    public static String rawVideoKey = "raw_video";
    public static String rawImagesKey = "raw_images";
    public static String presetKey = "preset";
    public static String compositeKey = "composite";

    // raw video、preset
    public static String resolutionKey = "resolution";
    public static String videoBitrateKey = "video_bitrate";
    public static String audioBitrateKey = "audio_bitrate";
    public static String fpsKey = "fps";
    public static String audioSampleRateKey = "audio_sample_rate";
    public static String codecTypeKey = "codec_type";
    public static String videoMimeKey = "video_mime";
    public static String audioMimeKey = "audio_mime";

    // action
    public static String actionsKey = "actions";
    public static String nameKey = "name";
    public static String extendJsonKey = "extend_json";

    // composite
    public static String speedKey = "speed";
    public static String urlKey = "url";
    public static String durationKey = "duration";
    public static String elapsedTimeKey = "elapsed_time";
    public static String orientKey = "orient";

    // action ext json
    public static String minTimeKey = "min_time";
    public static String maxTimeKey = "max_time";
    public static String recordDeviceRotateKey = "record_device_rotate";
    public static String cameraSideKey = "camera_side";
    public static String compositeDurationKey = "composite_duration";
    public static String presetSpeedKey = "preset_speed";
    public static String presetOrientKey = "preset_orient";

    // editor raw video
    public static String cropDurationKey = "crop_duration";
    public static String sizeKey = "size";

    // editor
    public static String imgNumKey = "img_num";
    public static String displayModeKey = "display_mode";
    public static String musicUrlKey = "music_url";
    public static String musicStartKey = "music_start";
    public static String originalVolumeKey = "original_volume";
    public static String musicVolumeKey = "music_volume";
    public static String watermarkKey = "watermark";
    public static String gifKey = "gif";

    //error report
    public static String errorCodeKey = "error_code";
    public static String errorMsgKey = "error_msg";
}
