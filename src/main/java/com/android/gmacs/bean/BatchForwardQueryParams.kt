/*
 * Holds the values that identify one batch-forward query: a message id plus a sender id and source
 * and a receiver id and source. Private fields are reached only through the plain getters and
 * setters below.
 */
package com.android.gmacs.bean

class BatchForwardQueryParams{
    /**
     * Until a setter runs, the message id and both sources read back as -1 and both ids as empty
     * strings.
     */
    private var msgId: Long = -1
    private var senderId: String = ""
    private var senderSource: Int = -1
    private var receiverId: String = ""
    private var receiverSource: Int = -1

    public fun getMsgId():Long{
        return msgId;
    }

    fun setMsgId(msgId: Long) {
        this.msgId = msgId
    }

    fun getReceiverId(): String {
        return this.receiverId
    }

    fun setReceiverId(receiverId: String) {
        this.receiverId = receiverId
    }

    fun getReceiverSource(): Int {
        return this.receiverSource
    }

    fun setReceiverSource(receiverSource: Int) {
        this.receiverSource = receiverSource
    }

    fun getSenderId(): String {
        return this.senderId
    }

    fun setSenderId(senderId: String) {
        this.senderId = senderId
    }

    fun getSenderSource(): Int {
        return this.senderSource
    }

    fun setSenderSource(senderSource: Int) {
        this.senderSource = senderSource
    }
}
