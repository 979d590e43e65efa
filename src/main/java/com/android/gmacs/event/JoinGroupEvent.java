/*
 * Carries the outcome of one join-group request, with errorCode and errorMessage passed on from
 * the SDK callback. ContactLogic sets only one of inviteId and qrCodeId and leaves the other null,
 * so a subscriber can tell which way the join was tried.
 */
package com.android.gmacs.event;

import com.common.gmacs.core.WChatClient;

/**
 * Posted by ContactLogic with the result of joining a group by invitation (inviteId) or QR code (qrCodeId).
 */
public class JoinGroupEvent {
    private final WChatClient client;
    /**
     * ContactLogic treats 0 as success here, as in its other callbacks.
     */
    private final int errorCode;
    private final String errorMessage;
    private final String inviteId;
    private final String qrCodeId;

    public JoinGroupEvent(WChatClient client, int errorCode, String errorMessage, String inviteId, String qrCodeId) {
        this.client = client;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.inviteId = inviteId;
        this.qrCodeId = qrCodeId;
    }

    public WChatClient getClient() {
        return client;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInviteId() {
        return inviteId;
    }

    public String getQrCodeId() {
        return qrCodeId;
    }
}
