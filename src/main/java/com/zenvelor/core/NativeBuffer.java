/*
 * Allocates direct ByteBuffers, whose memory sits outside the Java heap where GL calls can read
 * it; callers cast the Buffer back to ByteBuffer.
 */
package com.zenvelor.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 供GL直接读取的内存块。
 */
public class NativeBuffer {

    public static Buffer allocateNativeBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * 直接内存由GC回收，这里只把缓冲区复位。
     */
    public static void freeNativeBuffer(Buffer buffer) {
        if (buffer != null) {
            // clear only resets position and limit; the bytes stay as they were.
            buffer.clear();
        }
    }
}
