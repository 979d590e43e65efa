package com.dortefen.college.fileuploadapi.routerpath;

public class UploadProviderPath {

    private final static String basePath = "college://upload/";

    public final static String uploadFilePath = basePath + "uploadFile";  //上传文件

    public final static String multiUploadPath = basePath + "multiUpload"; //批量上传文件

    public final static String cancelTaskPath = basePath + "cancelTask"; //取消上传任务

    public final static String uploadFileExtensionPath = basePath + "uploadFileExtension"; //上传文件扩展版

}
