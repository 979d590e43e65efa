/*
 * Pairs an integer error code with a message, and gives both a debug string and a JSON object
 * whose values are all strings.
 */
package com.zenvelor.report.bean;

import com.zenvelor.report.ReportKeys;

import org.json.JSONObject;

public class ReportError {
    public int errorCode;
    public String errorMsg;

    public ReportError(int code, String msg) {
        this.errorCode = code;
        this.errorMsg = msg;
    }

    @Override
    public String toString() {
        return "Error{" +
                "errorCode='" + errorCode + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ReportKeys.errorCodeKey, String.valueOf(errorCode));
            // String.valueOf turns a null message into the text "null", so this key is kept even
            // when the message is null.
            json.put(ReportKeys.errorMsgKey, String.valueOf(errorMsg));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
