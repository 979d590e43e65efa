/*
 * Wraps an output stream, counts the bytes written and reports the running count and the total to
 * a listener after each write.
 */
package com.dortefen.commoncode.network.rx.utils;

import com.dortefen.commoncode.network.rx.RxCountListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 用于统计上传数据过程中的进度
 */
public class RxCountOutputStream extends FilterOutputStream {

    /**
     * 整个资源的总长度
     */
    private long totalLength = -1;

    /**
     * 已写入长度
     */
    private long writtenLength = 0;

    /**
     * 进度监听器
     */
    private RxCountListener listener;

    public RxCountOutputStream(OutputStream out, long contentLength, RxCountListener listener) {
        super(out);

        // The total may be negative when the entity length is unknown; it is passed to the
        // listener as it is.
        this.totalLength = contentLength; // 总资源长度
        this.listener = listener;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The whole range goes to the wrapped stream at once instead of through
        // FilterOutputStream's per-byte loop. write(byte[]) delegates here, so whole-array writes
        // are counted too: with a total of 1000, two 256-byte writes report 256, then 512.
        this.out.write(buffer, offset, length);
        this.writtenLength = this.writtenLength + length;
        if (this.listener != null) {
            this.listener.onUploadChange(writtenLength, totalLength);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        writtenLength += 1;
        if (listener != null) {
            listener.onUploadChange(writtenLength, totalLength);
        }
    }
}
