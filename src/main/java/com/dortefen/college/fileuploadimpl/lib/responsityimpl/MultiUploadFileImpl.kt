/*
 * Uploads a batch of local files and reports one combined result. For each entry it fetches an
 * upload token over HTTP on the IO dispatcher, starts an asynchronous WUploadManager upload, and
 * collects one MultiTaskResponse per entry into that call's Batch. Upload callbacks find their
 * batch and file name through maps keyed by the task id that uploadAsync returns. Once a batch
 * holds as many results as entries, it goes to the caller's callback: as success if any entry has
 * code 0, otherwise as failure. A valid token response also overwrites the shared appId, bucketId
 * and testDomain on WosUploadClient.
 */
package com.dortefen.college.fileuploadimpl.lib.responsityimpl

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dortefen.college.fileuploadimpl.lib.expose.WosUploadClient
import com.dortefen.college.fileuploadimpl.lib.model.MultiTaskResponse
import com.dortefen.college.fileuploadimpl.lib.model.RequestData
import com.dortefen.college.fileuploadimpl.lib.model.TokenInfo
import com.dortefen.college.fileuploadimpl.lib.model.WFilePathInfo1
import com.dortefen.college.fileuploadimpl.lib.service.ITaskCallBack
import com.dortefen.college.fileuploadimpl.lib.service.IUploadFile
import com.dortefen.college.fileuploadimpl.util.UploadUtil
import com.dortefen.wos.WError
import com.dortefen.wos.WUploadManager
import java.io.IOException
import java.util.UUID
import kotlin.DeprecationLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

