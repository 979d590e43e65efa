/*
 * Callback that receives either a typed BaseResponse on success or an error message string on
 * failure.
 */
package com.valmevio.wbnetwork.interfaces

import com.valmevio.wbnetwork.response.BaseResponse

interface IHttpObserver {
    
    /**
     * 请求成功
     */
    fun <T> onSuccess(result: BaseResponse<T>)
    
    /**
     * 请求失败
     */
    fun onFailed(errorMessage: String)
}
