/*
 * Pumps bytes from an input stream to an output stream through a buffer borrowed from
 * ByteArrayPool, reporting each chunk, the end and any error to a Callback. write closes both
 * streams and returns the buffer when it finishes, whatever the outcome.
 */
package com.android.gmacs.downloader.resumable;

import java.io.InputStream;
import java.io.OutputStream;

public class PoolingByteArrayOutputStream {

    /**
     * Volatile so a terminate call from any thread is seen by the copy loop.
     */
    private volatile boolean terminated = false;

    private byte[] buffer = null;
    private OutputStream output;
    private InputStream input;

    public PoolingByteArrayOutputStream(InputStream input, OutputStream output) {
        if (null == output || null == input) return;
        this.output = output;
        this.input = input;
    }

    public void close() {
        try {
            terminate();
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ByteArrayPool.getInstance().returnBuf(buffer);
        }
    }

    public void terminate() {
        terminated = true;
    }

    public void write(Callback callback) {
        try {
            buffer = ByteArrayPool.getInstance().getBuf();
            // Stops at end of stream, when read returns -1 or 0, or when terminated.
            while (!terminated) {
                int len = input.read(buffer);
                if (len <= 0) break;
                output.write(buffer, 0, len);
                output.flush();
                if (callback != null) {
                    callback.onWriting(len);
                }
            }
            // onFinish is skipped after terminate, so a stopped copy reports neither success nor
            // error.
            if (!terminated && callback != null) {
                callback.onFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError();
            }
        } finally {
            try {
                input.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteArrayPool.getInstance().returnBuf(buffer);
        }
    }

    public interface Callback {
        void onWriting(long length);

        void onError();

        void onFinish();
    }
}