class MultiUploadFileImpl : IUploadFile, WUploadManager.OnUploadListener,
    WUploadManager.OnUploadProgressListener {

    // Each multiUpload call keeps its own batch, so a second call on the shared instance does not
    // reset an earlier one that is still uploading.
    private class Batch(val expectedCount: Int /* 预期任务数目 */, val mTaskCallBack: ITaskCallBack) {
        /**
         * Grows by one per finished entry; addResult compares its size to expectedCount after each
         * add.
         */
        val resultList: MutableList<MultiTaskResponse> = mutableListOf() // 结果集合
    }
    /**
     * Maps an upload task id to the server file name used in that task's result.
     */
    private val fileNameByTaskId: MutableMap<String,String> = mutableMapOf()
    /**
     * The success or failure callback removes the entry, so each task id adds its result once.
     */
    private val batchByTaskId: MutableMap<String,Batch> = mutableMapOf()
    private var gson: Gson? = null

    /**
     * Runs the multiUpload loop on the main dispatcher; token requests switch to the IO
     * dispatcher.
     */
    var taskScope = MainScope()

    /**
     * 获取token
     */
    override fun requestToken(url: String, fileName: String, fileType: String): TokenInfo {
        var tokenInfo: TokenInfo
        // The random UUID prefix makes the server name unique, so a.jpg becomes a UUID followed by
        // a.jpg; this value is returned as fileId.
        val fileId = UUID.randomUUID().toString()+fileName
        val headersMap = LinkedHashMap<String, String>()
        val paramsMap: MutableMap<String, String> = LinkedHashMap()
        paramsMap["fileName"] = fileId
        paramsMap["fileType"] = fileType
        // A request that fails on the network becomes this file's failed result; thrown, it would
        // end the upload coroutine and the app.
        val resp: Response = try {
            UploadUtil.httpGet(url, headersMap, paramsMap)
        } catch (ex: IOException) {
            return TokenInfo(-1,"Token请求失败: ${ex.message}")
        } ?: return TokenInfo(-1,"请求url不是标准链接")
        // Any parse error, including a body that is not JSON, becomes an error TokenInfo instead
        // of escaping.
        return try {
            if (resp.isSuccessful && resp.body() != null) {
                val result = resp.body()!!.string()
                tokenInfo = Gson().fromJson(result, TokenInfo::class.java)
                // Only a token passing checkToken updates the shared client fields and gets the
                // fileId attached; otherwise an error TokenInfo replaces it.
                if (tokenInfo.checkToken()) {
                    WosUploadClient.appId = tokenInfo.appId
                    WosUploadClient.bucketId = tokenInfo.bucket
                    WosUploadClient.testDomain = tokenInfo.uploadDomain
                    tokenInfo.fileId = fileId
                    Log.d(javaClass.simpleName, tokenInfo.toString())
                } else {
                    tokenInfo = TokenInfo(-1,"解析Token失败: 返回的关键信息为空")
                }
                tokenInfo
            } else {
                // Closes the unsuccessful response; its message becomes the error text.
                resp.close()
                TokenInfo(-1,resp.message())
            }
        } catch (ex: Exception) {
            TokenInfo(-1,"Token解析出错: ${ex.message}")
        }
    }

    /**
     * 单任务上传：未实现，单任务上传请调用UploadFileImpl
     */
    @Deprecated(message = "未实现，单任务上传请调用UploadFileImpl", level = DeprecationLevel.HIDDEN)
    override fun upload(getTokenUrl: String, localFilePath: String, serverFileName: String,taskCallBack: ITaskCallBack) {
        //no use
    }

    /**
     * 多任务上传
     */
    override fun multiUpload(getTokenUrl: String, datas: List<RequestData>, taskCallBack: ITaskCallBack) {
        // Results are dispatched only when resultList reaches this count, so each entry of datas
        // must add exactly one result; an empty list dispatches at once.
        val batch = Batch(datas.size, taskCallBack)
        if (datas.isEmpty()) {
            dispatchResults(batch)
            return
        }
        try{
            // Entries run in order. Each one suspends only while its token is fetched, and the
            // upload itself then proceeds asynchronously, so several uploads can be in flight.
            taskScope.launch {
                for (data in datas) {
                    if (UploadUtil.isFileExist(data.path)) {
                        actionUpload(getTokenUrl, data.path, data.fileName, batch)
                    } else {
                        // A missing file still adds a result (-3), so the batch can reach its
                        // expected count.
                        addResult(batch, MultiTaskResponse(-3,data.fileName,null,"任务:${data.fileName}的path指向文件不存在"))
                    }
                }
            }
        }catch(ex: Exception){
            Log.e(MultiUploadFileImpl::class.java.simpleName, ex.message?:"")
        }
    }

    private suspend fun actionUpload(getTokenUrl: String, localFilePath: String, serverFileName: String,batch: Batch) {
        Log.d("-----**: ","进入actionUpload，任务："+serverFileName)
        val tokenInfo = withContext(Dispatchers.IO){
            // File type is "4" for every entry.
            requestToken(getTokenUrl, serverFileName, "4")
        }
        // Needs both the token and the fileId set by requestToken; a failed token passes its own
        // code and message, defaulting to -1.
        if(tokenInfo.checkTokenAndFileId()){
            WFilePathInfo1(localFilePath,tokenInfo.token!!,tokenInfo.fileId!!,0L)
                .takeIf { it.checkValid() }?.let {
                    Log.d("-----**: ","调用uploadAsync，任务："+serverFileName)
                    var uploadTaskId = WUploadManager.get().uploadAsync(it,this,this)
                    // Both maps are filled before the empty-id check, so callbacks for this id can
                    // look up the file name and batch.
                    fileNameByTaskId.put(uploadTaskId,serverFileName)
                    batchByTaskId.put(uploadTaskId,batch)
                    if(!uploadTaskId.isNullOrEmpty()){
                        return // 成功等待回调
                    } else {
                        addResult(batch, MultiTaskResponse(-4,serverFileName,null,"无效的上传任务"))
                    }
                } ?: run {
                    addResult(batch, MultiTaskResponse(-4,serverFileName,null,"创建任务时有必选参数为空"))
                }
        }else{
            addResult(batch, MultiTaskResponse(tokenInfo.errCode?:-1,serverFileName,null,tokenInfo.errMsg?:""))
        }

    }

    override fun onUploadFailed(uploadTaskId: String, error: WError) {

        if (WUploadManager.get().isTokenExpireError(error)) {
            Log.d(
                javaClass.simpleName,
                "任务" + uploadTaskId + " 失败回调：" + "token过期"
            )
        } else if (WUploadManager.get().isCancelStatusError(error)) {
            Log.d(
                javaClass.simpleName,
                "任务" + uploadTaskId + " 失败回调：" + "任务被取消"
            )
        }
        else {
            Log.d(javaClass.simpleName, "任务" + uploadTaskId + " " + "上传失败或取消!uploadTaskId:"  + uploadTaskId + ";error:" + error.errorMsg)
        }
        // The callbacks assert that the id is in both maps, which actionUpload fills after
        // uploadAsync returns.
        addResult(batchByTaskId.remove(uploadTaskId)!!, MultiTaskResponse(error.errorCode,fileNameByTaskId.get(uploadTaskId)!!,null,error.errorMsg))
    }

    override fun onUploadSuccess(uploadTaskId: String, url: WUploadManager.WosUrl) {
        addResult(batchByTaskId.remove(uploadTaskId)!!, MultiTaskResponse(0,fileNameByTaskId.get(uploadTaskId)!!,url.accessUrl,null))
    }

    /**
     * Progress is ignored; only final results are reported.
     */
    override fun onUploadProgress(uploadTaskId: String, curSize: Long, totalSize: Long) {
    }

    /**
     * 将结果集合在一起进行处理
     */
    private fun addResult(batch: Batch, response: MultiTaskResponse) {
        batch.resultList.add(response)
        // Exact equality makes dispatch happen once; with 3 entries, it happens on the third
        // result.
        if(batch.resultList.size == batch.expectedCount){
            dispatchResults(batch)
        }
    }

    /**
     * 处理结果集回调业务方
     */
    private fun dispatchResults(batch: Batch) {
        val resultList = batch.resultList
        if(gson == null){
            gson = GsonBuilder().serializeNulls().create()
        }
        val successList = resultList.filter { it.code == 0 }
        // A batch with at least one success goes to onMultiSuccess with the full list, failures
        // included, so results with codes 0 and -3 are dispatched as success.
        if(successList.isNotEmpty()){
            batch.mTaskCallBack.onMultiSuccess(resultList)
        }else{
            batch.mTaskCallBack.onMultiFail(resultList)
        }
    }
}
