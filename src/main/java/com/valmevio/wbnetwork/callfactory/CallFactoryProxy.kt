package com.valmevio.wbnetwork.callfactory

import okhttp3.Call
import okhttp3.Request

/**
 * Call factory set on Retrofit in place of the client; RetrofitBuilder gives it the built client
 * as mDelegate, which makes the calls.
 */
open class CallFactoryProxy : Call.Factory {

    var mDelegate: Call.Factory? = null

    override fun newCall(request: Request): Call {
        return mDelegate!!.newCall(request)
    }
}
