/*
 * Loads a bundle's manifest.json from disk, parses it into a Manifest and keeps the most recent
 * results in a small in-memory FIFO keyed by bundle id. getManifest scans the cache first, so a
 * hit is emitted without any disk access. On a miss the chain resolves the path through
 * getManifestFilePath, reads and parses the file on the IO scheduler, and caches only successful
 * parses. clearOldCache drops a bundle's entries so the next getManifest re-reads its file, and
 * the queue is a concurrent collection shared by every caller.
 */
package com.dortefen.rn.strategy

import com.dortefen.rn.utils.RNFileReader
import org.json.JSONException
import rx.Observable
import rx.schedulers.Schedulers
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.Queue

/**
 * 读取manifest.json文件，解析成{@link Manifest}对象
 */
object ManifestFileManager {
    /**
     * When the cache already holds this many entries, the head (oldest insert) is polled before a
     * new one is offered; e.g. a sixth bundle evicts the first cached one.
     */
    private const val MAX_CACHE_SIZE = 5
    /**
     * Lookups never reorder entries, so eviction follows insertion order, not use.
     */
    private val cacheQueue: Queue<Pair<String, Manifest>> = ConcurrentLinkedQueue()

    /**
     * 根据bundleId获取Manifest Observable
     */
    fun getManifest(bundleId: String?): Observable<Manifest?> {
        if (bundleId != null) {
            // Linear scan in insertion order; the first entry with a matching id wins.
            for (pair in cacheQueue) {
                if (pair.first == bundleId) {
                    return Observable.just(pair.second)
                }
            }
            // The seed value is ignored and only starts the chain; subscribeOn moves the lookup,
            // read and parse onto the IO scheduler.
            return Observable.just(0)
                    .subscribeOn(Schedulers.io())
                    .map { getManifestFilePath(bundleId) }
                    .map<Manifest?> { file ->
                        if (file != null && file.exists()) {
                            try {
                                val manifest = Manifest()
                                manifest.parse(RNFileReader().readContent(file))
                                return@map manifest
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        null
                    }
                    .map { manifest ->
                        if (manifest != null) {
                            if (cacheQueue.size >= MAX_CACHE_SIZE) {
                                cacheQueue.poll()
                            }
                            cacheQueue.offer(Pair(bundleId, manifest))
                            return@map manifest
                        }
                        null
                    }
        }

        // A null bundleId emits null and touches neither the disk nor the cache.
        return Observable.just(null)
    }

    fun getManifestFilePath(mainBundleID: String?): File {
        val path = BundleFileManager.getInstance().getbuzBundleParentPath(mainBundleID)
        return File(BundleFileManager.buildPath(path, "manifest.json"))
    }

    /**
     * 根据bundleid清除该bundleid对应的cache
     *
     * @param bundleId bundleid
     */
    fun clearOldCache(bundleId: String?) {
        // An explicit iterator allows removal while walking; every entry with the id goes, and a
        // null id matches nothing because cached keys are non-null.
        val it = cacheQueue.iterator()
        while (it.hasNext()) {
            val node = it.next()
            if (node.first == bundleId) {
                it.remove()
            }
        }
    }
}
