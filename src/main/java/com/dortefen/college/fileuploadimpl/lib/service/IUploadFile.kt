/*
 * Declares the upload entry points: one file, one file with a type and business tag, or a batch of
 * RequestData, each given a token URL and a callback.
 */
package com.dortefen.college.fileuploadimpl.lib.service

import com.dortefen.college.fileuploadimpl.lib.model.RequestData
import com.dortefen.college.fileuploadimpl.lib.model.TokenInfo

interface IUploadFile {
    /**
     * The three upload methods default to empty bodies, so an implementer must override each one
     * it supports. Only requestToken, which returns a TokenInfo, has no default.
     */
    fun upload(getTokenUrl: String, localFilePath: String, serverFileName: String, taskCallBack: ITaskCallBack) {}
    fun uploadExtension(getTokenUrl: String, localFilePath: String, fileName: String, fileType: Int, businessTag: Int, taskCallBack: ITaskCallBack) {}
    fun multiUpload(getTokenUrl: String, datas: List<RequestData>, taskCallBack: ITaskCallBack) {}
    fun requestToken(url: String, fileName: String, fileType: String): TokenInfo
}
