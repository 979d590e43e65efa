/*
 * Keeps cache entries on disk, one file per key, and tracks their sizes in memory for eviction.
 * initialize must run first: it scans the root directory and records the key and length of each
 * file that starts with the magic number. Until then get returns null for every key, because
 * lookups go through the in-memory map. put serializes an entry after pruning least recently used
 * files; get reads it back and removes the file on any mismatch or read error. All public methods
 * but getFileForKey are synchronized on the cache.
 */
package com.dortefen.commoncode.network.toolbox;

import com.dortefen.commoncode.network.Cache;
import com.dortefen.commoncode.network.RespInputStream;
import com.dortefen.commoncode.network.VolleyLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A cache of one file per key under a root directory, dropping the least recently used files when
 * the total passes the size limit. A file holds the entry's fields, its headers, then the body.
 */
public class DiskBasedCache implements Cache {
    /** Used when the size given is zero or negative. */
    private static final int DEFAULT_DISK_USAGE_BYTES = 5 * 1024 * 1024;
    /**
     * Once pruning starts it goes on until the total plus the new body is under 90% of the limit,
     * so a run of puts does not prune on each one.
     */
    private static final float HYSTERESIS_FACTOR = 0.9f;
    /**
     * The first int of each file. initialize deletes a file without it, and get treats such a file
     * as broken.
     */
    private static final int CACHE_MAGIC = 0x20150306;

    /** Key to file size, in access order (least recently used first). */
    private final Map<String, Long> entries = new LinkedHashMap<String, Long>(16, .75f, true);
    /**
     * Sum of the tracked file lengths, header bytes included; putEntry, remove, pruneIfNeeded and
     * clear keep it in step.
     */
    private long totalSize = 0;
    private final File rootDirectory;
    private final int maxCacheSizeInBytes;

