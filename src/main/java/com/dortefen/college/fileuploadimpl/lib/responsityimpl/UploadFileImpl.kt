/*
 * Uploads one local file to WOS storage after fetching an upload token from a server URL. upload
 * checks that the file exists, then calls requestToken on an io thread; requestToken does an HTTP
 * GET, parses the TokenInfo JSON and copies appId, bucket and domain into WosUploadClient. A valid
 * token is handed to startUpload on the main thread, which starts an async WUploadManager task
 * with this object as both listeners. The listener callbacks forward failure, success and
 * percentage progress to the ITaskCallBack that upload stored, and each upload call replaces the
 * one held before.
 */
package com.dortefen.college.fileuploadimpl.lib.responsityimpl

import android.util.Log
import com.google.gson.Gson
import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient
import com.dortefen.college.fileuploadimpl.lib.model.RequestData
import com.dortefen.college.fileuploadimpl.lib.model.TokenInfo
import com.dortefen.college.fileuploadimpl.lib.model.WFilePathInfo1
import com.dortefen.college.fileuploadimpl.lib.service.ITaskCallBack
import com.dortefen.college.fileuploadimpl.lib.service.IUploadFile
import com.dortefen.college.fileuploadimpl.util.UploadUtil
import com.dortefen.wos.WError
import com.dortefen.wos.WUploadManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.DeprecationLevel
import okhttp3.Response
import java.util.UUID

class UploadFileImpl : IUploadFile, WUploadManager.OnUploadListener, WUploadManager.OnUploadProgressListener {

    /**
     * The UUID prefix makes newName unique per request; it is sent as the fileName parameter and
     * on success becomes fileId. Every error path returns a TokenInfo with code -1: a null
     * response, an unsuccessful or bodyless response (its message is used and the body closed), a
     * failed checkToken, or any exception while reading or parsing the body.
     */
    override fun requestToken(url: String, fileName: String, fileType: String): TokenInfo {
        val newName = UUID.randomUUID().toString() + fileName
        val headers = mutableMapOf<String, String>()
        val params = mutableMapOf<String, String>(Pair<String, String>("fileName", newName), Pair<String, String>("fileType", fileType))
        val response: Response? = UploadUtil.httpGet(url, headers, params)
        var result: TokenInfo
        if (response == null) {
            result = TokenInfo(-1, "请求url不是标准链接")
        } else {
            val responseBody: Response? =
                    if (response.isSuccessful && response.body() != null) response
                    else null
            if (responseBody == null) {
                val errormsg: String = response.message()
                response.body()?.close()
                result = TokenInfo(-1, errormsg)
            } else {
                try {
                    val formatResponseResult: String = responseBody.body()!!.string()
                    result = Gson().fromJson(formatResponseResult, TokenInfo::class.java)
                    if (result.checkToken()) {
                        // These are shared global fields, set as a side effect before the token is
                        // returned.
                        WosUploadClient.appId = result.appId
                        WosUploadClient.bucketId = result.bucket
                        WosUploadClient.testDomain = result.uploadDomain
                        result.fileId = newName
                        Log.d(javaClass.simpleName, result.toString())
                        return result
                    } else {
                        return TokenInfo(-1, "解析Token失败: 返回的关键信息为空")
                    }
                } catch (e: Exception) {
                    return TokenInfo(-1, "Token解析出错: " + e.message)
                }
            }
        }
        return result
    }

    override fun upload(getTokenUrl: String, localFilePath: String, serverFileName: String, taskCallBack: ITaskCallBack) {
        this.taskCallBack = taskCallBack
        if (!UploadUtil.isFileExist(localFilePath)) taskCallBack.onFailed(-3, "path指向文件不存在")
        else {
            Observable.create<TokenInfo> {
                // This runs on the io thread. If the check fails, onFailed is called from that
                // thread and nothing is emitted, so startUpload is not reached.
                var tokenInfo = requestToken(getTokenUrl, serverFileName, "4")
                if (tokenInfo.checkTokenAndFileId())
                    it.onNext(tokenInfo)
                else {
                    taskCallBack.onFailed(tokenInfo.errCode ?: -1, tokenInfo.errMsg ?: "")
                }
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        startUpload(localFilePath, it, taskCallBack)
                    }, Consumer {
                        // Exceptions thrown inside the create block, such as ones from
                        // requestToken, arrive here and are reported with code -2.
                        taskCallBack.onFailed(-2, it.message.toString())
                    })
        }
    }

    @Deprecated(message = "未实现，多任务上传请调用MultiUploadFileImpl",
            level = DeprecationLevel.HIDDEN)
    override fun multiUpload(getTokenUrl: String, datas: List<RequestData>, taskCallBack: ITaskCallBack) {
    }


    @Deprecated(message = "不允许外部直接调用，token必须保持服务端下发,包括二次上传和续传,外部调用使用UploadFileImpl.upload(String, String, String, ITaskCallBack)")
    private fun startUpload(localFilePath: String, tokenInfo: TokenInfo, taskCallBack: ITaskCallBack?) {
        // The `!!` holds on this path because upload emits only tokens that passed
        // checkTokenAndFileId.
        val token = tokenInfo.token!!
        val fileName = tokenInfo.fileId!!
        tokenInfo.expire
        val data = WFilePathInfo1(
                localFilePath, token, fileName, 0L
        )
        if (data.checkValid()) {
            // This is passed as both the result listener and the progress listener, so the
            // overrides below receive this task's events.
            val uploadTaskId = WUploadManager.get().uploadAsync(data, this, this)
            if (uploadTaskId.isNullOrEmpty()) {
                taskCallBack?.onFailed(-4, "无效的上传任务")
                return
            }
            // The task id reaches the callback before any progress or result for it.
            taskCallBack?.onPreparing(uploadTaskId)
            return
        }
        taskCallBack?.onFailed(-4, "创建任务时有必选参数为空")
    }

    override fun onUploadFailed(uploadTaskId: String, error: WError) {
        // The callback is notified whatever the error type; the branches below only choose the log
        // text.
        taskCallBack.onFailed(error.errorCode, error.errorMsg)
        if (WUploadManager.get().isTokenExpireError(error)) {
            Log.d(javaClass.simpleName, "失败回调：token过期")
        } else if (WUploadManager.get().isCancelStatusError(error)) {
            Log.d(javaClass.simpleName, "失败回调：任务被取消")
        } else {
            Log.d(javaClass.simpleName, "上传失败或取消!uploadTaskId:" + uploadTaskId + ";error:" + error.errorMsg)
        }
    }

    override fun onUploadSuccess(uploadTaskId: String, url: WUploadManager.WosUrl) {
        taskCallBack.onSuccess(uploadTaskId, url.accessUrl)
    }

    override fun onUploadProgress(uploadTaskId: String, curSize: Long, totalSize: Long) {
        Log.d(javaClass.simpleName, "上传中...uploadTaskId:$uploadTaskId;curSize:$curSize;totalSize:$totalSize")

        // Multiplying before dividing keeps integer precision, for example 512 of 2048 gives 51200
        // / 2048 = 25. This assumes totalSize is positive.
        val per = (curSize * 100 / totalSize).toInt()
        taskCallBack.onProgress(uploadTaskId, per)

    }

    /**
     * Assigned by upload. A listener callback that runs before upload has been called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var taskCallBack: ITaskCallBack
}
