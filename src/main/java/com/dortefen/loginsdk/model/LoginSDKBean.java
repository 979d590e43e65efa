package com.dortefen.loginsdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a LoginCallback receives: the outcome of one request, which request it was (the operate
 * code) and the server's raw answer.
 */
public class LoginSDKBean implements Serializable {
    int code;
    String msg;
    int requestType = -1;
    String serverData;
    String userId;
    String ppu;
    ArrayList<TicketBean> tickets = new ArrayList<>();
    LoginStatusExtra loginStatusExtra;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The operate code of the request this result belongs to, -1 when there was none.
     */
    public int getRequestType() {
        return requestType;
    }

    public String getServerData() {
        return serverData;
    }

    public String getUserId() {
        return userId;
    }

    public String getPpu() {
        return ppu;
    }

    public ArrayList<TicketBean> getTickets() {
        return tickets;
    }

    public LoginStatusExtra getLoginStatusExtra() {
        return loginStatusExtra;
    }
}
