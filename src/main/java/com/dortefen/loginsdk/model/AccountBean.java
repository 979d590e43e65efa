/*
 * Holds one account of a multi-account answer, filled by decode from an object with "userid",
 * "bizpath" and a "ticket" array.
 */
package com.dortefen.loginsdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An account of a multi-account answer: the user and the tickets of one biz path.
 */
public class AccountBean implements Serializable {
    private String userId;
    private String bizPath;
    private final ArrayList<TicketBean> tickets = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public String getBizPath() {
        return bizPath;
    }

    public ArrayList<TicketBean> getTickets() {
        return tickets;
    }

    public void decode(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing key leaves the field null, not an empty string.
        userId = json.optString("userid", null);
        bizPath = json.optString("bizpath", null);
        // Clearing first makes a second decode replace the tickets instead of appending to them.
        tickets.clear();
        JSONArray array = json.optJSONArray("ticket");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                TicketBean ticket = new TicketBean();
                // A non-object entry gives null here, which TicketBean.decode ignores, so an empty
                // ticket is still added.
                ticket.decode(array.optJSONObject(i));
                tickets.add(ticket);
            }
        }
    }
}
