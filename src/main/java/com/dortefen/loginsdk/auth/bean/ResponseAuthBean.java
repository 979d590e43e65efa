package com.dortefen.loginsdk.auth.bean;

import java.io.Serializable;

/**
 * Result of exchanging an auth code for a token (Auth 1.0), done by the app and handed back to the
 * SDK.
 */
public class ResponseAuthBean implements Serializable {
    public int code;
    public String msg;
    public String token;
    public String authAppName;
}
