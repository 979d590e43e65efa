/*
 * Carries the device and SDK fields that the report bodies share. It serializes them as a
 * one-element JSON array, which the message classes embed under their base key; ErrorReport
 * instead reads the fields directly.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseMsg {
    public String biz;
    public String device_model;
    public String device_id;
    public String os_version;
    public String sdk_version;
    public String os_type;

    public BaseMsg() {
    }

    /**
     * The new object's fields all start null, so copying only the non-null fields gives the same
     * result as a plain field copy. A null source leaves every field null.
     */
    public BaseMsg(BaseMsg msg) {
        if (msg == null) {
            return;
        }

        if (msg.biz != null) {
            this.biz = msg.biz;
        }
        if (msg.device_model != null) {
            this.device_model = msg.device_model;
        }
        if (msg.device_id != null) {
            this.device_id = msg.device_id;
        }
        if (msg.os_version != null) {
            this.os_version = msg.os_version;
        }
        if (msg.sdk_version != null) {
            this.sdk_version = msg.sdk_version;
        }
        if (msg.os_type != null) {
            this.os_type = msg.os_type;
        }
    }
    /**
     * The object joins the array only after all six puts succeed, so an exception gives an empty
     * array. A null field drops its key, because JSONObject.put removes a key when given null.
     */
    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.bizKey, biz);
            json.put(ReportKeys.deviceModelKey, device_model);
            json.put(ReportKeys.osVersionKey, os_version);
            json.put(ReportKeys.sdkVersionKey, sdk_version);
            json.put(ReportKeys.osTypeKey, os_type);
            json.put(ReportKeys.deviceIdKey, device_id);
            array.put(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
