/*
 * Assembles a raw-video report from the base message, preset, source video and composite output.
 * Each part is serialized as a one-element array under its own key, and the JSON string is cached
 * in the inherited body.
 */
package com.zenvelor.report.message;

import com.zenvelor.report.ReportKeys;
import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.VideoComposite;
import com.zenvelor.report.bean.VideoPreset;
import com.zenvelor.report.bean.VideoRaw;

import org.json.JSONObject;

public class RawReport extends ReportPayload {
    private VideoRaw raw;
    private VideoPreset preset;
    private VideoComposite composite;
    private BaseMsg msg;

    public void setVideoRaw(VideoRaw raw) {
        this.raw = raw;
    }

    public void setVideoPreset(VideoPreset preset) {
        this.preset = preset;
    }

    public void setComposite(VideoComposite composite) {
        this.composite = composite;
    }

    public void setMsg(BaseMsg msg) {
        this.msg = msg;
    }

    @Override
    public String getBody() {
        // All four setters must be called first. A null part throws a NullPointerException, which
        // is caught, so getBody returns the previous body.
        try {
            JSONObject json = new JSONObject();
            json.put(ReportKeys.baseKey, msg.toJsonArray());
            json.put(ReportKeys.presetKey, preset.toJsonArray());
            json.put(ReportKeys.rawVideoKey, raw.toJsonArray());
            json.put(ReportKeys.compositeKey, composite.toJsonArray());
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}
