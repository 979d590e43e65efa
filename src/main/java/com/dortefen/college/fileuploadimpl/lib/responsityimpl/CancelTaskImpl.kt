/*
 * Cancels uploads held by the shared WUploadManager, one by task id or all at once, and reports
 * each outcome to the given ITaskCallBack.
 */
package com.dortefen.college.fileuploadimpl.lib.responsityimpl

import com.dortefen.college.fileuploadimpl.lib.service.ICancelTask
import com.dortefen.college.fileuploadimpl.lib.service.ITaskCallBack
import com.dortefen.wos.WUploadManager
import com.dortefen.wos.api.WUploader

class CancelTaskImpl : ICancelTask{

    /**
     * 取消单个任务
     */
    override fun cancel(taskId: String, taskCallBack: ITaskCallBack) {
        val uploadManager = WUploadManager.get()
        val cancelRes = uploadManager.cancelUploader(taskId)
        if(cancelRes){
            taskCallBack.onCancelSuccess()
        }else {
            // On a refused cancel, -6 is reported only for an uploader that exists and is
            // finished; a missing or unfinished one gets -5.
            val mUploader: WUploader? = uploadManager.getUploader(taskId)
            if(mUploader != null && mUploader.isFinish()) {
                taskCallBack.onCancelFailed(-6,"任务已经完成，不能取消")
            } else {
                taskCallBack.onCancelFailed(-5,"未找到该任务")
            }
        }
    }

    /**
     * 取消所有任务
     */
    override fun cancelAll(taskCallBack: ITaskCallBack) {
        val uploadManager = WUploadManager.get()
        uploadManager.cancelAll()
        // Reported without checking what cancelAll did.
        taskCallBack.onCancelSuccess()
    }
}
