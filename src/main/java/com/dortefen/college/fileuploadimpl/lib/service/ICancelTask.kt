/*
 * Declares cancelling one upload task by its id, or every task, with each call taking a callback.
 */
package com.dortefen.college.fileuploadimpl.lib.service

interface ICancelTask {
    fun cancel(taskId: String, taskCallBack: ITaskCallBack)
    fun cancelAll(taskCallBack: ITaskCallBack)
}
