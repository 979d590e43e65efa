/*
 * Holds the log time range; missing keys give 0 for both values, and nothing checks that
 * start_time is not after end_time.
 */
package com.common.gmacs.parse.command;

import org.json.JSONObject;

/**
 * 要求上传某段时间（秒）的日志。
 */
public class UploadLogCommand extends Command {

    public long start_time;
    public long end_time;

    @Override
    protected void parse(JSONObject json) {
        start_time = json.optLong("start_time");
        end_time = json.optLong("end_time");
    }
}
