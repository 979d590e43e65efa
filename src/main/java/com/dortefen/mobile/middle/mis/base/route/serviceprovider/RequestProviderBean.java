/*
 * Request data a provider reads; platform "web" changes how results are reported.
 */
package com.dortefen.mobile.middle.mis.base.route.serviceprovider;

import com.google.gson.JsonElement;

public class RequestProviderBean {
    public String service;
    public String method;
    public JsonElement params;
    public String callId;
    public String platform = "";
}
