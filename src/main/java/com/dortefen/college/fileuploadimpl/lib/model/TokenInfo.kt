/*
 * Holds what the token service returns, which is either an error code and message or a full set of
 * upload credentials. Callers use the two check methods to decide whether the fields are usable.
 */
package com.dortefen.college.fileuploadimpl.lib.model

class TokenInfo {
    var fileId: String? = null
    var errCode: Int? = null
    var errMsg: String? = null
    var bucket: String? = null
    var uploadDomain: String? = null
    var downDomain: String? = null
    var tokenServerDomain: String? = null
    var appId: String? = null
    var secretId: Any? = null
    var expire: Long = 0
    var token: String? = null

    /**
     * Error form, which sets only errCode and errMsg, so checkToken returns false because token
     * stays null.
     */
    constructor(errCode: Int, errMsg: String) {
        this.errCode = errCode
        this.errMsg = errMsg
    }

    constructor(
            bucket: String,
            uploadDomain: String,
            downDomain: String,
            tokenServerDomain: String,
            appId: String,
            secretId: Any,
            expire: Long,
            token: String
    ) {
        this.bucket = bucket
        this.uploadDomain = uploadDomain
        this.downDomain = downDomain
        this.tokenServerDomain = tokenServerDomain
        this.appId = appId
        this.secretId = secretId
        this.expire = expire
        this.token = token
    }

    /**
     * True only when token, bucket, uploadDomain and appId are all non-empty; downDomain,
     * tokenServerDomain and expire are not checked.
     */
    fun checkToken(): Boolean {
        return !token.isNullOrEmpty() &&
                !bucket.isNullOrEmpty() &&
                !uploadDomain.isNullOrEmpty() &&
                !appId.isNullOrEmpty()
    }

    /**
     * Checks only token and fileId, and since no constructor sets fileId, it must be assigned
     * afterwards.
     */
    fun checkTokenAndFileId(): Boolean {
        return !token.isNullOrEmpty() && !fileId.isNullOrEmpty()
    }

    override fun toString(): String {
        return "token:$token/ fileId:$fileId/ wosFileExpire:$expire/ appId:$appId,/ secretId :$secretId,/ bucket :$bucket,/ uploadDomain: $uploadDomain"
    }
}
