/*
 * Wraps an HttpEntity to report upload progress. Each call goes straight to the wrapped entity,
 * except writeTo, which routes the wrapped entity's output through a counting stream. The total
 * reported is the wrapped entity's content length, which HttpEntity allows to be negative when
 * unknown.
 */
package com.dortefen.commoncode.network.rx.utils;

import com.dortefen.commoncode.network.rx.RxCountListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 包装上传的HttpEntity，用于标记上传的进度
 */
public class RxCountEntity implements HttpEntity {

    private HttpEntity wrappedEntity;
    private RxCountListener listener;

    public RxCountEntity(HttpEntity wrapping, RxCountListener listener) {
        wrappedEntity = wrapping;
        this.listener = listener;
    }

    @Override
    public boolean isRepeatable() {
        return wrappedEntity.isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return wrappedEntity.isChunked();
    }

    @Override
    public long getContentLength() {
        return wrappedEntity.getContentLength();
    }

    @Override
    public Header getContentType() {
        return wrappedEntity.getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return wrappedEntity.getContentEncoding();
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // getContent bypasses counting; only writeTo reports progress.
        return wrappedEntity.getContent();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // A new counting stream is made for each write, so a repeatable entity written twice
        // starts counting from zero each time.
        OutputStream wos = new RxCountOutputStream(outputStream, getContentLength(),
                listener);
        wrappedEntity.writeTo(wos);
    }

    @Override
    public boolean isStreaming() {
        return wrappedEntity.isStreaming();
    }

    @Override
    public void consumeContent() throws IOException {
        wrappedEntity.consumeContent();
    }
}
