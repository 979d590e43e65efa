/*
 * Reports upload progress by routing writeTo through a counting stream; the total is
 * getContentLength() at the time of writing, so parts must be added before the write.
 */
package com.dortefen.commoncode.network.rx.utils;

import com.dortefen.commoncode.network.rx.RxCountListener;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class RxCountMultipartEntity extends MultipartEntity {

    /**
     * 上传进度监听器
     */
    private RxCountListener listener;

    public RxCountMultipartEntity(RxCountListener listener) {
        super();

        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        OutputStream wos = new RxCountOutputStream(outputStream, getContentLength(),
                listener);
        super.writeTo(wos);
    }
}
