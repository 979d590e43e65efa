/*
 * Parses a command string pushed over the connection into one of four subclasses, chosen by
 * cmd_type. parseCommand creates the matching subclass and then calls its parse method with the
 * whole JSON object, so each subclass reads only its own keys. Empty input, malformed JSON and any
 * unlisted cmd_type all give null. Adding a type needs a constant, a case here and a subclass that
 * implements parse.
 */
package com.common.gmacs.parse.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 长连接下发的命令。JSON 的 cmd_type 决定类型：event、hunter、upload_log、user_merge；
 * 其他命令（如音视频通话的 name 命令）不在这里解析。
 */
public abstract class Command {

    public static final String TYPE_EVENT = "event";
    public static final String TYPE_HUNTER = "hunter";
    public static final String TYPE_UPLOAD_LOG = "upload_log";
    public static final String TYPE_USER_MERGE = "user_merge";

    /**
     * 无法识别或不是 JSON 时返回 null。
     */
    public static Command parseCommand(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
        Command command;
        // optString gives an empty string when cmd_type is missing, which matches no case and
        // falls to the default null.
        switch (json.optString("cmd_type")) {
            case TYPE_EVENT:
                command = new EventCommand();
                break;
            case TYPE_HUNTER:
                command = new HunterCommand();
                break;
            case TYPE_UPLOAD_LOG:
                command = new UploadLogCommand();
                break;
            case TYPE_USER_MERGE:
                command = new UserMergeCommand();
                break;
            default:
                return null;
        }
        // parse runs only after the subclass is chosen; subclasses read their fields here rather
        // than in a constructor.
        command.parse(json);
        return command;
    }

    /**
     * Called once by parseCommand with the already-parsed object; implementations use opt getters,
     * so missing keys give defaults rather than exceptions.
     */
    protected abstract void parse(JSONObject json);
}
