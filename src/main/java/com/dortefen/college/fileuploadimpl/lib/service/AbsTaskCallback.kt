/*
 * Gives every ITaskCallBack event an empty body, so a caller can subclass it and override only the
 * upload, cancel or batch events it needs. Any event it does not override is dropped without
 * effect.
 */
package com.dortefen.college.fileuploadimpl.lib.service

import com.dortefen.college.fileuploadimpl.lib.model.MultiTaskResponse

abstract class AbsTaskCallback : ITaskCallBack {

    override fun onPreparing(uploadTaskId: String) {

    }

    override fun onProgress(uploadTaskId: String, per: Int) {

    }

    override fun onSuccess(uploadTaskId: String, serverUrl: String) {

    }

    override fun onFailed(code: Int, msg: String) {

    }

    override fun onCancelSuccess() {

    }

    override fun onCancelFailed(code: Int, msg: String) {

    }

    override fun onMultiSuccess(resultList: MutableList<MultiTaskResponse>) {

    }

    override fun onMultiFail(resultList: MutableList<MultiTaskResponse>) {

    }

}
