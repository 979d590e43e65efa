/*
 * Uploads a local file to WOS storage in two stages: it first fetches an upload token from a
 * server over HTTP, then starts an asynchronous WUploadManager task and relays its events to an
 * ITaskCallBack. uploadExtension checks that the file exists and runs requestToken on an io thread
 * with RxJava. On the main thread it passes a valid token to uploadWithToken. The class registers
 * itself as both upload and progress listener, so the success, failure and progress methods report
 * through the taskCallBack field, which uploadExtension must set first. Local failure codes are -1
 * for token errors built here, -2 for stream errors, -3 for a missing file and -4 for a task that
 * cannot be created.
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
import io.reactivex.schedulers.Schedulers

import java.util.UUID

/**
 * Extension for upload file with wos.
 */
class UploadFileExtensionImpl : IUploadFile, WUploadManager.OnUploadListener, WUploadManager.OnUploadProgressListener {

    /**
     * Read by every listener method; uploadExtension replaces it on each call, so listener events
     * go to the callback of the most recent call.
     */
    private lateinit var taskCallBack: ITaskCallBack
    /**
     * Only delegates to the IUploadFile default and never sets taskCallBack, so the listener
     * methods here depend on uploadExtension having run.
     */
    override fun multiUpload(getTokenUrl: String, datas: List<RequestData>, taskCallBack: ITaskCallBack) {
        super.multiUpload(getTokenUrl, datas, taskCallBack)
    }


    override fun upload(getTokenUrl: String, localFilePath: String, serverFileName: String, taskCallBack: ITaskCallBack) {
        super.upload(getTokenUrl, localFilePath, serverFileName, taskCallBack)
    }


    override fun requestToken(url: String, fileName: String, businessTag: String): TokenInfo {

        //文件id：UUID加文件名
        val fileId = UUID.randomUUID().toString() + fileName
        // access token获取接口
        val headers = mutableMapOf<String, String>()
        // The generated fileId goes out as the fileName parameter and the business tag as
        // fileType.
        val params = mutableMapOf("fileName" to fileId, "fileType" to businessTag)

        val response = UploadUtil.httpGet(url, headers, params)
        // A null response comes back as error code -1 instead of an exception.
        if (response == null){
            return TokenInfo(-1,"请求url不是标准链接")
        }
        if (!response.isSuccessful || response.body() == null) {
            // Any body is closed before returning, so the response is released even on failure.
            response.body()?.close()
            return TokenInfo(-1, response.message())
        }
        return try {
            // Reading and parsing sit inside the try, so IO or JSON errors become TokenInfo(-1,
            // message) and nothing is thrown to the caller.
            val tokenInfoStr = response.body()!!.string()
            val tokenInfo = Gson().fromJson(tokenInfoStr, TokenInfo::class.java)
            if (tokenInfo.checkToken()) {
                // Stores the values in the shared WosUploadClient fields, so later uploads use the
                // settings from the latest token that passed checkToken.
                WosUploadClient.appId = tokenInfo.appId
                WosUploadClient.bucketId = tokenInfo.bucket
                WosUploadClient.testDomain = tokenInfo.uploadDomain
                // uploadWithToken later uses this fileId as the server file path.
                tokenInfo.fileId = fileId
                // 不打印token本身
                Log.d(javaClass.simpleName, "fileId:${tokenInfo.fileId}")
                tokenInfo
            } else {
                //异常情况
                TokenInfo(-1,"解析Token失败: 返回的关键信息为空" )
            }
        } catch (ex: Exception) {
            TokenInfo(-1,"Token解析出错: ${ex.message}")
        }
    }

    /**
     * upload file.
     *
     * @param getTokenUrl token请求地址
     * @param localFilePath 本地文件完整路径
     * @param fileName file name
     * @param fileType   type in business
     * @param businessTag sent as fileType when requesting the token
     * @param taskCallBack 任务回调
     */
    override fun uploadExtension(getTokenUrl: String, localFilePath: String, fileName: String, fileType: Int, businessTag: Int, taskCallBack: ITaskCallBack) {
        super.uploadExtension(getTokenUrl, localFilePath, fileName, fileType, businessTag, taskCallBack)
        // Stored before any early return, because the listener methods read it once an upload is
        // running.
        this.taskCallBack = taskCallBack

        if (!UploadUtil.isFileExist(localFilePath)) {
            taskCallBack.onFailed(-3, "path指向文件不存在")
            return
        }

        Observable.create<TokenInfo> {
            //request token
            val tokenInfo = requestToken(getTokenUrl, fileName, businessTag.toString())
            // When the check fails, the emitter never calls onNext, so uploadWithToken is skipped
            // and onFailed runs on the io thread, not the main thread.
            if (tokenInfo.checkTokenAndFileId()) {
                //token和fileId都不为空
                it.onNext(tokenInfo)
            } else {
                //返回token的任意一个为空，直接报错
                taskCallBack.onFailed(tokenInfo.errCode ?: -1, tokenInfo.errMsg ?: "")
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    uploadWithToken(localFilePath, it, taskCallBack)
                },
                        {
                            // Exceptions thrown inside the create block arrive here and are
                            // reported with code -2.
                            taskCallBack.onFailed(-2, it.message.toString())
                        })
    }


