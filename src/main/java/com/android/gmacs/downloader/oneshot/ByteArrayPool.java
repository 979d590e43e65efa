/*
 * Keeps returned byte arrays for reuse, bounded by a total byte limit. Two lists hold the same
 * arrays: buffersBySize, sorted by length for lookup, and recentBufs, in order of return for
 * eviction. Every add or remove updates both lists and currentSize, and the public methods are
 * synchronized.
 */
package com.android.gmacs.downloader.oneshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * ByteArrayPool是一个缓冲字节数组的池。用作减少垃圾收集。
 */
public class ByteArrayPool {
    /** 所有缓冲区的存放区*/
    private List<byte[]> recentBufs;
    /** 按大小排序的缓冲区 */
    private List<byte[]> buffersBySize;
    /** 总共存储的字节 */
    private int currentSize;
    /** 存储的最大字节数  */
    private final int sizeLimit;
    /** 比较的buf长度 */
    protected static final Comparator<byte[]> BUF_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };
    /**
     * @param sizeLimit 提供的最大的存放的数量。
     */
    public ByteArrayPool(int sizeLimit) {
        recentBufs = new LinkedList<byte[]>();
        buffersBySize = new ArrayList<byte[]>(64);
        currentSize = 0;
        this.sizeLimit = sizeLimit;
    }

    /**
     * 当控制超过最大容量时将会裁剪内存空间。
     */
    private synchronized void trim() {
        // Drops the oldest returned buffers first until the total fits. For example, with a limit
        // of 4096 holding 1024 then 2048, returning another 2048 gives 5120, so the 1024 is
        // dropped and 4096 remains.
        while (currentSize > sizeLimit) {
            // 移除第一个元素
            byte[] buf = recentBufs.remove(0);
            // 从buffers中移除元素
            buffersBySize.remove(buf);
            // 降低总的存储长度
            currentSize -= buf.length;
        }
    }

    /**
     * @param len 缓冲区最小的数组长度，长度必定不小于这个参数
     * @return 符合条件的缓冲区，如果无法找到将会new一个长度为len的缓冲区返回。
     */
    public synchronized byte[] getBuf(int len) {
        // The list is sorted ascending, so the first match is the smallest buffer at least len
        // long. A miss allocates a new array, which is not counted until it is returned.
        for (int i = 0; i < buffersBySize.size(); i++) {
            byte[] buf = buffersBySize.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                // 移除该元素
                buffersBySize.remove(i);
                // 从recentBufs中移除该元素
                recentBufs.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * 将缓冲区归还到池中
     * buf 需要返回到池中的buf
     */
    public synchronized void returnBuf(byte[] buf) {
        // Arrays longer than the whole limit are never kept.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        //放到recentBufs的末尾
        recentBufs.add(buf);
        //二分查找查buf的下标位置，若找到则返回其数组下标。若找不到则返回-(插入位置)-1
        int pos = Collections.binarySearch(buffersBySize, buf, BUF_COMPARATOR);
        // On an equal length the index of that match is used; on a miss the insertion point is
        // decoded. Either way the list stays sorted.
        if (pos < 0) {
            pos = -pos - 1;
        }
        //将该元素插入buffersBySize的pos位置
        buffersBySize.add(pos, buf);
        //累加总长度
        currentSize += buf.length;
        //监测是否超过最大容量，如果超过最大容量将会裁剪内存空间
        trim();
    }
}
