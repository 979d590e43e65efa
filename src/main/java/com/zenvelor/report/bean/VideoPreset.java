/*
 * Describes target encoding settings for a video and serializes them in two forms. One is a quoted
 * debug string. The other is a one-element JSON array of string values, which EditReport and
 * RawReport place under their preset key. VideoPresetRecord extends it with recording limits and
 * rotation.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPreset {
    public  int     audio_bitrate;
    public  int     fps;
    public  int     audio_simple_rate;
    public  int     code_type;
    public  String  video_mime;
    public  String  audio_mime;
    public  String  resolution;
    public  int     video_bitrate;

    @Override
    public String toString() {
        // The debug labels video_mine and audio_mine differ from the field names, and code_type is
        // the only value printed without quotes.
        return "VideoPreset{" +
                "resolution='" + resolution + '\'' +
                ", video_bitrate='" + video_bitrate + '\'' +
                ", audio_bitrate='" + audio_bitrate + '\'' +
                ", fps='" + fps + '\'' +
                ", audio_simple_rate='" + audio_simple_rate + '\'' +
                ", video_mine='" + video_mime + '\'' +
                ", audio_mine='" + audio_mime + '\'' +
                ", code_type=" + code_type +
                '}';
    }

    /**
     * A null resolution or mime type drops that key, while numbers are written as decimal strings.
     * An exception before array.put returns an empty array.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.resolutionKey, resolution);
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
