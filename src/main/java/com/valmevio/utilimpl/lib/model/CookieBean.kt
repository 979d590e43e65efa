/*
 * Holds a cookie's target url, key and value, plus optional attributes (path, domain, version,
 * expires, secure, httpOnly) that start as null or false.
 */
package com.valmevio.utilimpl.lib.model

data class CookieBean(
    /**
     * 被写入cookie的url
     */
    val url: String,
    /**
     * cookie规则内容:
     * key=value
     */
    val key: String,
    val value: String
) {

    /**
     * Runs the primary constructor, then sets the optional attributes. These are body properties,
     * so they are left out of equals, hashCode, toString, copy and the componentN functions: two
     * beans that differ only in them compare equal.
     */
    constructor(
        url: String,
        key: String,
        value: String,
        path: String?,
        domain: String?,
        version: String?,
        expires: String?,
        secure: String?,
        httpOnly: Boolean
    ) : this(url, key, value) {
        this.path = path
        this.domain = domain
        this.version = version
        this.expires = expires
        this.secure = secure
        this.httpOnly = httpOnly
    }

    /**
     * 该cookie的过期时间
     * 注意：当未设置 expires、max-age时，该cookie仅在浏览器进程有效，一旦进程退出该cookie即失效
     */
    var expires: String? = null

    /**
     * 该 cookie 生效的主机名或域名
     * 若不设置该值, WebView会默认把它设置为实际url的主机名
     */
    var domain: String? = null

    /**
     * 该cookie片段所在路径
     * 设置成"/"时该域名下的所有页面都可以携带该cookie
     */
    var path: String? = null

    /**
     * 一般使用"secure"作为key，
     * 若设置, cookies的value将只会通过https发送给服务器端
     */
    var secure: String? = null

    /**
     * cookie的版本号，用于兼容旧版的cookie，最好不要设置
     */
    var version: String? = null

    /**
     * 默认值是false
     * 设置为 true 表示该 cookie 虽然在浏览器中存在，但是该值不可以被当前页面的脚本访问
     */
    var httpOnly: Boolean = false

}
