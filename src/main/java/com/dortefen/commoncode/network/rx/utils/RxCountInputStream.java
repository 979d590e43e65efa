/*
 * Wraps an input stream and reports download progress to a listener after each read that returns
 * data. For a resumed download, the bytes already on disk count toward both the read length and
 * the total.
 */
package com.dortefen.commoncode.network.rx.utils;

import com.dortefen.commoncode.network.rx.RxCountListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 返回给用户下载进度消息
 */
public class RxCountInputStream extends FilterInputStream {

    /**
     * 整个资源的总长度
     */
    private long totalLength = 0;

    /**
     * 当前已读取长度
     */
    private long readLength = 0;

    /**
     * 进度监听器
     */
    private RxCountListener listener;

    public RxCountInputStream(InputStream in, long preDownloadSize,
                              long contentLength, RxCountListener listener) {
        super(in);

        // A negative saved size is treated as no saved bytes.
        if (preDownloadSize < 0) {
            preDownloadSize = 0;
        }
        // With 400 bytes saved and 600 still to come the total is 1000, and a first 100-byte read
        // reports 500 of 1000.
        this.totalLength = contentLength + preDownloadSize; // 用于断点续传
        this.readLength = preDownloadSize;

        this.listener = listener;
    }

    public RxCountInputStream(InputStream in, long contentLength, RxCountListener listener) {
        this(in, 0, contentLength, listener);
    }

    @Override
    public int read() throws IOException {
        int temp = in.read();

        // End of stream is neither counted nor reported.
        if (temp != -1) {
            readLength += 1;
            if (listener != null) {
                listener.onDownloadChange(readLength, totalLength);
            }
        }

        return temp;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int temp = in.read(buffer, byteOffset, byteCount);

        if (temp != -1) {
            readLength += temp;
            if (listener != null) {
                listener.onDownloadChange(readLength, totalLength);
            }
        }

        return temp;
    }
}
