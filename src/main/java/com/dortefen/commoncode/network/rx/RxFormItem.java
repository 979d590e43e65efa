/*
 * Describes one multipart part, backed either by a File or by a byte array, with its form field
 * name, file name and content type. RxRequest builds these through its addFile and addBytes
 * methods.
 */
package com.dortefen.commoncode.network.rx;

import android.text.TextUtils;

import java.io.File;

public class RxFormItem {
    private String formName;
    private String fileName;

    private File file;

    private String contentType;

    private byte[] data;

    public RxFormItem(String name, String fileName, File file, String contentType) {
        this.formName = name;
        this.fileName = fileName;
        this.file = file;
        this.contentType = contentType;

        // An empty file name falls back to the file's own name, so file must not be null in that
        // case.
        if (TextUtils.isEmpty(this.fileName)) {
            this.fileName = file.getName();
        }
        if (TextUtils.isEmpty(this.contentType)) {
            this.contentType = "application/octet-stream";
        }
    }

    public RxFormItem(String name, File file, String contentType) {
        this(name, null, file, contentType);
    }

    public RxFormItem(String name, File file) {
        this(name, null, file, null);
    }

    /**
     * Byte-backed parts keep the given array, do not default the file name, which may stay null,
     * and leave file null.
     */
    public RxFormItem(String name, String fileName, byte[] data, String contentType) {
        this.fileName = fileName;
        this.formName = name;
        this.data = data;
        this.contentType = contentType;
        if (TextUtils.isEmpty(this.contentType)) {
            this.contentType = "application/octet-stream";
        }
    }

    public RxFormItem(String name, String fileName, byte[] data) {
        this(name, fileName, data, null);
    }

    public String getFormName() {
        return formName;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }
}
