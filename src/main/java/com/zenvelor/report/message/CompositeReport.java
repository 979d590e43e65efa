/*
 * Assembles a composite report. Setters store the base message, recording preset, composited
 * output and section list, and getBody combines them into one JSON string cached in the inherited
 * body. All four setters must be called before getBody, because getBody dereferences each value.
 */
package com.zenvelor.report.message;

import com.zenvelor.report.ReportKeys;
import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.VideoComposite;
import com.zenvelor.report.bean.VideoPresetRecord;
import com.zenvelor.report.bean.VideoSection;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositeReport extends ReportPayload {
    private VideoPresetRecord presetRecord;
    private VideoComposite composite;
    private BaseMsg msg;
    private LinkedList<VideoSection> sections;

    public void setVideoPreset(VideoPresetRecord presetRecord) {
        this.presetRecord = presetRecord;
    }

    public void setComposite(VideoComposite composite) {
        this.composite = composite;
    }

    public void setMsg(BaseMsg msg) {
        this.msg = msg;
    }

    public void setSections(LinkedList<VideoSection> sections) {
        this.sections = sections;
    }

    @Override
    public String getBody() {
        // A null part or a failed conversion is caught, and body then keeps its previous value,
        // which is the initial empty string if nothing was built yet. Sections keep their list
        // order in the array.
        try {
            JSONObject json = new JSONObject();
            json.put(ReportKeys.baseKey, msg.toJsonArray());
            json.put(ReportKeys.presetKey, presetRecord.toJsonArray());

            JSONArray sectionArray = new JSONArray();
            for (int i = 0; i < sections.size(); i++) {
                sectionArray.put(sections.get(i).toJson());
            }
            json.put(ReportKeys.sectionKey, sectionArray);

            json.put(ReportKeys.compositeKey, composite.toJsonArray());
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}
