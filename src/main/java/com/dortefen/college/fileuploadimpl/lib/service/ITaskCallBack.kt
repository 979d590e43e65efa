/*
 * Receives the events of an upload: preparing, a progress value, success with the server URL,
 * failure with a code and message, the outcome of a cancel, and the per-item result lists of a
 * batch upload.
 */
package com.dortefen.college.fileuploadimpl.lib.service

import com.dortefen.college.fileuploadimpl.lib.model.MultiTaskResponse

interface ITaskCallBack{
    fun onPreparing(uploadTaskId: String)
    fun onProgress(uploadTaskId: String, per: Int)
    fun onSuccess(uploadTaskId: String, serverUrl: String)
    fun onFailed(code: Int, msg: String)
    fun onCancelSuccess()
    fun onCancelFailed(code: Int, msg: String)
    fun onMultiSuccess(resultList: MutableList<MultiTaskResponse>)
    fun onMultiFail(resultList: MutableList<MultiTaskResponse>)

}
