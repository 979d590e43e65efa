/*
 * Pool of reusable byte arrays capped by their total size in bytes. Every pooled buffer sits in
 * both lists, one in return order for eviction and one by length for lookup. getBuf takes the
 * smallest fitting buffer or allocates a new one, and returnBuf adds a buffer and then evicts the
 * oldest ones until the total fits.
 */
package com.dortefen.commoncode.network.toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 字节buffer池用于复用
 */
public class ByteArrayPool {

    /** buffers列表按照lru方式排序*/
    private List<byte[]> lruBuffers = new LinkedList<byte[]>();

    /** buffers列表按照大小排序*/
    private List<byte[]> sortedBuffers = new ArrayList<byte[]>(64);

    /** buffer池总大小，达到上限时，会回收 */
    private int currentSize = 0;

    /** buffer池总大小上限. */
    private final int sizeLimit;

    /** 按照大小比较*/
    protected static final Comparator<byte[]> BY_SIZE_COMPARATOR =
            new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };

    /**
     * @param sizeLimit buffer池上限
     */
    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * 从pool中获取拥有一个符合条件的buffer
     *
     * @param len 获取buffer的最小容量
     */
    public synchronized byte[] getBuf(int len) {
        // The first fitting buffer in ascending order is the smallest one, and it may be longer
        // than len; freshly allocated arrays are not counted until returned.
        for (int i = 0; i < sortedBuffers.size(); i++) {
            byte[] buf = sortedBuffers.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                sortedBuffers.remove(i);
                lruBuffers.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * 将buffer返回给池.
     */
    public synchronized void returnBuf(byte[] buf) {
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        lruBuffers.add(buf);
        // binarySearch gives the insertion point for a new length, or an equal-length slot, so
        // sortedBuffers stays ordered.
        int pos = Collections.binarySearch(sortedBuffers, buf, BY_SIZE_COMPARATOR);
        if (pos < 0) {
            pos = -pos - 1;
        }
        sortedBuffers.add(pos, buf);
        currentSize += buf.length;
        trimToSize();
    }

    /**
     * 删除buffers保证在size limit内
     */
    private synchronized void trimToSize() {
        // E.g. limit 4096 holding 3000 bytes: returning 2000 makes 5000, so the older 3000-byte
        // buffer is evicted, leaving 2000.
        while (currentSize > sizeLimit) {
            byte[] buf = lruBuffers.remove(0);
            sortedBuffers.remove(buf);
            currentSize -= buf.length;
        }
    }
}
