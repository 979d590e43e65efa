package com.dortefen.commoncode.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body as a stream, with the length the server announced (negative when unknown). A
 * null stream reads as empty.
 */
public class RespInputStream extends FilterInputStream {
    public final int length;

    public RespInputStream(InputStream in, int length) {
        super(in != null ? in : new ByteArrayInputStream(new byte[0]));
        this.length = length;
    }

    public RespInputStream(byte[] data) {
        this(new ByteArrayInputStream(data), data.length);
    }

    /**
     * Reads what is left of the body into memory and keeps serving it from there, so the body can
     * be stored (in the cache) and still be read by the one who holds this stream.
     */
    public synchronized byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
        byte[] buffer = new byte[8 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        byte[] bytes = out.toByteArray();
        in = new ByteArrayInputStream(bytes);
        return bytes;
    }
}
