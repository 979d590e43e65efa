/*
 * Holds one jump target: scheme, path, page type, raw protocol string, parsed parameters, and
 * flags for finishing the current page and requiring login. Fields are mutable and have defaults,
 * so the no-argument constructor gives an empty "RN" target.
 */
package com.valmevio.collegernimpl.lib.model

class JumpProtocol {


    var scheme: String = ""

    var path: String = ""
    // 页面类型
    var pageType: String = "RN"

    var protocol: String = ""

    var params: JumpProtocolParams<RouterUiConfig, RouterControl>? = null

    var isFinish = false

    var isNeedLogin = false

    constructor()

    constructor(
        scheme: String,
        path: String,
        params: JumpProtocolParams<RouterUiConfig, RouterControl>,
        pageType: String,
        isFinish: Boolean,
        isNeedLogin: Boolean
    ) : this() {
        this.scheme = scheme
        this.path = path
        this.params = params
        this.pageType = pageType
        this.isFinish = isFinish
        this.isNeedLogin = isNeedLogin
    }

    /**
     * Delegation already assigns every field with isFinish and isNeedLogin set to false. The
     * reassignments below store the same values, so both flags stay false.
     */
    constructor(
        scheme: String,
        path: String,
        params: JumpProtocolParams<RouterUiConfig, RouterControl>,
        pageType: String,
    ) : this(scheme, path, params, pageType, false, false) {
        this.scheme = scheme
        this.path = path
        this.params = params
        this.pageType = pageType
        this.isFinish = isFinish
        this.isNeedLogin = isNeedLogin
    }
}
