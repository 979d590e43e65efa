/*
 * Assembles an edit report from a base message, preset, composite output, lists of edited source
 * videos, images and actions, and eight scalar settings, each with its own setter. getBody turns
 * them into one JSON string and stores it in the inherited body. Every object and list must be set
 * first, because getBody dereferences each of them. The scalars default to zero and label to an
 * empty string.
 */
package com.zenvelor.report.message;

import com.zenvelor.report.ReportKeys;
import com.zenvelor.report.bean.ActionBean;
import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.ImageRaw;
import com.zenvelor.report.bean.VideoComposite;
import com.zenvelor.report.bean.VideoPreset;
import com.zenvelor.report.bean.VideoRawEditor;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditReport extends ReportPayload {
    private VideoPreset preset;
    private VideoComposite composite;
    private BaseMsg msg;
    private LinkedList<VideoRawEditor> rawEditors;
    private LinkedList<ImageRaw> images;
    private LinkedList<ActionBean> actions;

    /**
     * These fields are sent under keys named differently from them: mode under imgNumKey, level
     * under displayModeKey, label under musicUrlKey, scale under musicStartKey, offset under
     * originalVolumeKey, quality under musicVolumeKey, bitrate under watermarkKey and frameRate
     * under gifKey.
     */
    private int mode;
    private int level;
    private String label = "";
    private float scale;
    private float offset;
    private float quality;
    private int bitrate;
    private int frameRate;

    public void setVideoPreset(VideoPreset preset) {
        this.preset = preset;
    }

    public void setComposite(VideoComposite composite) {
        this.composite = composite;
    }

    public void setMsg(BaseMsg msg) {
        this.msg = msg;
    }

    public void setRawEditors(LinkedList<VideoRawEditor> rawEditors) {
        this.rawEditors = rawEditors;
    }

    public void setImages(LinkedList<ImageRaw> images) {
        this.images = images;
    }

    public void setActions(LinkedList<ActionBean> actions) {
        this.actions = actions;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public String getBody() {
        try {
            JSONObject json = new JSONObject();
            json.put(ReportKeys.baseKey, msg.toJsonArray());
            json.put(ReportKeys.presetKey, preset.toJsonArray());
            json.put(ReportKeys.compositeKey, composite.toJsonArray());

            // Scalars are sent as strings, so scale 0.5f becomes "0.5". label is sent as it is,
            // and its key is dropped if label was set to null.
            json.put(ReportKeys.imgNumKey, String.valueOf(mode));
            json.put(ReportKeys.displayModeKey, String.valueOf(level));
            json.put(ReportKeys.musicUrlKey, label);
            json.put(ReportKeys.musicStartKey, String.valueOf(scale));
            json.put(ReportKeys.originalVolumeKey, String.valueOf(offset));
            json.put(ReportKeys.musicVolumeKey, String.valueOf(quality));
            json.put(ReportKeys.watermarkKey, String.valueOf(bitrate));
            json.put(ReportKeys.gifKey, String.valueOf(frameRate));

            // Each list keeps its order, and an empty list gives an empty array. A null list
            // throws, the partly built object is discarded, and body keeps its previous value.
            JSONArray rawMessageArray = new JSONArray();
            for (int i = 0; i < rawEditors.size(); i++) {
                rawMessageArray.put(rawEditors.get(i).toJson());
            }
            json.put(ReportKeys.rawVideosKey, rawMessageArray);

            JSONArray rawImagesArray = new JSONArray();
            for (int i = 0; i < images.size(); i++) {
                rawImagesArray.put(images.get(i).toJson());
            }
            json.put(ReportKeys.rawImagesKey, rawImagesArray);

            JSONArray actionArray = new JSONArray();
            for (int i = 0; i < actions.size(); i++) {
                actionArray.put(actions.get(i).toJson());
            }
            json.put(ReportKeys.actionsKey, actionArray);
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super.getBody() returns the body field that was just assigned, so the result matches the
        // other reports, which return body directly.
        return super.getBody();
    }
}
