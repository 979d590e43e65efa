/*
 * Builds an error report by writing the base message's six fields at the top level, then the
 * error's code and its JSON form. msg and error must both be set before getBody is called.
 */
package com.zenvelor.report.message;

import com.zenvelor.report.ReportKeys;
import com.zenvelor.report.bean.BaseMsg;
import com.zenvelor.report.bean.ReportError;

import org.json.JSONObject;

public class ErrorReport extends ReportPayload {
    private BaseMsg msg;
    private ReportError error;

    public void setMsg(BaseMsg msg) {
        this.msg = msg;
    }

    public void setError(ReportError error) {
        this.error = error;
    }

    @Override
    public String getBody() {
        try {
            JSONObject json = new JSONObject();
            json.put(ReportKeys.bizKey, msg.biz);
            json.put(ReportKeys.deviceModelKey, msg.device_model);
            json.put(ReportKeys.osVersionKey, msg.os_version);
            json.put(ReportKeys.sdkVersionKey, msg.sdk_version);
            json.put(ReportKeys.osTypeKey, msg.os_type);
            json.put(ReportKeys.deviceIdKey, msg.device_id);

            // The code appears twice: as a raw int here, and as a string inside the nested error
            // object stored under errorMsgKey.
            json.put(ReportKeys.errorCodeKey, error.errorCode);
            json.put(ReportKeys.errorMsgKey, error.toJson());
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}
