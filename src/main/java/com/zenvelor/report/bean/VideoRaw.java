/*
 * Describes a source video's length, stream settings, orientation and location. It serializes them
 * as a one-element JSON array that RawReport places under its raw video key, and VideoRawEditor
 * reuses the same fields for its object form.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoRaw {
    public  float   duration;
    public  int     audio_bitrate;
    public  String  video_mine;
    public  String  audio_mine;
    public  int     audio_sample_rate;
    public  int     video_bitrate;
    public  int     fps;
    public  String  resolution;
    public  String  url;
    public  int     orient;

    /**
     * Floats and ints become strings, so duration 8.0f gives "8.0". A null mime type, resolution
     * or url drops its key, and an exception before array.put leaves the array empty.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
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
            array.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
