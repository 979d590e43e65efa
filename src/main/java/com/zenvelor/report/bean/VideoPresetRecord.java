/*
 * Extends the preset with minimum and maximum times and a device rotation for recorded video. It
 * replaces the parent serialization so that CompositeReport sends all of these fields under its
 * preset key.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPresetRecord extends VideoPreset{
    public long min_time;
    public long max_time;
    public int record_device_rotate;

    @Override
    public String toString() {
        // Appends its own block after the parent's output, so the result reads as two adjacent
        // groups, VideoPreset{...}VideoPresetRecord{...}.
        return super.toString() + "VideoPresetRecord{" +
                "min_time='" + min_time + '\'' +
                ", max_time='" + max_time + '\'' +
                ", record_device_rotate='" + record_device_rotate + '\'' +
                '}';
    }

    @Override
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.resolutionKey, resolution);
            json.put(ReportKeys.recordDeviceRotateKey, String.valueOf(record_device_rotate));
            json.put(ReportKeys.maxTimeKey, String.valueOf(max_time));
            json.put(ReportKeys.minTimeKey, String.valueOf(min_time));
            json.put(ReportKeys.audioMimeKey, audio_mime);
            json.put(ReportKeys.videoMimeKey, video_mime);
            json.put(ReportKeys.audioBitrateKey, String.valueOf(audio_bitrate));
            json.put(ReportKeys.videoBitrateKey, String.valueOf(video_bitrate));
            json.put(ReportKeys.fpsKey, String.valueOf(fps));
            json.put(ReportKeys.audioSampleRateKey, String.valueOf(audio_simple_rate));
            json.put(ReportKeys.codecTypeKey, String.valueOf(code_type));
            array.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
