package com.dortefen.mis.router.apt;

import com.dortefen.college.fileuploadimpl.providers.CancelUploadProvider;
import com.dortefen.college.fileuploadimpl.providers.FileUploadExtensionProvider;
import com.dortefen.college.fileuploadimpl.providers.FileUploadProvider;
import com.dortefen.college.fileuploadimpl.providers.MultiUploadProvider;
import com.dortefen.mobile.middle.mis.base.route.table.RouteTable;

import java.util.Map;

public class FileuploadimplRouteTable implements RouteTable {

    @Override
    public void handle(Map<String, Class<?>> map) {
        map.put("college://upload/cancelTask", CancelUploadProvider.class);
        map.put("college://upload/uploadFile", FileUploadProvider.class);
        // uploadFileExtension is a separate key from uploadFile, so the two resolve to different
        // providers even though one name extends the other.
        map.put("college://upload/uploadFileExtension", FileUploadExtensionProvider.class);
        map.put("college://upload/multiUpload",MultiUploadProvider.class);
    }
}
