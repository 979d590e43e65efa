/*
 * Adapts an Apache HttpEntity to an OkHttp RequestBody. The content type is parsed from the stored
 * MIME string, and the body is written by copying the whole entity into an in-memory okio Buffer
 * and then draining that buffer into the sink.
 */
package com.dortefen.commoncode.network.rx.engine.volley;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

import org.apache.http.HttpEntity;

public class OkHttpRequestBody extends RequestBody {
    private String mimeType;
    private HttpEntity entity;

    public OkHttpRequestBody(String mimeType, HttpEntity entity) {
        this.mimeType = mimeType;
        this.entity = entity;
    }

    @Override
    public MediaType contentType() {
        // An empty or null MIME string yields a null media type instead of a parse attempt.
        if (TextUtils.isEmpty(mimeType))
            return null;
        return MediaType.parse(mimeType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (entity == null)
            return;
        // The entire entity is held in memory before sending, so memory use grows with the body
        // size.
        Buffer buffer = new Buffer();
        try {
            entity.writeTo(buffer.outputStream());
            sink.writeAll(buffer);
        } finally {
            // The finally block releases the buffer even when the entity or the sink throws.
            buffer.clear();
            buffer.close();
        }
    }
}
