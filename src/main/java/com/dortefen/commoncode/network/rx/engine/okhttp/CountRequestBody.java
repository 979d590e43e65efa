/*
 * Wraps a RequestBody so that writing it reports upload progress. writeTo routes the bytes through
 * a CountingSink, which forwards each write and then passes the running total and the body length
 * to the listener. Content type and length come straight from the wrapped body.
 */
package com.dortefen.commoncode.network.rx.engine.okhttp;

import com.dortefen.commoncode.network.rx.RxCountListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class CountRequestBody extends RequestBody {
    private RequestBody body;
    private RxCountListener listener;

    public CountRequestBody(RequestBody body, RxCountListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
        body.writeTo(bufferedSink);
        // The flush pushes bytes still held in the Okio buffer through CountingSink, so the last
        // progress report happens before writeTo returns.
        bufferedSink.flush();
    }

    private class CountingSink extends ForwardingSink {
        private long totalWritten;
        private long contentLength;

        public CountingSink(Sink delegate) {
            super(delegate);
            this.totalWritten = 0;
            this.contentLength = 0;
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // The length is looked up lazily on the first write, and again on any later write
            // while it is still 0.
            if (contentLength == 0) {
                contentLength = CountRequestBody.this.contentLength();
            }
            totalWritten += byteCount;
            if (listener != null) {
                listener.onUploadChange(totalWritten, contentLength);
            }
        }
    }

}
