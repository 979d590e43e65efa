/*
 * Tests NetWorkApi's request-level caching against the stub server, then DiskBasedCache on its
 * own. The fetch helper reads the response stream as UTF-8 text, and the server's numbered bodies
 * and hit counts show whether the network or the cache answered. The cache rules covered are
 * serving a fresh entry only when the flag asks for it, never storing no-cache answers, and
 * revalidating an expired entry with its ETag. The direct DiskBasedCache tests check persistence
 * across instances, soft and hard invalidation, removal and eviction by least recent use.
 */
package com.dortefen.commoncode.network.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dortefen.commoncode.network.Cache;
import com.dortefen.commoncode.network.RespInputStream;
import com.dortefen.commoncode.network.rx.RxHttpEngineBuilder;
import com.dortefen.commoncode.network.rx.utils.RxIoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import stubs.network.HttpStubServer;

/** Job 3 and the cache rules: what NetWorkApi serves from its disk cache, and when. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkApiCacheTest {
    private HttpStubServer server;
    private NetWorkApi api;

    @Before
    public void setUp() throws Exception {
        server = new HttpStubServer().startServer();
        new RxHttpEngineBuilder(RuntimeEnvironment.getApplication()).build();
        // Every request gets the X-App header, which the first test checks reached the server.
        api = new NetWorkApi(RuntimeEnvironment.getApplication(), new ICommonHeader() {
            @Override
            public Map<String, String> get(String url) {
                return Collections.singletonMap("X-App", "college");
            }
        }, "cache-test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String fetch(String path, boolean useCache) throws Exception {
        // The second argument chooses whether the disk cache may answer; the result is cast to
        // RespInputStream, which the request body type is set to.
        RespInputStream body = (RespInputStream) api.request(new BytesRequest<RespInputStream>(server.url(path)), useCache);
        return new String(RxIoUtils.getBytes(body), StandardCharsets.UTF_8);
    }

    @Test
    public void freshEntryIsServedFromCacheOnlyWhenAskedFor() throws Exception {
        assertEquals("cached body 1", fetch("/cached", true));
        assertEquals("college", server.lastHeader("/cached", "X-App"));
        // max-age=600: the second call is answered by the cache, the server sees no request
        assertEquals("cached body 1", fetch("/cached", true));
        assertEquals(1, server.hits("/cached"));
        // without the cache flag the network is asked
        assertEquals("cached body 2", fetch("/cached", false));
        // With the flag off, the request goes to the network even though a fresh entry exists, and
        // the server's counter moves to body 2.
        assertEquals(2, server.hits("/cached"));
    }

    @Test
    public void noCacheAnswersAreNeverStored() throws Exception {
        assertEquals("fresh body 1", fetch("/nocache", true));
        // Both calls reach the server, since the body number advances, so a no-cache answer is
        // never kept even when the cache is allowed.
        assertEquals("fresh body 2", fetch("/nocache", true));
    }

    @Test
    public void expiredEntryIsRevalidatedWithItsEtag() throws Exception {
        assertEquals("etag body 1", fetch("/etag", true));
        // max-age=0: expired at once, so the request goes out with If-None-Match, the server
        // answers 304 and the cached body is served (a few ms later, so the entry is past its ttl)
        Thread.sleep(20);
        assertEquals("etag body 1", fetch("/etag", true));
        assertEquals(2, server.hits("/etag"));
        // The stored ETag is sent back as If-None-Match, and the second hit returns the cached
        // body 1 rather than a new one.
        assertEquals("v1", server.lastHeader("/etag", "If-None-Match"));
    }

    @Test
    public void diskCacheKeepsEntriesAcrossInstancesAndInvalidates() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "disk-test");
        // -1 is passed as the size, as in the queue test.
        DiskBasedCache cache = new DiskBasedCache(dir, -1);
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new RespInputStream("abc".getBytes(StandardCharsets.UTF_8));
        entry.etag = "e1";
        entry.ttl = entry.softTtl = System.currentTimeMillis() + 60000;
        // put reads the entry's stream to write it, and the assertion below shows the same stream
        // can still be read afterwards.
        cache.put("k", entry);
        // the stored body is still readable by whoever holds the stream
        assertEquals("abc", new String(RxIoUtils.getBytes(entry.data), StandardCharsets.UTF_8));

        // A second cache on the same directory finds the entry after initialize, proving it was
        // written to disk and not only held in memory.
        DiskBasedCache reopened = new DiskBasedCache(dir, -1);
        reopened.initialize();
        Cache.Entry read = reopened.get("k");
        assertNotNull(read);
        assertEquals("e1", read.etag);
        assertEquals("abc", new String(RxIoUtils.getBytes(read.data), StandardCharsets.UTF_8));

        // A soft invalidate only marks the entry for refresh; a hard one, below, marks it expired
        // as well.
        reopened.invalidate("k", false);
        Cache.Entry soft = reopened.get("k");
        assertEquals(true, soft.refreshNeeded());
        assertEquals(false, soft.isExpired());
        reopened.invalidate("k", true);
        assertEquals(true, reopened.get("k").isExpired());

        // After remove, get returns null rather than an expired entry.
        reopened.remove("k");
        assertNull(reopened.get("k"));
    }

    @Test
    public void diskCacheDropsLeastRecentlyUsedPastItsLimit() throws Exception {
        // A 1000-byte limit fits two 400-byte entries but not three, so adding c forces one
        // eviction.
        DiskBasedCache cache = new DiskBasedCache(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "small"), 1000);
        cache.initialize();
        for (String key : new String[]{"a", "b", "c"}) {
            Cache.Entry entry = new Cache.Entry();
            entry.data = new RespInputStream(new byte[400]);
            cache.put(key, entry);
            if (key.equals("b")) {
                // Touching a after b is stored makes b the least recently used, so b is the entry
                // that goes.
                cache.get("a"); // a is used again, so b is the oldest
            }
        }
        assertNotNull(cache.get("a"));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("c"));
    }
}
