/*
 * Request model holding an action, target, identifier and an untyped JSON data payload.
 */
package com.valmevio.weblib.bean;

import com.google.gson.JsonElement;

public class RequestBean {
    public JsonElement data;
    public String action;
    public String target;
    public String identifier;
}
