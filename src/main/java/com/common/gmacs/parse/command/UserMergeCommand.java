/*
 * Holds the id and source of the anonymous account and of the account it is merged into. Each of
 * the four values is read independently, so a missing key gives an empty id or source 0.
 */
package com.common.gmacs.parse.command;

import org.json.JSONObject;

/**
 * 匿名用户登录后与实名账号合并。
 */
public class UserMergeCommand extends Command {

    public String anonymousUserId = "";
    public int anonymousUserSource;
    public String onymousUserId = "";
    public int onymousUserSource;

    @Override
    protected void parse(JSONObject json) {
        anonymousUserId = json.optString("anonymous_user_id");
        anonymousUserSource = json.optInt("anonymous_user_source");
        onymousUserId = json.optString("onymous_user_id");
        onymousUserSource = json.optInt("onymous_user_source");
    }
}
