/*
 * Adds crop length, playback speed and orientation settings to a source video. It serializes the
 * inherited fields plus these three as a plain JSON object, one per entry in EditReport's raw
 * video list.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONObject;

public class VideoRawEditor extends VideoRaw {
    public float crop_duration;
    public double preset_speed;
    public int preset_orient;
    /**
     * Returns a bare object, not the inherited one-element array. If an exception is thrown, the
     * object keeps only the keys put before it. preset_speed 1.5 is written as "1.5".
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.resolutionKey, resolution);
            json.put(ReportKeys.videoBitrateKey, String.valueOf(video_bitrate));
            json.put(ReportKeys.audioBitrateKey, String.valueOf(audio_bitrate));
            json.put(ReportKeys.fpsKey, String.valueOf(fps));
            json.put(ReportKeys.audioSampleRateKey, String.valueOf(audio_sample_rate));
            json.put(ReportKeys.videoMimeKey, video_mine);
            json.put(ReportKeys.audioMimeKey, audio_mine);
            json.put(ReportKeys.durationKey, String.valueOf(duration));
            json.put(ReportKeys.orientKey, String.valueOf(orient));
            json.put(ReportKeys.urlKey, url);

            json.put(ReportKeys.presetSpeedKey, String.valueOf(preset_speed));
            json.put(ReportKeys.presetOrientKey, String.valueOf(preset_orient));
            json.put(ReportKeys.cropDurationKey, String.valueOf(crop_duration));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
