/*
 * Holds the peer id and source for which messages are to be re-synced; missing keys give an empty
 * id and source 0.
 */
package com.common.gmacs.parse.command;

import org.json.JSONObject;

/**
 * 要求客户端重新同步某个会话的消息（补拉丢失的消息）。
 */
public class HunterCommand extends Command {

    public String otherId = "";
    public int otherSource;

    @Override
    protected void parse(JSONObject json) {
        otherId = json.optString("other_id");
        otherSource = json.optInt("other_source");
    }
}