    /**
     * upload with token
     *
     * @param localFilePath      本地文件完整路径
     * @param tokenInfo  token信息，必传
     * @param taskCallBack 任务回调，返回准备或失败结果
     */


    @Deprecated("不允许外部直接调用，token必须保持服务端下发,包括二次上传和续传,外部调用使用UploadFileImpl.upload(String, String, String, ITaskCallBack)")
    private fun uploadWithToken(localFilePath: String, tokenInfo: TokenInfo, taskCallBack: ITaskCallBack?) {
        //region 初始化各参数
        val wosToken = tokenInfo.token!!
        val serverFilePath = tokenInfo.fileId!!
        tokenInfo.expire

        // takeIf yields null when checkValid is false, which sends control to the elvis branch
        // below with code -4.
        val requestInfo = WFilePathInfo1(localFilePath, wosToken, serverFilePath, 0L).takeIf { it.checkValid() }
        //endregion

        //region 若参数存在空字段，抛出错误提示
        requestInfo
                ?.let {
                    //region 无空则上传
                    val uploadTaskId = WUploadManager.get().uploadAsync(requestInfo, this, this)
                    // A null or empty id means no task was started; otherwise the caller gets the
                    // id through onPreparing, and later listener events carry the same id.
                    if (uploadTaskId.isNullOrEmpty()) {
                        //任务非法
                        taskCallBack?.onFailed(-4, "无效的上传任务")
                    } else
                        taskCallBack?.onPreparing(uploadTaskId)
                    //endregion
                }
                ?: taskCallBack?.onFailed(-4, "创建任务时有必选参数为空")
        //endregion
    }

    /**
     * 上传任务 上传完成/失败 监听
     * 上传完成可以获取结果へ(   ゝ∀･)
     * 上传失败可以进入各种错误判断并针对多种错误进行处理（゜-゜）つロ
     * uploadTaskId 上传任务id
     * error        更为详尽的WError，可以获取各中错误代码和错误码
     */
    override fun onUploadSuccess(uploadTaskId: String, url: WUploadManager.WosUrl) {
        taskCallBack.onSuccess(uploadTaskId, url.getAccessUrl())
    }

    override fun onUploadFailed(uploadTaskId: String, error: WError) {
        // The failure is forwarded before classification, so the branches below only log and do
        // not retry.
        taskCallBack.onFailed(error.errorCode, error.errorMsg)
        if (WUploadManager.get().isTokenExpireError(error)) {
            //token过期情况

            Log.d(javaClass.simpleName, "失败回调：token过期")
        } else if (WUploadManager.get().isCancelStatusError(error)) {
            //任务被取消的情况

           Log.d(javaClass.simpleName, "失败回调：任务被取消")

        } else {
            //一般错误，参考返回的error错误码和错误信息

           Log.d(javaClass.simpleName, "上传失败或取消!uploadTaskId:$uploadTaskId;error:${error.errorMsg}")
        }
    }

    /**
     * 上传任务中 监听(   º △ º)
     * uploadTaskId 上传任务id
     * curSize      已经上传的文件数
     * totalSize    总共需要上传的文件数
     */
    override fun onUploadProgress(uploadTaskId: String, curSize: Long, totalSize: Long) {
        Log.d(javaClass.simpleName, "上传中...uploadTaskId:$uploadTaskId;curSize:$curSize;totalSize:$totalSize")
        // Multiplying before dividing keeps the Long precision: curSize 250 and totalSize 1000
        // give 25000 / 1000 = 25, whereas dividing first would give 0.
        val progress: Int = (100 * curSize / totalSize).toInt()
        taskCallBack.onProgress(uploadTaskId, progress)
    }
}
