/*
 * Holds one call's record as a plain mutable bean: both participants with their sources, the room,
 * type, duration and end codes, with no checks in any setter. callType is stored as an int that
 * getCurrentCallType turns into the call command's type string, and toString prints a subset of
 * the fields for logging.
 */
package com.dortefen.android.wrtckit.model;

import com.dortefen.android.wrtckit.command.WRTCCallCommand;

/**
 * A call as the chat sees it: who called whom, the room, the type, and how it ended.
 */
public class WRTCCallInfo {

    /**
     * 1 audio, 2 video, 3 IP call.
     */
    private int callType;
    /**
     * Fields never set keep Java defaults: null for strings, 0 for numbers and false for the
     * flags.
     */
    private String senderId;
    private int senderSource;
    private String receiverId;
    private int receiverSource;
    private String shopId;
    private int shopSource;
    private boolean initiator;
    private boolean mix;
    private String roomId;
    private int duration;
    /**
     * The record's final state: 0 cancelled or missed, 1 refused, 2 not answered, 3 talked,
     * 5 busy, 6 failed.
     */
    private int statusCode;
    /**
     * The end code reported to the server (201 cancel, 202 refuse, 203/204 hang up, 208 busy, or
     * an error code).
     */
    private int statusOrErrorCode;
    private String extend;
    private String endDesc;
    private long cmdId;
    private long createTime;

    public int getCallType() {
        return callType;
    }

    /**
     * Any int is stored as given; values other than 2 or 3 are reported as audio by
     * getCurrentCallType.
     */
    public void setCallType(int callType) {
        this.callType = callType;
    }

    /**
     * The call type as the call command names it: audio, video or freecall.
     */
    public String getCurrentCallType() {
        // Anything other than 2 or 3, including an unset 0, maps to audio, e.g. 1 gives audio, 2
        // video and 3 freecall.
        switch (callType) {
            case 2:
                return WRTCCallCommand.CALL_TYPE_VIDEO;
            case 3:
                return WRTCCallCommand.CALL_TYPE_FREECALL;
            default:
                return WRTCCallCommand.CALL_TYPE_AUDIO;
        }
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public int getSenderSource() {
        return senderSource;
    }

    public void setSenderSource(int senderSource) {
        this.senderSource = senderSource;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public int getReceiverSource() {
        return receiverSource;
    }

    public void setReceiverSource(int receiverSource) {
        this.receiverSource = receiverSource;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public int getShopSource() {
        return shopSource;
    }

    public void setShopSource(int shopSource) {
        this.shopSource = shopSource;
    }

    public boolean isInitiator() {
        return initiator;
    }

    public void setInitiator(boolean initiator) {
        this.initiator = initiator;
    }

    public boolean isMix() {
        return mix;
    }

    public void setMix(boolean mix) {
        this.mix = mix;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusOrErrorCode() {
        return statusOrErrorCode;
    }

    /**
     * statusCode and statusOrErrorCode are independent; setting one does not change the other.
     */
    public void setStatusOrErrorCode(int statusOrErrorCode) {
        this.statusOrErrorCode = statusOrErrorCode;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getEndDesc() {
        return endDesc;
    }

    public void setEndDesc(String endDesc) {
        this.endDesc = endDesc;
    }

    public long getCmdId() {
        return cmdId;
    }

    public void setCmdId(long cmdId) {
        this.cmdId = cmdId;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Nothing fills createTime automatically, so it stays 0 until set.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Leaves out the shop fields, mix, extend, endDesc, cmdId and createTime; sender and
        // receiver print as id/source, e.g. "u1/2", and a null roomId shows as 'null'.
        return "WRTCCallInfo{callType=" + callType + ", sender=" + senderId + "/" + senderSource
                + ", receiver=" + receiverId + "/" + receiverSource + ", initiator=" + initiator
                + ", roomId='" + roomId + "', duration=" + duration + ", statusCode=" + statusCode
                + ", statusOrErrorCode=" + statusOrErrorCode + '}';
    }
}
