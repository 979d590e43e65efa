package com.dortefen.loginsdk.thirdapi.weiboauth;

/**
 * Result of a Weibo authorization.
 */
public class WeiboAuthInfoBean {
    public String uid;
    public String accessToken;
}
