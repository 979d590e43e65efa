package com.dortefen.loginsdk.model;

/**
 * Result of a slider verification, sent with the request it unblocks.
 */
public class SliderCodeReqBean {
    public String sessionId;
    public String token;
}
