package com.dortefen.commoncode.network.toolbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A variation of {@link java.io.ByteArrayOutputStream} that uses a pool of byte[] buffers instead
 * of always allocating them fresh, saving on heap churn.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    private static final int MIN_BUF_SIZE = 256;
    private final ByteArrayPool pool;

    /**
     * Constructs a new {@code PoolingByteArrayOutputStream} with a default size. If more bytes
     * are written to this instance, the buffer grows to twice the required size.
     *
     * @param pool buffer pool that will be used when extending the stream
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, MIN_BUF_SIZE);
    }

    /**
     * Constructs a new {@code PoolingByteArrayOutputStream} with the given size (at least 256).
     * If more bytes are written to this instance, the buffer grows to twice the required size.
     *
     * @param pool buffer pool that will be used when extending the stream
     * @param size initial buffer size
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Never smaller than 256 bytes. The pool may return a larger array than requested.
        buf = pool.getBuf(Math.max(size, MIN_BUF_SIZE));
    }

    @Override
    public void close() throws IOException {
        // The buffer goes back to the pool and is dropped, so writes after close() cannot succeed.
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        // Returns the buffer for streams that were never closed.
        pool.returnBuf(buf);
    }

    /**
     * Ensure that the internal byte array is sufficiently large to hold 'i' more bytes.
     * @param i the number of additional bytes that the internal array needs to be able to hold
     */
    private void ensureCapacity(int i) {
        if (count + i > buf.length) {
            // Asks for double the needed size. For example, count 200 plus a 100-byte write on a
            // 256-byte buffer requests 600. Only count bytes are copied, then the old array goes
            // back to the pool.
            byte[] newbuf = pool.getBuf((count + i) * 2);
            System.arraycopy(buf, 0, newbuf, 0, count);
            pool.returnBuf(buf);
            buf = newbuf;
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Growing here first means the superclass always finds room and never allocates an array
        // outside the pool.
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