    public DiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        this.rootDirectory = rootDirectory;
        // A size of 0 or -1 gives the 5 MB default.
        this.maxCacheSizeInBytes = maxCacheSizeInBytes > 0 ? maxCacheSizeInBytes : DEFAULT_DISK_USAGE_BYTES;
    }

    public DiskBasedCache(File rootDirectory) {
        this(rootDirectory, DEFAULT_DISK_USAGE_BYTES);
    }

    @Override
    public synchronized void initialize() {
        // A missing directory means an empty cache, so there is nothing to scan after creating it.
        if (!rootDirectory.exists()) {
            if (!rootDirectory.mkdirs()) {
                VolleyLog.e("Unable to create cache dir %s", rootDirectory.getAbsolutePath());
            }
            return;
        }
        File[] files = rootDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null) {
            return;
        }
        for (File file : files) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                if (in.readInt() != CACHE_MAGIC) {
                    throw new IOException("not a cache file");
                }
                // Only the key and the file length are kept; get reads the rest when it is asked
                // for.
                putEntry(in.readUTF(), file.length());
            } catch (IOException e) {
                // A file that can't be read or lacks the magic number is deleted.
                file.delete();
            } finally {
                close(in);
            }
        }
    }

    @Override
    public synchronized Entry get(String key) {
        // get (not containsKey) so the key moves to the recently used end
        if (entries.get(key) == null) {
            return null;
        }
        File file = getFileForKey(key);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // The key stored in the file is compared because two keys can hash to the same file
            // name in getFileForKey.
            if (in.readInt() != CACHE_MAGIC || !key.equals(in.readUTF())) {
                throw new IOException("cache file does not match " + key);
            }
            Entry entry = new Entry();
            String etag = in.readUTF();
            // put writes a null etag as an empty string, so an empty one reads back as null.
            entry.etag = etag.length() == 0 ? null : etag;
            entry.serverDate = in.readLong();
            entry.lastModified = in.readLong();
            entry.ttl = in.readLong();
            entry.softTtl = in.readLong();
            int headerCount = in.readInt();
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < headerCount; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            entry.responseHeaders = headers;
            // Length-prefixed body; a truncated file ends in EOFException and is removed below.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            entry.data = new RespInputStream(data);
            return entry;
        } catch (IOException e) {
            VolleyLog.d("%s: %s", file.getAbsolutePath(), e.toString());
            // Dropping the key keeps the map from pointing at a file that can't be read.
            remove(key);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Stores the entry. Its body stream is read to the end here, and stays readable from the start
     * for whoever else holds it.
     */
    @Override
    public synchronized void put(String key, Entry entry) {
        File file = getFileForKey(key);
        DataOutputStream out = null;
        try {
            byte[] data = entry.data != null ? entry.data.toBytes() : new byte[0];
            // Only the body length is counted here, not the header bytes the file adds.
            pruneIfNeeded(data.length);
            // The directory may have been removed since initialize.
            if (!rootDirectory.exists()) {
                rootDirectory.mkdirs();
            }
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(CACHE_MAGIC);
            out.writeUTF(key);
            out.writeUTF(entry.etag == null ? "" : entry.etag);
            out.writeLong(entry.serverDate);
            out.writeLong(entry.lastModified);
            out.writeLong(entry.ttl);
            out.writeLong(entry.softTtl);
            Map<String, String> headers = entry.responseHeaders;
            out.writeInt(headers == null ? 0 : headers.size());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    out.writeUTF(header.getKey());
                    out.writeUTF(header.getValue() == null ? "" : header.getValue());
                }
            }
            out.writeInt(data.length);
            out.write(data);
            // Closed before measuring, so file.length() includes the flushed buffer.
            out.close();
            out = null;
            putEntry(key, file.length());
        } catch (IOException e) {
            VolleyLog.d("Could not write %s: %s", file.getAbsolutePath(), e.toString());
            // Closed before the delete so the half-written file can be removed; out is nulled so
            // finally does not close it again.
            close(out);
            out = null;
            file.delete();
        } finally {
            close(out);
        }
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        // get also marks the key as recently used; put then rewrites the whole file with the
        // changed times, body and headers unchanged.
        Entry entry = get(key);
        if (entry != null) {
            entry.softTtl = 0;
            if (fullExpire) {
                entry.ttl = 0;
            }
            put(key, entry);
        }
    }

    @Override
    public synchronized void remove(String key) {
        // The file is deleted even when the key is not tracked.
        getFileForKey(key).delete();
        Long size = entries.remove(key);
        if (size != null) {
            totalSize -= size;
        }
    }

    @Override
    public synchronized void clear() {
        // Deletes every file in the directory, not only those this cache wrote.
        File[] files = rootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        entries.clear();
        totalSize = 0;
    }

    public File getFileForKey(String key) {
        // The hash of each half, joined as decimals: "abcd" gives "ab".hashCode() 3105 and
        // "cd".hashCode() 3169, so the file "31053169". A negative hash keeps its minus sign.
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return new File(rootDirectory, localFilename);
    }

    private void pruneIfNeeded(int neededSpace) {
        // Example with a 1000-byte limit: a total of 950 and a 100-byte body gives 1050 ≥ 1000.
        // The oldest entries are dropped until total + 100 < 900, that is, until the total is
        // under 800.
        if (totalSize + neededSpace < maxCacheSizeInBytes) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = entries.entrySet().iterator();
        // Oldest first, since entries is in access order. If every entry goes and the body alone
        // still exceeds the limit, the loop simply ends.
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            getFileForKey(entry.getKey()).delete();
            totalSize -= entry.getValue();
            iterator.remove();
            if (totalSize + neededSpace < maxCacheSizeInBytes * HYSTERESIS_FACTOR) {
                break;
            }
        }
    }

    private void putEntry(String key, long size) {
        // Replacing a key adjusts the total by the difference: 300 bytes then 200 bytes for one
        // key leaves 200, not 500.
        Long old = entries.put(key, size);
        totalSize += size - (old == null ? 0 : old);
    }

    /**
     * A failure on close is ignored.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
