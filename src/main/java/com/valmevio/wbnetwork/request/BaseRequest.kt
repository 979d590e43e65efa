/*
 * Holds the query parameters, headers and string body for one request. Each secondary constructor
 * sets two of the three and leaves the third at its empty default.
 */
package com.valmevio.wbnetwork.request

import android.util.ArrayMap

class BaseRequest {
    var query: ArrayMap<String, String> = ArrayMap()
    var header: ArrayMap<String, String> = ArrayMap()
    var params: String = ""
    
    constructor()
    
    constructor(query: ArrayMap<String, String>, header: ArrayMap<String, String>) {
        this.query = query
        this.header = header
    }
    
    constructor(header: ArrayMap<String, String>, params: String) {
        this.header = header
        this.params = params
    }
}
