package com.dortefen.loginsdk.biometric.data.bean;

import com.dortefen.loginsdk.model.TicketBean;

import java.util.List;

/**
 * What is kept of a logged-in user for biometric login: profile, tickets and the finance token.
 */
public class LoginUserRecord {
    public String userId;
    public String face;
    public String nickname;
    public String realMobile;
    public String ppu;
    public List<TicketBean> tickets;
    public String financeToken;
    public long timestamp;
}
