/*
 * Holds the output stream settings and timing of a composited video. It renders them as a
 * one-element JSON array, which CompositeReport, EditReport and RawReport embed under their
 * composite key.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoComposite {
    public  String  video_mine;
    public  int     video_bitrate;
    public  int     fps;
    public  int     orient;
    public  int     audio_bitrate;
    public  int     audio_simple_rate;
    public  float   elapsed_time;
    public  String  audio_mine;
    public  float     duration;
    public  String  resolution;
    public  String  url;

    /**
     * Numeric fields are stringified, so duration 12.5f becomes "12.5". The object joins the array
     * only after every put, so any exception leaves the array empty.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.orientKey, String.valueOf(orient));
            json.put(ReportKeys.videoMimeKey, video_mine);
            json.put(ReportKeys.elapsedTimeKey, String.valueOf(elapsed_time));
            json.put(ReportKeys.fpsKey, String.valueOf(fps));
            json.put(ReportKeys.audioBitrateKey, String.valueOf(audio_bitrate));
            // Unlike video_mine, audio_mine goes through String.valueOf, so a null value is sent
            // as the text "null" and its key is not dropped.
            json.put(ReportKeys.audioMimeKey, String.valueOf(audio_mine));
            json.put(ReportKeys.resolutionKey, resolution);
            json.put(ReportKeys.videoBitrateKey, String.valueOf(video_bitrate));
            json.put(ReportKeys.audioSampleRateKey, String.valueOf(audio_simple_rate));
            json.put(ReportKeys.durationKey, String.valueOf(duration));
            json.put(ReportKeys.urlKey, url);
            array.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
