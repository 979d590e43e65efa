/*
 * Entry point that forwards single, extended and batch uploads and cancellations to four service
 * objects, and gives every upload the same token endpoint, TOKEN_URL. Callers must go through
 * get(), because the constructor is private. Each get() call rereads appId and bucketId from app
 * metadata and then returns one lazily created instance. Results and status arrive through
 * ITaskCallBack, using the codes defined in the companion.
 */
package com.dortefen.college.fileuploadimpl.lib.expose

import com.dortefen.college.fileuploadimpl.lib.model.RequestData
import com.dortefen.college.fileuploadimpl.lib.responsityimpl.CancelTaskImpl
import com.dortefen.college.fileuploadimpl.lib.responsityimpl.MultiUploadFileImpl
import com.dortefen.college.fileuploadimpl.lib.responsityimpl.UploadFileExtensionImpl
import com.dortefen.college.fileuploadimpl.lib.responsityimpl.UploadFileImpl
import com.dortefen.college.fileuploadimpl.lib.service.ICancelTask
import com.dortefen.college.fileuploadimpl.lib.service.ITaskCallBack
import com.dortefen.college.fileuploadimpl.lib.service.IUploadFile
import com.dortefen.college.fileuploadimpl.util.UploadUtil

class WosUploadClient private constructor(
    val mUploadFile: IUploadFile,
    val mMultiUploadFile: IUploadFile,
    val mCancelTask: ICancelTask,
    val mUploadExtensionFile: IUploadFile
) {
    fun upload(localFilePath: String, serverFileName: String, taskCallback: ITaskCallBack) {
        mUploadFile.upload(TOKEN_URL, localFilePath, serverFileName, taskCallback)
    }

    /**
     * Extended upload adds fileType and businessTag, and it calls uploadExtension on the extension
     * service rather than the plain upload service.
     */
    fun upload(
            path: String,
            fileName: String,
            fileType: Int,
            businessTag: Int,
            taskCallback: ITaskCallBack
    ) {
        mUploadExtensionFile.uploadExtension(TOKEN_URL, path, fileName, fileType, businessTag,
                taskCallback)
    }

    /**
     * Uploads every RequestData in the list as one batch through the multi-upload service.
     */
    fun multiUpload(dataList: MutableList<RequestData>, taskCallback: ITaskCallBack) {
        mMultiUploadFile.multiUpload(TOKEN_URL, dataList, taskCallback)
    }

    fun cancel(taskId: String, taskCallback: ITaskCallBack) {
        mCancelTask.cancel(taskId, taskCallback)
    }

    fun cancelAll(taskCallback: ITaskCallBack) {
        mCancelTask.cancelAll(taskCallback)
    }

    companion object {
        @JvmField
        var serverDomain: String? = null
        @JvmField
        var bucketId: String? = null
        @JvmField
        var appId: String? = ""

        /**
         * Non-negative codes mean success or in progress, and each negative code names one kind of
         * failure.
         */
        const val CODE_SUCCESS = 0
        const val CODE_IN_PROGRESS = 1

        const val CODE_CANCELLED = -1
        const val CODE_FAILED = -2
        const val CODE_UPLOAD_ERROR = -3
        const val CODE_TOKEN_ERROR = -4
        const val CODE_PARAM_ERROR = -5
        const val CODE_NETWORK_ERROR = -6
        const val CODE_TIMEOUT = -7

        /**
         * Read once when the companion is initialized: the system property, when set, replaces the
         * default base, and then the token path is appended.
         */
        @JvmField val TOKEN_URL: String = System.getProperty("jiuyetong.wos", "https://api.example") + "/recruitment/wos/token"
        @JvmField var testDomain: String? = "http://test.example"

        private var instance: WosUploadClient? = null

        /**
         * Built on the first call and reused afterwards, so the non-null assertion in get() holds.
         */
        private fun getOrCreateInstance(): WosUploadClient? {
            if (instance == null) {
                instance = WosUploadClient(
                        UploadFileImpl(),
                        MultiUploadFileImpl(),
                        CancelTaskImpl(),
                        UploadFileExtensionImpl()
                )
            }
            return instance
        }

        @JvmStatic
        fun get(): WosUploadClient {
            // Refreshed from app metadata on every get() call, before the instance is returned.
            appId = UploadUtil.getMetaDataFromApp("WOS_APP_ID")
            bucketId = UploadUtil.getMetaDataFromApp("WOS_BUCKET_ID")
            return getOrCreateInstance()!!
        }
    }
}
