/*
 * Builds a RequestProviderBean from a string-keyed map: action becomes method, target becomes
 * service and identifier becomes callId, platform is copied as is, and the data string is parsed
 * as JSON into params.
 */
package com.valmevio.collegernimpl.kit.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.dortefen.mobile.middle.mis.base.route.serviceprovider.RequestProviderBean;

import java.util.HashMap;

public class DataUtils {

    public static RequestProviderBean buildWith(HashMap<String, Object> params) {
        RequestProviderBean requestBean = new RequestProviderBean();
        requestBean.method = (String) params.get("action");
        requestBean.service = (String) params.get("target");
        String dataStr = (String) params.get("data");
        // Malformed JSON in data makes Gson throw here.
        requestBean.params = new GsonBuilder().create().fromJson(dataStr, JsonElement.class);
        requestBean.callId = (String) params.get("identifier");
        requestBean.platform = (String) params.get("platform");

        return requestBean;
    }
}
