/*
 * Models a call command in two directions. The static factories build an outgoing command
 * (isInitiator true) from caller-supplied ids, names and extend text, while parseData, reached
 * through WRTCCommand.parseWRTCCommand, fills an incoming one (isInitiator false) from the "data"
 * object of a received command. The extend field is a JSON object in text form; the mixed-audio
 * factory writes an "isMix" flag into it and isMixed reads that flag back, so both sides must
 * agree on "1" as the marker.
 */
package com.dortefen.android.wrtckit.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WRTCCallCommand extends WRTCCommand {
    /**
     * Values the factories store in callType; parseData copies "call_type" as received without
     * checking it against these.
     */
    public static final String CALL_TYPE_AUDIO = "audio";
    public static final String CALL_TYPE_VIDEO = "video";

    /**
     * 免费呼。
     */
    public static final String CALL_TYPE_FREECALL = "freecall";

    // other 信息。
    public String toId;
    public int toSource;
    public String toName;
    public String toAvatar;

    // sender 信息。
    public String senderId;
    public int senderSource;

    // 客服信息。
    public String kfId;
    /**
     * kfId and kfSource are filled only by parseData; none of the factories set them.
     */
    public int kfSource;
    public String shopId;
    public int shopSource;

    // 其他信息。
    public long cmdId;
    public String roomId;
    public long createTime;
    public String callType;
    public String extend;
    public boolean isMixed;
    public boolean isInitiator;

    /**
     * Written only by parseData, so getSenderName and getSenderAvatar return null on commands
     * built by the factories.
     */
    private String senderName;
    private String senderAvatar;

    /**
     * Package-private: outside this package, instances come only from the factories or from
     * WRTCCommand.parseWRTCCommand.
     */
    WRTCCallCommand() {
    }

    /**
     * Builds an outgoing call without shop data; shopId stays null, shopSource stays 0, and extend
     * is stored exactly as passed.
     */
    public static WRTCCallCommand getInitiatorCallCommand(String callType, String senderId, int senderSource, String toId, int toSource, String toAvatar, String toName, String extend) {
        WRTCCallCommand callCommand = new WRTCCallCommand();
        callCommand.callType = callType;
        callCommand.isInitiator = true;
        callCommand.toId = toId;
        callCommand.toSource = toSource;
        callCommand.toAvatar = toAvatar;
        callCommand.toName = toName;
        callCommand.senderId = senderId;
        callCommand.senderSource = senderSource;
        callCommand.extend = extend;
        return callCommand;
    }

    /**
     * Same as the overload above, but also records shopId and shopSource.
     */
    public static WRTCCallCommand getInitiatorCallCommand(String callType, String senderId, int senderSource, String toId, int toSource, String shopId, int shopSource,
                                                          String toAvatar, String toName, String extend) {
        WRTCCallCommand callCommand = new WRTCCallCommand();
        callCommand.callType = callType;
        callCommand.isInitiator = true;
        callCommand.toId = toId;
        callCommand.toSource = toSource;
        callCommand.toAvatar = toAvatar;
        callCommand.toName = toName;
        callCommand.senderId = senderId;
        callCommand.senderSource = senderSource;
        callCommand.shopId = shopId;
        callCommand.shopSource = shopSource;
        callCommand.extend = extend;
        return callCommand;
    }

    /**
     * Builds an outgoing audio call with isMixed set and the "isMix":"1" marker merged into
     * extend, keeping any keys already there.
     */
    public static WRTCCallCommand getInitiatorMixedAudioCallCommand(String senderId, int senderSource, String toId, int toSource, String toAvatar, String toName, String extend) {
        WRTCCallCommand callCommand = new WRTCCallCommand();
        callCommand.callType = CALL_TYPE_AUDIO;
        callCommand.isMixed = true;
        callCommand.isInitiator = true;
        callCommand.toId = toId;
        callCommand.toSource = toSource;
        callCommand.toAvatar = toAvatar;
        callCommand.toName = toName;
        callCommand.senderId = senderId;
        callCommand.senderSource = senderSource;
        // Empty or null extend starts a fresh object, so the result is exactly {"isMix":"1"}.
        if (TextUtils.isEmpty(extend)) {
            try {
                callCommand.extend = new JSONObject().put("isMix", "1").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // For extend {"a":2} the result holds both "a":2 and "isMix":"1"; if extend is not
                // a JSON object, the exception is caught and extend stays null.
                callCommand.extend = new JSONObject(extend).put("isMix", "1").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return callCommand;
    }

    /**
     * True only when extend parses as a JSON object whose "isMix" value reads as the string "1";
     * empty, malformed or flag-less extend gives false.
     */
    public static boolean isMixed(String extend) {
        if (TextUtils.isEmpty(extend)) {
            return false;
        } else {
            JSONObject extJson = null;
            try {
                extJson = new JSONObject(extend);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // optString returns an empty string for a missing key, so a failed parse and an absent
            // flag both end as false on the next line.
            String isMix = extJson != null ? extJson.optString("isMix") : "";
            return isMix.equals("1");
        }
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * 对方的 id。
     *
     * @return 对方的 id。
     */
    public String getToId() {
        return toId;
    }

    public int getSenderSource() {
        return senderSource;
    }

    public int getToSource() {
        return toSource;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getToName() {
        return toName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public String getToAvatar() {
        return toAvatar;
    }

    public String getRoomId() {
        return roomId;
    }

    public long getCmdId() {
        return cmdId;
    }

    public String getShopId() {
        return shopId;
    }

    public int getShopSource() {
        return shopSource;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getExtend() {
        return extend;
    }

    /**
     * Fills an incoming command from the "data" object; a null object leaves every field
     * untouched. Because of the opt getters, absent string keys become empty strings and absent
     * numbers become 0.
     */
    @Override
    public void parseData(JSONObject dataJson) {
        if (dataJson != null) {
            // Parsed commands are always received ones, so the initiator flag is cleared here.
            this.isInitiator = false;

            this.senderId = dataJson.optString("sender_id");
            this.senderSource = dataJson.optInt("sender_source");
            this.senderName = dataJson.optString("sender_name");
            // The avatar fields come from the "sender_url" and "to_url" keys.
            this.senderAvatar = dataJson.optString("sender_url");

            this.toId = dataJson.optString("to_id");
            this.toSource = dataJson.optInt("to_source");
            this.toName = dataJson.optString("to_name");
            this.toAvatar = dataJson.optString("to_url");

            this.kfId = dataJson.optString("kf_id");
            this.kfSource = dataJson.optInt("kf_source");

            this.cmdId = dataJson.optLong("cmd_id");
            this.roomId = dataJson.optString("room_id");
            this.createTime = dataJson.optLong("create_time");
            this.callType = dataJson.optString("call_type");
            this.extend = dataJson.optString("extend");
            // Must run after extend is assigned, since isMixed derives from that text; the IP call
            // subclass also reads extend after this method returns.
            this.isMixed = isMixed(extend);
        }
    }

    @Override
    public String toString() {
        // Logging text, in which the to* fields appear under "other" labels.
        return "CallCommand{" +
                "isInitiator=" + isInitiator +
                ", otherId='" + toId + '\'' +
                ", otherSource=" + toSource +
                ", otherName='" + toName + '\'' +
                ", otherAvatar='" + toAvatar + '\'' +
                ", senderId='" + senderId + '\'' +
                ", senderSource='" + senderSource + '\'' +
                ", senderName='" + senderName + '\'' +
                ", senderAvatar='" + senderAvatar + '\'' +
                ", kf_id='" + kfId + '\'' +
                ", kf_source='" + kfSource + '\'' +
                ", cmdId=" + cmdId +
                ", roomId='" + roomId + '\'' +
                ", createTime=" + createTime +
                ", callType='" + callType + '\'' +
                ", extend='" + extend + '\'' +
                ", isMixed=" + isMixed +
                '}';
    }

}
