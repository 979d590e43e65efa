/*
 * Turns a ParamsArrayList into an okhttp request body. getFormEncodingBody sends each usable pair
 * as a form field. getMultipartFormBody sends file values as file parts and other values as text
 * parts, and falls back to a form body when no pair is usable. Both methods skip pairs with a null
 * key or value.
 */
package com.telnetor.sdk.net.okhttp;

import com.telnetor.sdk.net.ParamsArrayList;
import com.telnetor.sdk.net.RequestParams;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 构建请求体：表单（键值对）或 multipart（文件作为文件部分，其余为表单字段）
 */
public class BodyBuilder {

    /**
     * Content type given to every uploaded file part.
     */
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");

    /**
     * Null values are left out; other values are sent as their text.
     */
    public static RequestBody getFormEncodingBody(ParamsArrayList params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (RequestParams param : params) {
                if (param.mKey != null && param.mValue != null) {
                    builder.add(param.mKey, String.valueOf(param.mValue));
                }
            }
        }
        return builder.build();
    }

    public static RequestBody getMultipartFormBody(ParamsArrayList params) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Stays true until a part is added, and decides the fallback below.
        boolean empty = true;
        if (params != null) {
            for (RequestParams param : params) {
                if (param.mKey == null || param.mValue == null) {
                    continue;
                }
                // The part carries the file's own name as its file name.
                if (param.mValue instanceof File) {
                    File file = (File) param.mValue;
                    builder.addFormDataPart(param.mKey, file.getName(), RequestBody.create(STREAM, file));
                } else {
                    builder.addFormDataPart(param.mKey, String.valueOf(param.mValue));
                }
                empty = false;
            }
        }
        // okhttp refuses a multipart body without parts
        return empty ? getFormEncodingBody(params) : builder.build();
    }
}
