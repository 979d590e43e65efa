/*
 * Carries one cookie-style ticket. decode reads it from an entry of a passport answer's "ticket"
 * array, and encode writes the same five keys back.
 */
package com.dortefen.loginsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One login ticket: a cookie the passport hands out (name, value, domain, path, expiry in
 * seconds from now, 0 for none).
 */
public class TicketBean implements Serializable {
    private String name;
    private String value;
    private String domain;
    private String path;
    private long expire;

    public TicketBean() {
    }

    /**
     * Leaves path null and expire 0. encode then drops the path key, and decoding that output
     * gives "/".
     */
    public TicketBean(String domain, String name, String value) {
        this.domain = domain;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public long getExpire() {
        return expire;
    }

    public void decode(JSONObject json) {
        if (json == null) {
            return;
        }
        name = json.optString("name", null);
        value = json.optString("value", null);
        domain = json.optString("domain", null);
        // A missing path becomes "/", while a missing name, value or domain stays null.
        path = json.optString("path", "/");
        // optLong also accepts a numeric string such as "3600"; anything unreadable gives 0.
        expire = json.optLong("expire", 0);
    }

    public void encode(JSONObject json) {
        try {
            json.put("name", name);
            json.put("value", value);
            json.put("domain", domain);
            json.put("path", path);
            json.put("expire", expire);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
